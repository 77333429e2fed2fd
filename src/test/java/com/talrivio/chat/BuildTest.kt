/*
 * Checks that with no api_base stored the app still reaches Login and Register, and that its
 * FileProvider authority turns a cache file into a content URI.
 */
package com.talrivio.chat

import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class BuildTest : AppTest() {
    @Test fun startsToAuthScreenWithBackendUnreachable() {
        prefs.edit().remove("api_base").commit()
        val activity = launch()
        activity.await("Login"); activity.await("Register")
        val uri = FileProvider.getUriForFile(activity, "com.talrivio.chat.fileprovider", File(activity.cacheDir, "x.apk").apply { writeText("x") })
        assertEquals("content", uri.scheme)
        assertEquals("com.talrivio.chat.fileprovider", uri.authority)
    }
}
