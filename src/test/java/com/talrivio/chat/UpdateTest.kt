/*
 * Forced-update tests. minimumVersion 3, above the app's version 2, makes start-up show the
 * server's overlay instead of Login, and the overlay's button downloads /update.apk into
 * cache/tfs_chat_update.apk. The package manager is primed with the app's own certificate and with
 * what the archive reports. The app then compares package name and certificate, and either opens
 * the installer or deletes the file and shows "Download failed".
 */
package com.talrivio.chat

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {
    /**
     * Its path goes into updateFile, which the backend reads to serve /update.apk; its text is
     * checked after the download.
     */
    private val served = File.createTempFile("served", ".apk").apply { writeText("update archive") }

    private fun signedBy(pkg: String, cert: String) = PackageInfo().apply {
        packageName = pkg
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
    }

    // Start-up with minimumVersion 3 shows the server's overlay; returns the activity and where the download lands
    private fun forcedUpdate(): Pair<MainActivity, File> {
        setting("minimumVersion", 3); setting("updateTitle", "TFS Chat 3"); setting("updateMessage", "Version 2 is retired.")
        setting("updateButton", "Get v3"); setting("updateFile", served.path)
        val activity = launch()
        activity.await("TFS Chat 3"); activity.await("Version 2 is retired.")
        assertNull(activity.find("Login"))
        // Only signingInfo is copied onto the installed package, so the empty package name never
        // matters.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signedBy("", "c0ffee").signingInfo
        return activity to File(activity.cacheDir, "tfs_chat_update.apk")
    }

    @Test fun matchingArchiveOpensInstaller() {
        val (activity, file) = forcedUpdate()
        // getPackageArchiveInfo for the download path returns this, as if the downloaded archive
        // had been parsed.
        shadowOf(activity.packageManager).setPackageArchiveInfo(file.path, signedBy("com.talrivio.chat", "c0ffee"))
        activity.tap("Get v3")
        waitUntil("installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.talrivio.chat.fileprovider/cache/tfs_chat_update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("update archive", file.readText())
    }

    @Test fun foreignArchiveIsRefusedAndDeleted() {
        val (activity, file) = forcedUpdate()
        // One case has the wrong package with the right certificate, the other the right package
        // with the wrong certificate.
        for (foreign in listOf(signedBy("com.other.app", "c0ffee"), signedBy("com.talrivio.chat", "badbad"))) {
            shadowOf(activity.packageManager).setPackageArchiveInfo(file.path, foreign)
            activity.tap("Get v3")
            awaitToast("Download failed")
            assertFalse(file.exists())
            assertNull(shadowOf(activity).nextStartedActivity)
            // Clears shown toasts so the next round's awaitToast cannot match this one.
            ShadowToast.reset()
        }
    }
}
