package com.talrivio.chat

import org.json.JSONObject

/**
 * Cards missing "created_at" read as 0, so they sort first.
 */
class CommentCardComparator : Comparator<JSONObject> {
    // Sort in ascending order of "created_at".
    override fun compare(first: JSONObject, second: JSONObject) = compareValues(first.optLong("created_at"), second.optLong("created_at"))
}
