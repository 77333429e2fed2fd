/*
 * Start-up tests. Without a session the auth screen appears and the launch ping records this
 * install. A saved token goes straight to the wall. A ping message combined with a blocked install
 * shows a dialog and ends the session.
 */
package com.talrivio.chat

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartupTest : AppTest() {
    @Test fun withoutSessionShowsAuthAndRecordsInstall() {
        val activity = launch()
        activity.await("Where Turboprop FS fans connect · v2")
        assertTrue(activity.texts().containsAll(listOf("TFS Chat", "Login", "Register", "Theme")))
        // installs is keyed by the id the app posts, so it must equal the install_id the app
        // saved; the app reports version 2.
        assertEquals(2, backend.installs[prefs.getString("install_id", null)]?.getInt("version"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun savedSessionOpensChat() {
        val session = otherUser("ada")
        prefs.edit().putString("token", session.getString("token")).putString("nickname", "ada").commit()
        launch().run { await("Log Out"); await("ada · v2"); await("No posts yet — be the first.") }
    }

    @Test fun pingMessageShowsDialogAndBlockedInstallIsStopped() {
        // Setting install_id before launch makes the ping carry install-1, which blockedInstalls
        // then lists.
        prefs.edit().putString("install_id", "install-1").putString("token", otherUser("ada").getString("token")).commit()
        setting("pingMessage", "Maintenance tonight")
        setting("blockedInstalls", JSONArray().put("install-1"))
        val activity = launch()
        activity.await("Access disabled")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("TFS Chat", shadowOf(dialog).title)
        assertEquals("Maintenance tonight", shadowOf(dialog).message)
        assertNull(prefs.getString("token", null))
        assertNull(activity.find("Login"))
    }
}
