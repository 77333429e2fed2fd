/*
 * Tests direct messages, online dots, avatar presets and back navigation. Other users act through
 * call and dm while the app polls. later() advances the paused main-looper clock, so the app's
 * delayed polls run without real waiting, and waitUntil then lets their network replies land.
 * hasDotBeside reads presence from the layout: the first child of the name's grandparent holds
 * exactly two views only when the dot is shown.
 */
package com.talrivio.chat

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DmTest : AppTest() {
    /**
     * to is normally the app user's id from prefs; a null value leaves the key out of the JSON,
     * and the backend then answers User not found.
     */
    private fun dm(token: String, to: String?, body: String) = call("POST", "/api/dm/send", JSONObject().put("to_user_id", to).put("body", body), token)
    private fun Activity.hasDotBeside(name: String) = ((await(name).parent.parent as ViewGroup).getChildAt(0) as ViewGroup).childCount == 2
    private fun MainActivity.back() { onBackPressedDispatcher.onBackPressed(); idle() }
    /**
     * Advances the looper clock by the given seconds and runs every timer that falls due in that
     * span.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun inboxListsUnreadConversationAndOpeningItClearsCount() {
        val activity = launch()
        activity.signUp("ada")
        val bob = otherUser("bob").getString("token")
        // Both messages exist before the clock moves, so the first unread poll after later(10)
        // counts 2.
        dm(bob, prefs.getString("user_id", null), "hi ada"); dm(bob, prefs.getString("user_id", null), "see you")
        later(10)
        activity.await("DMs · 2")
        activity.tap("DMs · 2")
        // The inbox row shows the last body and an unread count of 2; opening the thread marks
        // bob's messages read on the backend.
        activity.await("Conversations"); activity.await("see you"); activity.await("2")
        activity.tap("bob")
        activity.await("hi ada"); activity.await("see you")
        activity.tap("←")
        activity.await("Conversations")
        // The badge refresh arrives asynchronously, so this waits both for the plain DMs label and
        // for the 2 to disappear.
        waitUntil("unread cleared") { activity.find("DMs") != null && activity.find("2") == null }
    }

    @Test fun threadSendsTextAndPhotoAndPollsNewMessagesOnce() {
        val bob = otherUser("bob")
        call("POST", "/api/comments", JSONObject().put("body", "bob's post"), bob.getString("token"))
        val activity = launch()
        activity.signUp("ada")
        // Tapping bob's name on the wall opens an empty thread with him.
        activity.tap("bob"); activity.await("No messages yet.")
        activity.tap("←"); activity.tap("Chat")
        activity.tap("DM"); activity.await("No messages yet.")
        activity.type("Message…", "hello bob"); activity.tap("Send")
        activity.await("hello bob")
        activity.pickPhoto()
        activity.tap("Send")
        waitUntil("photo bubble") { activity.shown().any { it is ImageView && (it.tag as? String)?.contains("/uploads/") == true } }
        dm(bob.getString("token"), prefs.getString("user_id", null), "hi back")
        // The first later(3) lets a poll fetch "hi back"; the second, with a short real sleep,
        // lets another poll finish, and a count of 1 shows the message was not appended twice.
        later(3); activity.await("hi back")
        later(3); Thread.sleep(300); idle()
        assertEquals(1, activity.texts().count { it == "hi back" })
        // A ban added mid-session makes the next send fail with 403 and banned set, which the app
        // shows as Account banned.
        setting("bannedNicknames", JSONArray().put("ada"))
        activity.type("Message…", "still here?"); activity.tap("Send")
        activity.await("Account banned")
    }

    @Test fun avatarPresetIsSavedAndCarriedByComments() {
        val activity = launch()
        activity.signUp("ada")
        activity.tap("Profile"); activity.await("Avatar")
        // ImageViews carry their image URL as a tag, which is how the test finds the second
        // preset.
        val preset = "${backend.base}/static/pfp2.png"
        activity.shown().first { it is ImageView && it.tag == preset }.performClick()
        awaitToast("Avatar updated")
        activity.tap("Chat")
        activity.type("Write a comment…", "new look"); activity.tap("Post"); activity.await("new look")
        // Comments come back newest first, so index 0 is "new look", and its pfp is the author's
        // current avatar.
        assertEquals(preset, call("GET", "/api/comments", token = prefs.getString("token", null)).getJSONArray("comments").getJSONObject(0).getString("pfp"))
    }

    @Test fun presencePingShowsOnlineDotToOthers() {
        val carol = otherUser("carol").getString("token")
        call("POST", "/api/comments", JSONObject().put("body", "carol's post"), carol)
        val activity = launch()
        activity.signUp("ada")
        activity.type("Write a comment…", "ada's post"); activity.tap("Post"); activity.await("ada's post")
        activity.tap("Log Out")
        activity.signUp("bob")
        // ada logs in through the API and messages bob, which gives bob a conversation with her;
        // sending a message does not touch seenAt.
        dm(call("POST", "/api/login", JSONObject().put("nickname", "ada").put("password", "secret")).getString("token"), prefs.getString("user_id", null), "ping")
        activity.await("ada's post")
        // Only /api/presence sets seenAt, and the window is 60 seconds, so ada counts as online
        // only through pings from her app session; carol never used the app and keeps a seenAt of
        // 0.
        assertTrue(activity.hasDotBeside("ada"))
        assertFalse(activity.hasDotBeside("carol"))
        activity.tap("DMs"); activity.await("Conversations")
        assertTrue(activity.hasDotBeside("ada"))
    }

    @Test fun backNavigatesScreensAndAsksBeforeClosing() {
        val auth = launch()
        auth.await("Login")
        // On the auth screen the first back press is absorbed and the second finishes the
        // activity.
        auth.back(); assertFalse(auth.isFinishing)
        auth.back(); assertTrue(auth.isFinishing)
        call("POST", "/api/comments", JSONObject().put("body", "bob's post"), otherUser("bob").getString("token"))
        val activity = launch()
        activity.signUp("ada")
        activity.tap("DM"); activity.await("No messages yet.")
        // From the thread, back returns to Conversations and then to the wall, where Post shows
        // again.
        activity.back(); activity.await("Conversations")
        activity.back(); activity.await("Post")
        activity.tap("Profile"); activity.await("Avatar")
        activity.back(); activity.await("Post")
        // On the wall the first back press only shows a toast; the second opens a dialog, and its
        // positive button finishes the activity.
        activity.back(); awaitToast("Press back again to exit")
        activity.back()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Close app?", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(activity.isFinishing)
    }
}
