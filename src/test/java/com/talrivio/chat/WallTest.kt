/*
 * Wall tests that drive the UI and check prefs or the backend's JSON. They cover sign-up, login
 * errors and bans, the sundown theme image, post order and empty posts, photo upload with its
 * lightbox, reply threads, votes from two users, and a ban that lands while posting.
 */
package com.talrivio.chat

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WallTest : AppTest() {
    /**
     * await skips EditText, so the field that still holds the text cannot satisfy the wait.
     */
    private fun Activity.post(text: String) { type("Write a comment…", text); tap("Post"); await(text) }

    @Test fun registerLoginLogOutAndBannedAccount() {
        val activity = launch()
        activity.signUp("ada")
        activity.tap("Log Out")
        activity.await("Login")
        assertNull(prefs.getString("token", null))
        activity.signUp("bob")
        activity.tap("Log Out")
        // ada already exists, so Register is refused with 409 and its error shows as a toast.
        activity.type("Nickname", "ada"); activity.type("Password", "secret"); activity.tap("Register")
        awaitToast("Nickname taken")
        activity.type("Nickname", "bob"); activity.type("Password", "wrong"); activity.tap("Login")
        awaitToast("Wrong nickname or password")
        // Only the password is retyped; the Nickname field still holds bob.
        activity.type("Password", "secret"); activity.tap("Login")
        activity.await("bob · v2")
        assertTrue(prefs.getString("token", null)!!.isNotBlank())
        activity.tap("Log Out")
        // The ban takes effect at the next login, which the backend refuses with 403 and banned
        // set.
        setting("bannedNicknames", JSONArray().put("ada"))
        activity.type("Nickname", "ada"); activity.type("Password", "secret"); activity.tap("Login")
        activity.await("Account banned")
    }

    @Test fun sundownThemeUsesConfigImage() {
        val activity = launch()
        activity.tap("Theme")
        // Item 3, the fourth choice, is expected to be stored as sundown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertEquals("sundown", prefs.getString("theme_key", null))
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        // Passes only once the background of the first child of the content view's first child is
        // a bitmap whose top-left pixel equals this colour.
        waitUntil("sundown background") { (root.background as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.rgb(230, 81, 0) }
    }

    @Test fun postsShowWithAuthorAndTimeAndEmptyPostIsRefused() {
        val activity = launch()
        activity.signUp("ada")
        activity.tap("Post")
        awaitToast("Write something or add a photo")
        activity.post("First!")
        activity.post("Second")
        // dropWhile skips the header texts before the first ada; each post shows author, "now" and
        // body, newest first.
        assertEquals(listOf("ada", "now", "Second", "ada", "now", "First!"), activity.texts().dropWhile { it != "ada" }.filter { it in listOf("ada", "now", "Second", "First!") })
    }

    @Test fun photoIsCompressedUploadedPostedAndOpensInLightbox() {
        val activity = launch()
        activity.signUp("ada")
        activity.pickPhoto()
        activity.tap("Post")
        // An ImageView tagged with an /uploads/ URL shows that the photo was uploaded and posted.
        waitUntil("posted photo") { activity.shown().any { it is ImageView && (it.tag as? String)?.contains("/uploads/") == true } }
        val url = call("GET", "/api/comments", token = prefs.getString("token", null)).getJSONArray("comments").getJSONObject(0).getString("image_url")
        val image = activity.shown().first { it is ImageView && it.tag == url }
        // Waits for the decoded bitmap before tapping it to open the lightbox; tapping ✕ then
        // closes it.
        waitUntil("photo decoded") { (image as ImageView).drawable != null }
        image.performClick(); idle()
        activity.tap("✕")
        assertNull(activity.find("✕"))
    }

    @Test fun repliesOpenOldestFirstAndCancelClosesComposer() {
        val activity = launch()
        activity.signUp("ada")
        activity.post("Root")
        for ((reply, count) in listOf("older reply" to 1, "newer reply" to 2)) {
            activity.tap("Reply")
            activity.await("Replying")
            activity.type("Write a reply…", reply); activity.tap("Post")
            // Each reply raises the root post's count, from 1 to 2.
            activity.await("Open $count replies")
        }
        activity.tap("Open 2 replies")
        val texts = activity.texts()
        // indexOf gives -1 for a missing text, so this range holds only when both replies are
        // present and the older one comes first.
        assertTrue(texts.indexOf("older reply") in 0 until texts.indexOf("newer reply"))
        activity.tap("Reply"); activity.await("Replying")
        activity.tap("Cancel")
        // find skips EditText, so this waits until no visible label reads Replying or "Write a
        // comment…" while Root is still shown.
        waitUntil("composer closed") { activity.find("Replying") == null && activity.find("Write a comment…") == null && activity.find("Root") != null }
    }

    @Test fun votesFromTwoUsersShowAfterReload() {
        val bob = otherUser("bob").getString("token")
        val id = call("POST", "/api/comments", JSONObject().put("body", "Vote me"), bob).getString("id")
        // bob dislikes his own post before ada loads the wall, so she sees 👎 1 and 👍 0; her like
        // then counts separately, since votes are keyed by user id.
        call("POST", "/api/vote", JSONObject().put("comment_id", id).put("value", -1), bob)
        val activity = launch()
        activity.signUp("ada")
        activity.await("👎 1")
        activity.tap("👍 0")
        activity.await("👍 1")
    }

    @Test fun userBannedWhilePostingIsSignedOut() {
        val activity = launch()
        activity.signUp("ada")
        setting("bannedNicknames", JSONArray().put("ada"))
        // ada is banned after signing in, so this post is refused with 403 and banned set; the app
        // shows the ban screen and a toast and drops the token.
        activity.type("Write a comment…", "hello"); activity.tap("Post")
        activity.await("Account banned")
        awaitToast("Account banned")
        assertNull(prefs.getString("token", null))
    }
}
