/*
 * Base class for the Robolectric tests. Each test runs MainActivity against a ChatBackend on
 * loopback, whose operator settings live in a temp copy of stubs/settings.json that it rereads
 * whenever it consults them. Before each test the backend starts and its URL is stored as
 * api_base; after each test both are torn down. Helpers find visible texts, tap, type by hint and
 * poll the main looper, while call and otherUser act as a second device over HTTP.
 */
package com.talrivio.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ChatBackend

/** Runs MainActivity against a fresh backend replacement with its own copy of the settings. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own temp file; setting()
     * edits it mid-test and the next backend request sees the change.
     */
    val settingsFile: File = File.createTempFile("settings", ".json")
    lateinit var backend: ChatBackend
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("tfs_chat", 0)

    @Before fun startBackend() {
        // FileProvider keeps each authority's roots in a static map, while every test gets a new data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        File("stubs/settings.json").copyTo(settingsFile, overwrite = true)
        backend = ChatBackend(settingsFile).start()
        // commit() writes synchronously, so api_base is stored before launch() creates the
        // activity.
        prefs.edit().putString("api_base", backend.base).commit()
    }

    @After fun stopBackend() { backend.stop(); settingsFile.delete() }

    /**
     * Reads the file, replaces one key and writes it back; for example setting("minimumVersion",
     * 3) makes the next /api/version answer 3.
     */
    fun setting(key: String, value: Any) = settingsFile.writeText(JSONObject(settingsFile.readText()).put(key, value).toString())

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Runs the main-looper tasks that are already due without moving the clock forward.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(what: String, check: () -> Boolean) {
        // Up to 400 rounds of idle, check and a 25 ms sleep, about ten seconds in all, which gives
        // background network threads time to answer.
        repeat(400) { idle(); if (check()) return; Thread.sleep(25) }
        fail("timed out waiting for $what")
    }

    fun Activity.views(): List<View> {
        fun walk(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList()
        return walk(window.decorView)
    }

    /**
     * A view is kept only if it and every ancestor are VISIBLE; INVISIBLE or GONE anywhere above
     * it hides it.
     */
    fun Activity.shown(): List<View> = views().filter { v -> generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE } }
    fun Activity.texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Exact text match that skips EditText, so a typed value never counts; the last match in tree
     * order wins, and the result is null if none matches.
     */
    fun Activity.find(text: String) = shown().filterIsInstance<TextView>().lastOrNull { it !is EditText && it.text.toString() == text }
    fun Activity.await(text: String): TextView { waitUntil("\"$text\" in ${texts()}") { find(text) != null }; return find(text)!! }
    /**
     * Climbs from the label to the first clickable view, the label itself included, so text inside
     * a clickable row still works; first() throws if nothing is clickable.
     */
    fun Activity.tap(text: String) { generateSequence<View>(await(text)) { it.parent as? View }.first { it.isClickable }.performClick(); idle() }
    fun Activity.type(hint: String, value: String) {
        waitUntil("field $hint") { shown().any { it is EditText && it.hint == hint } }
        shown().filterIsInstance<EditText>().last { it.hint == hint }.setText(value)
    }
    /**
     * showedToast matches any toast shown since the last reset, not only the latest one.
     */
    fun awaitToast(text: String) = waitUntil("toast \"$text\", last ${ShadowToast.getTextOfLatestToast()}") { ShadowToast.showedToast(text) }

    /** Taps 📷 and answers the picker with a PNG that the test makes; waits for "Attached · N KB". */
    fun Activity.pickPhoto() {
        val picked = File(cacheDir, "picked.png")
        picked.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap("📷")
        // Peeking leaves the request queued; receiveResult then answers it with RESULT_OK and a
        // file URI to the generated PNG.
        val request = shadowOf(this).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil("attachment") { texts().any { it.matches(Regex("Attached · \\d+ KB")) } }
    }

    fun Activity.signUp(nick: String, password: String = "secret") {
        await("Register")
        type("Nickname", nick); type("Password", password)
        tap("Register")
        await("Log Out")
    }

    /** Another user, calling the backend directly as a second device would. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val conn = URL(backend.base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toString().toByteArray()) } }
        // Status codes of 300 or above are read from errorStream, so failures come back as their
        // JSON body instead of throwing.
        val stream = if (conn.responseCode < 300) conn.inputStream else conn.errorStream
        return JSONObject(stream.readBytes().toString(Charsets.UTF_8))
    }

    /**
     * The password is always pw; a nickname that is already taken yields the 409 body, which
     * carries no token.
     */
    fun otherUser(nick: String) = call("POST", "/api/register", JSONObject().put("nickname", nick).put("password", "pw"))
}
