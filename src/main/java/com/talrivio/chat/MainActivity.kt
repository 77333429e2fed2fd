/*
 * Single-activity chat client whose screens are all built in code inside one vertical root layout.
 * It talks to a JSON HTTP backend on worker threads and hands results back to the main thread.
 * Startup runs a config fetch, a version gate and an install ping in that order, then shows one of
 * four things: a blocking update overlay, a disabled screen, the main tabs or the login form.
 * Session values and the theme live in shared preferences behind property accessors, so every
 * screen reads current data. Each screen change goes through clearRoot and sets currentScreen,
 * which drives back handling. Three Handler-driven pollers (presence, unread badge, open DM
 * thread) are started and stopped around those changes. A picked image is compressed into
 * pendingImageBytes and uploaded only when a post or message is sent.
 */
package com.talrivio.chat

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Compared with the server's minimumVersion in checkAppVersion, sent in the install ping and
     * shown in the header and login subtitle.
     */
    private val appVersion = 2
    /**
     * Being lazy, the base URL is read from preferences once, on first use; a later change to
     * "api_base" is not picked up by this activity instance.
     */
    private val apiBase by lazy { prefs.getString("api_base", null) ?: "https://chat-backend.example" }
    /**
     * 500 * 1024 = 512,000 bytes; compressImage rejects any JPEG still larger than this after its
     * quality steps.
     */
    private val maxImageBytes = 500 * 1024

    /**
     * Shared palette used by all the view builders below, so a screen's look changes in one place.
     */
    private val green = Color.parseColor("#39FF14")
    private val surface = Color.parseColor("#CC14181F")
    private val surface2 = Color.parseColor("#E61A1F2A")
    private val textPrimary = Color.parseColor("#F5F7FA")
    private val textSecondary = Color.parseColor("#9AA3B2")
    private val border = Color.parseColor("#33FFFFFF")
    private val danger = Color.parseColor("#E53935")
    private val bubbleMine = Color.parseColor("#1B5E20")
    private val bubbleOther = Color.parseColor("#CC252A35")
    private val darkFill = Color.parseColor("#333333")
    private val darkFill2 = Color.parseColor("#222222")

    /**
     * Outer frame that holds root and, stacked above it, the force-update overlay and the image
     * lightbox.
     */
    private lateinit var rootLayout: FrameLayout
    /**
     * Screen container that clearRoot empties on every screen change; the insets listener pads it
     * for system bars and the keyboard.
     */
    private lateinit var root: LinearLayout

    private val prefs by lazy { getSharedPreferences("tfs_chat", MODE_PRIVATE) }
    /**
     * Messages of the currently open DM thread. openThread clears and fills it, the poller and
     * sendDmMessage append to it, and renderDmMessages redraws the whole list from it.
     */
    private val dmMessagesCache = mutableListOf<JSONObject>()
    /**
     * Set by navItem for the DMs tab and written by refreshDmBadge; clearRoot nulls it, so badge
     * results that arrive off the main screen change nothing.
     */
    private var dmNavLabel: TextView? = null
    /**
     * Both preset fields start empty and are replaced by loadConfig from its worker thread; on
     * failure they stay empty, which makes applyBackground fall back to the gradient.
     */
    private var presetPfps: List<String> = emptyList()
    private var presetBgs: Map<String, String> = emptyMap()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds one of "auth", "chat", "dms", "profile" or "thread"; handleBack switches on it.
     */
    private var currentScreen = "auth"
    /**
     * Each poller runnable reposts itself while its field still points at it, so setting the field
     * to null ends the loop after at most one more run.
     */
    private var unreadPollRunnable: Runnable? = null
    private var dmPollRunnable: Runnable? = null
    private var presenceRunnable: Runnable? = null
    /**
     * Compressed JPEG waiting to be sent. The wall composer and the DM thread share it, and it is
     * cleared on screen changes and after a successful send.
     */
    private var pendingImageBytes: ByteArray? = null
    private var imageStatusView: TextView? = null
    /**
     * Id of the root comment being answered. While it is set, loadWall hides the top composer and
     * shows a reply composer under that comment, and sendComment sends it as parent_id.
     */
    private var wallReplyParentId: String? = null
    /**
     * True during the two-second window after the first back press on the chat or auth screen; a
     * second press in that window exits.
     */
    private var backExitReady = false
    private var backExitRunnable: Runnable? = null
    private var forceOverlay: View? = null

    /**
     * Decoded bitmaps keyed by URL; a concurrent map because loader threads write to it while the
     * main thread reads it.
     */
    private val imageCache = ConcurrentHashMap<String, Bitmap>()

    /**
     * Receives the chooser result. Compression runs on a worker thread, and only the UI update is
     * posted back to the main thread.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val uri = result.data?.data ?: return@registerForActivityResult
        thread {
            try {
                val bytes = compressImage(uri)
                runOnUiThread {
                    // A null result covers an undecodable or unreadable image as well as one that
                    // stays too large, and each of these drops any earlier attachment.
                    if (bytes == null) {
                        toast("Image too large (max 500KB)")
                        pendingImageBytes = null
                        imageStatusView?.text = ""
                    } else {
                        pendingImageBytes = bytes
                        // Size is shown in whole KB rounded down, e.g. 300,000 bytes gives 292 KB.
                        imageStatusView?.text = "Attached · ${bytes.size / 1024} KB"
                        toast("Image ready")
                    }
                }
            } catch (_: Exception) {
                runOnUiThread { toast("Image error") }
            }
        }
    }

    /**
     * Each read goes to preferences, so the value is always the latest stored one. Assigning null
     * makes later reads return null, which the screens treat as logged out.
     */
    private var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    private var myId: String?
        get() = prefs.getString("user_id", null)
        set(v) { prefs.edit().putString("user_id", v).apply() }

    private var myNick: String?
        get() = prefs.getString("nickname", null)
        set(v) { prefs.edit().putString("nickname", v).apply() }

    private var myPfp: String?
        get() = prefs.getString("pfp", null)
        set(v) { prefs.edit().putString("pfp", v).apply() }

    /**
     * Key into presetBgs; "evening" is used until the user picks another theme.
     */
    private var themeKey: String
        get() = prefs.getString("theme_key", "evening") ?: "evening"
        set(v) { prefs.edit().putString("theme_key", v).apply() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars; the insets listener below then
        // pads root so controls stay reachable.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        rootLayout = FrameLayout(this)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        rootLayout.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(rootLayout)
        // presetBgs is still empty this early, so this shows the fallback gradient; the configured
        // image appears on the next clearRoot.
        applyBackground()
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Bottom padding takes the larger of nav bar and keyboard height, e.g. a 48 px bar
            // with an 800 px keyboard gives 800 px, which keeps input rows above the keyboard.
            v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            insets
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })
        // Startup: config, then version gate, then install ping decides which screen to show
        loadConfig {
            // Runs only after loadConfig finishes, whether or not it succeeded; the callback
            // arrives on a worker thread, hence runOnUiThread.
            checkAppVersion { forceUpdate, info ->
                runOnUiThread {
                    if (forceUpdate && info != null) {
                        val title = info.optString("updateTitle", "Update Required")
                        val msg = info.optString("updateMessage", "Please update TFS Chat.")
                        val btn = info.optString("updateButton", "Update")
                        val apkUrl = info.optString("updateUrl", "")
                        // The overlay covers everything and consumes touches, so the app stays
                        // unusable until an update is installed.
                        showForceOverlay(title, msg, btn, apkUrl)
                    } else {
                        hideForceOverlay()
                        // The server can send a message to show and can block this install; any
                        // failure in the ping reports not blocked.
                        sendStatsPing { blocked, message ->
                            runOnUiThread {
                                if (!message.isNullOrBlank()) {
                                    try {
                                        AlertDialog.Builder(this)
                                            .setTitle("TFS Chat")
                                            .setMessage(message)
                                            .setPositiveButton("OK", null)
                                            .show()
                                    } catch (_: Exception) {
                                        toast(message)
                                    }
                                }
                                // A block takes priority over a stored token; otherwise a saved
                                // token skips straight to the chat tab.
                                if (blocked) {
                                    showInstallBlocked()
                                } else if (!token.isNullOrBlank()) {
                                    showMain("chat")
                                } else {
                                    showAuth()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The Handler lives on the main looper, so pending poll and back-exit callbacks would still
     * run after destruction unless removed here.
     */
    override fun onDestroy() {
        stopDmPolling()
        stopUnreadPolling()
        stopPresence()
        backExitRunnable?.let { mainHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Thread goes back to the DM list, the profile and DM tabs go to chat, chat and auth need a
     * second press, and any other screen finishes.
     */
    private fun handleBack() {
        when (currentScreen) {
            "thread" -> { stopDmPolling(); showMain("dms") }
            "profile" -> showMain("chat")
            "dms" -> showMain("chat")
            "chat" -> {
                // On chat the second press asks for confirmation; on auth it finishes at once.
                if (backExitReady) { backExitReady = false; confirmExit() }
                else armBackExit(2000) { backExitReady = true; toast("Press back again to exit") }
            }
            "auth" -> {
                if (backExitReady) finish()
                else armBackExit(2000) { backExitReady = true; toast("Press back again to exit") }
            }
            else -> finish()
        }
    }

    // Arms the "press back again" state and resets it after the delay
    private fun armBackExit(delay: Long, action: () -> Unit) {
        // The action sets the flag and shows the hint first; the old reset timer is then
        // cancelled, so repeated presses restart the full delay.
        action()
        backExitRunnable?.let { mainHandler.removeCallbacks(it) }
        backExitRunnable = Runnable { backExitReady = false }
        mainHandler.postDelayed(backExitRunnable!!, delay)
    }

    private fun confirmExit() {
        AlertDialog.Builder(this).setTitle("Close app?").setMessage("Are you sure you want to close the app?")
            .setPositiveButton("Close") { _, _ -> finish() }.setNegativeButton("Cancel", null).show()
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. 16 dp at density 2.75
     * gives 44 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * A radius of 0 gives square corners, which the header bars and input row use; stroke is in dp
     * and is drawn only when positive.
     */
    private fun rounded(bg: Int, radiusDp: Int, stroke: Int = 0, strokeColor: Int = border) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radiusDp).toFloat()
            setColor(bg)
            if (stroke > 0) setStroke(dp(stroke), strokeColor)
        }

    /**
     * The oval background plus outline clipping crops the image to a circle; its LinearLayout
     * params still work inside FrameLayouts, which accept any params.
     */
    private fun circle(bg: Int, size: Int) = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bg) }
        clipToOutline = true
        outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
    }

    /**
     * Anchored bottom-end, so when it is added after an avatar in the same FrameLayout it sits on
     * the avatar's corner.
     */
    private fun onlineDot(size: Int = 10) = android.view.View(this).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(green) }
        layoutParams = FrameLayout.LayoutParams(dp(size), dp(size), android.view.Gravity.END or android.view.Gravity.BOTTOM)
    }

    /**
     * Small rounded text button used for votes, reply and the replies toggle.
     */
    private fun pillButton(label: String, bg: Int, fg: Int, onClick: () -> Unit) = TextView(this).apply {
        text = label
        setTextColor(fg)
        textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        gravity = android.view.Gravity.CENTER
        setPadding(dp(14), dp(8), dp(14), dp(8))
        background = rounded(bg, 20, 1)
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Filled accent button for the main action on a screen.
     */
    private fun primaryBtn(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        setTextColor(Color.BLACK)
        textSize = 14f
        typeface = Typeface.DEFAULT_BOLD
        gravity = android.view.Gravity.CENTER
        setPadding(dp(18), dp(12), dp(18), dp(12))
        background = rounded(green, 16)
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Outlined button for secondary actions.
     */
    private fun secondaryBtn(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        setTextColor(textPrimary)
        textSize = 13f
        gravity = android.view.Gravity.CENTER
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = rounded(surface2, 14, 1)
        isClickable = true
        setOnClickListener { onClick() }
    }

    /**
     * Rounded, padded vertical panel that wraps each wall post, the composer and each profile
     * section.
     */
    private fun cardBox(radius: Int = 20) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(surface, radius, 1)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        elevation = dp(2).toFloat()
    }

    /**
     * Vertical gap; its width is 1 px because only the height matters in a vertical LinearLayout.
     */
    private fun space(h: Int) = android.view.View(this).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    /**
     * Horizontal gap with the same 1 px trick across the other axis.
     */
    private fun hSpace(w: Int) = android.view.View(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(w), 1)
    }

    private fun matchWrap() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

    private fun matchParentWeight() = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)

    /**
     * Relative age, e.g. 90,000 ms ago gives "1m", 7,200,000 ms gives "2h", and a day or more
     * gives a "dd MMM" date in the device time zone. A timestamp in the future has a negative diff
     * and shows "now"; zero or missing gives an empty string.
     */
    private fun formatTime(ms: Long): String {
        if (ms <= 0) return ""
        val diff = System.currentTimeMillis() - ms
        return when {
            diff < 60_000 -> "now"
            diff < 3_600_000 -> "${diff / 60_000}m"
            diff < 86_400_000 -> "${diff / 3_600_000}h"
            else -> SimpleDateFormat("dd MMM", Locale.US).format(Date(ms))
        }
    }

    /**
     * Treats a missing key, JSON null, a blank value and the literal text "null" alike as no
     * parent, so such comments count as root posts.
     */
    private fun parentOf(c: JSONObject): String? {
        if (!c.has("parent_id") || c.isNull("parent_id")) return null
        val s = c.optString("parent_id", "")
        return if (s.isBlank() || s == "null") null else s
    }

    /**
     * Exceptions are swallowed and done runs exactly once on the worker thread either way, so
     * startup always continues.
     */
    private fun loadConfig(done: () -> Unit) {
        thread {
            try {
                val conn = URL("$apiBase/api/config").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val raw = InputStreamReader(conn.inputStream, Charsets.UTF_8).readText()
                val json = JSONObject(raw)
                conn.disconnect()
                val pfps = json.optJSONArray("pfps")
                presetPfps = if (pfps != null) buildList {
                    for (i in 0 until pfps.length()) add(pfps.getString(i))
                } else emptyList()
                val bgObj = json.optJSONObject("backgrounds")
                presetBgs = buildMap {
                    if (bgObj != null) {
                        // Only these four theme keys are read, and they match the keys offered in
                        // showThemePicker; blank values are left out.
                        for (k in listOf("morning", "afternoon", "evening", "sundown")) {
                            val v = bgObj.optString(k, "")
                            if (v.isNotBlank()) put(k, v)
                        }
                    }
                }
            } catch (_: Exception) {}
            done()
        }
    }

    /**
     * Called on each clearRoot, so every screen change downloads the theme image again.
     */
    private fun applyBackground() {
        val url = presetBgs[themeKey]
        if (url.isNullOrBlank()) {
            root.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0A0E14"), Color.parseColor("#0F1620"))
            )
            return
        }
        thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                // Applies the bitmap only if the theme still maps to this URL, so a slow download
                // cannot overwrite a theme picked in the meantime.
                if (bmp != null) runOnUiThread { if (presetBgs[themeKey] == url) root.background = BitmapDrawable(resources, bmp) }
            } catch (_: Exception) {
                runOnUiThread {
                    // The same staleness check guards the fallback on failure.
                    if (presetBgs[themeKey] != url) return@runOnUiThread
                    root.background = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(Color.parseColor("#0A0E14"), Color.parseColor("#0F1620"))
                    )
                }
            }
        }
    }

    /**
     * Result handling and compression happen in the pickImage callback.
     */
    private fun openImagePicker() {
        pickImage.launch(
            Intent.createChooser(
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                },
                "Select image"
            )
        )
    }

    // Scales down to at most 1280px, then lowers JPEG quality until the result fits maxImageBytes
    private fun compressImage(uri: Uri): ByteArray? {
        // Returns null when the URI cannot be opened or the data does not decode to a bitmap.
        contentResolver.openInputStream(uri)?.use { stream ->
            var bmp = BitmapFactory.decodeStream(stream) ?: return null
            val maxDim = 1280
            val w = bmp.width
            val h = bmp.height
            if (w > maxDim || h > maxDim) {
                // The longer side is scaled to 1280, e.g. 4000x3000 gives scale 0.32 and 1280x960;
                // coerceAtLeast keeps a very thin image at 1 px or more.
                val scale = maxDim.toFloat() / maxOf(w, h)
                bmp = Bitmap.createScaledBitmap(bmp, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
            }
            // The loop tries quality 85, 75, 65, 55 and 45, and stops at the first result within
            // the cap; five tries at most.
            var quality = 85
            var out: ByteArray
            do {
                val bos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                out = bos.toByteArray()
                quality -= 10
            } while (out.size > maxImageBytes && quality >= 40)
            // If even quality 45 is over the cap, null tells the picker callback to reject the
            // image.
            return if (out.size > maxImageBytes) null else out
        }
        return null
    }

    /**
     * Sends the bytes as a single multipart part named "file". done gets the uploaded URL or null
     * and runs on the worker thread, not the main one.
     */
    private fun uploadImage(bytes: ByteArray, done: (String?) -> Unit) {
        thread {
            try {
                // A timestamp-based boundary string; it only needs to be absent from the JPEG
                // bytes.
                val boundary = "----TfsChat${System.currentTimeMillis()}"
                val conn = URL("$apiBase/api/upload").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.doInput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 30000
                conn.readTimeout = 30000
                DataOutputStream(conn.outputStream).use { os ->
                    os.writeBytes("--$boundary\r\n")
                    os.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n")
                    os.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                    os.write(bytes)
                    // The closing boundary carries a trailing "--", which ends the multipart body.
                    os.writeBytes("\r\n--$boundary--\r\n")
                }
                val code = conn.responseCode
                // On non-2xx the body comes from errorStream, which can be null; it then becomes
                // an empty string.
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
                conn.disconnect()
                if (code in 200..299) {
                    val json = JSONObject(raw)
                    // Success needs both "ok": true and a url field; otherwise the caller gets
                    // null and posts nothing.
                    done(if (json.optBoolean("ok")) json.optString("url", null) else null)
                } else {
                    runOnUiThread {
                        // Shows the server's "error" text, or "Upload failed" when the body is not
                        // JSON.
                        val err = try { JSONObject(raw).optString("error") } catch (_: Exception) { "Upload failed" }
                        toast(err)
                    }
                    done(null)
                }
            } catch (_: Exception) {
                runOnUiThread { toast("Upload error") }
                done(null)
            }
        }
    }

    /**
     * Any non-2xx status, empty body or exception counts as not forced, so an unreachable server
     * never locks the app.
     */
    private fun checkAppVersion(done: (Boolean, JSONObject?) -> Unit) {
        thread {
            try {
                val conn = URL("$apiBase/api/version").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 12000
                conn.readTimeout = 12000
                val code = conn.responseCode
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
                conn.disconnect()
                if (code !in 200..299 || raw.isBlank()) return@thread done(false, null)
                val json = JSONObject(raw)
                // A missing minimumVersion counts as 1; with appVersion 2, a minimum of 3 forces
                // the update and 2 does not.
                done(appVersion < json.optInt("minimumVersion", 1), json)
            } catch (_: Exception) { done(false, null) }
        }
    }

    /**
     * Generated once and stored, so every later ping from this install sends the same id.
     */
    private fun installId(): String {
        var id = prefs.getString("install_id", null)
        if (id.isNullOrBlank()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("install_id", id).apply()
        }
        return id
    }

    /**
     * Reports the install id, app version, device model and OS release. done receives a blocked
     * flag and an optional message, and on any failure it gets false and null.
     */
    private fun sendStatsPing(done: (Boolean, String?) -> Unit) {
        thread {
            try {
                val body = JSONObject()
                    .put("id", installId())
                    .put("version", appVersion)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android", Build.VERSION.RELEASE)
                val conn = URL("$apiBase/api/stats/ping").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
                conn.disconnect()
                if (code in 200..299 && raw.isNotBlank()) {
                    val json = JSONObject(raw)
                    // A blank message becomes null, so the caller shows no dialog.
                    done(json.optBoolean("blocked", false), json.optString("message", "").ifBlank { null })
                } else done(false, null)
            } catch (_: Exception) { done(false, null) }
        }
    }

    /**
     * Any earlier overlay is removed first, so at most one is attached. Being clickable, the
     * overlay takes all touches meant for the screen under it.
     */
    private fun showForceOverlay(title: String, message: String, buttonText: String, apkUrl: String) {
        hideForceOverlay()
        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#F2000000"))
            gravity = android.view.Gravity.CENTER
            setPadding(dp(32), dp(32), dp(32), dp(32))
            isClickable = true
            addView(TextView(this@MainActivity).apply { text = title; textSize = 24f; setTextColor(textPrimary); gravity = android.view.Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(16)) })
            addView(TextView(this@MainActivity).apply { text = message; textSize = 15f; setTextColor(textSecondary); gravity = android.view.Gravity.CENTER; setPadding(0, 0, 0, dp(24)) })
            // With a blank URL the button does nothing.
            addView(primaryBtn(buttonText) { if (apkUrl.isNotBlank()) downloadAndInstall(apkUrl) })
        }
        rootLayout.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        forceOverlay = overlay
    }

    private fun hideForceOverlay() {
        forceOverlay?.let { rootLayout.removeView(it) }
        forceOverlay = null
    }

    /**
     * Downloads to a fixed file in the cache directory, overwriting any earlier one. The installer
     * opens only after the signature check passes.
     */
    private fun downloadAndInstall(apkUrl: String) {
        toast("Downloading…")
        thread {
            try {
                val conn = URL(apkUrl).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 30000
                conn.readTimeout = 120000
                val code = conn.responseCode
                if (code !in 200..299) { runOnUiThread { toast("Download failed") }; return@thread }
                val file = File(cacheDir, "tfs_chat_update.apk")
                conn.inputStream.use { input -> file.outputStream().use { out -> input.copyTo(out) } }
                conn.disconnect()
                // A file that fails the check is deleted and reported just like a failed download.
                if (!isSignedLikeThisApp(file)) {
                    file.delete()
                    runOnUiThread { toast("Download failed") }
                    return@thread
                }
                runOnUiThread {
                    try {
                        // Exposes the file through FileProvider under the authority
                        // "<packageName>.fileprovider" and grants the installer read access to
                        // that URI.
                        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                        startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION) })
                    } catch (_: Exception) { toast("Can't open installer") }
                }
            } catch (_: Exception) { runOnUiThread { toast("Download error") } }
        }
    }

    // An update must carry this app's package name and be signed by the same certificates
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = packageManager
        return try {
            // From API 28 the signing info comes from GET_SIGNING_CERTIFICATES; older releases use
            // the deprecated GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val apk = pm.getPackageArchiveInfo(file.path, flags) ?: return false
                val apkSigners = apk.signingInfo?.apkContentsSigners ?: return false
                val ownSigners = pm.getPackageInfo(packageName, flags).signingInfo?.apkContentsSigners ?: return false
                // Set comparison ignores signer order; an archive with no signers never matches.
                apk.packageName == packageName && apkSigners.isNotEmpty() && apkSigners.toSet() == ownSigners.toSet()
            } else {
                @Suppress("DEPRECATION")
                val flags = PackageManager.GET_SIGNATURES
                val apk = pm.getPackageArchiveInfo(file.path, flags) ?: return false
                @Suppress("DEPRECATION")
                val apkSigners = apk.signatures ?: return false
                @Suppress("DEPRECATION")
                val ownSigners = pm.getPackageInfo(packageName, flags).signatures ?: return false
                apk.packageName == packageName && apkSigners.isNotEmpty() && apkSigners.toSet() == ownSigners.toSet()
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clears the token and stops every poller so nothing keeps calling the API, then shows a
     * static notice in place of the current screen.
     */
    private fun showInstallBlocked() {
        token = null
        stopUnreadPolling()
        stopDmPolling()
        stopPresence()
        clearRoot()
        currentScreen = "auth"
        root.addView(TextView(this).apply { text = "Access disabled"; textSize = 20f; setTextColor(textPrimary); gravity = android.view.Gravity.CENTER; setPadding(dp(24), dp(60), dp(24), dp(24)) }, matchWrap())
    }

    /**
     * Besides emptying root, this drops references to views of the old screen, so late async
     * callbacks writing through them reach nothing that is still shown.
     */
    private fun clearRoot() {
        root.removeAllViews()
        applyBackground()
        imageStatusView = null
        dmContentRef = null
        dmScrollRef = null
        dmNavLabel = null
    }

    /**
     * labels and keys are matched by index; picking one stores the key and reloads the background.
     */
    private fun showThemePicker() {
        val labels = arrayOf("Morning", "Afternoon", "Blue Evening", "Sundown")
        val keys = arrayOf("morning", "afternoon", "evening", "sundown")
        AlertDialog.Builder(this)
            .setTitle("Theme")
            .setItems(labels) { _, which -> themeKey = keys[which]; applyBackground(); toast(labels[which]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Adds a full-screen viewer on top of rootLayout; tapping the dark area or the close button
     * removes it.
     */
    private fun showImageLightbox(url: String) {
        if (url.isBlank() || url == "null") return
        val overlay = FrameLayout(this)
        overlay.apply {
            setBackgroundColor(Color.parseColor("#E6000000"))
            isClickable = true
            setOnClickListener { rootLayout.removeView(this) }
            addView(ImageView(this@MainActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; loadImage(url, this) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { setMargins(dp(16), dp(56), dp(16), dp(56)) })
            addView(TextView(this@MainActivity).apply {
                text = "✕"; setTextColor(textPrimary); textSize = 16f; gravity = android.view.Gravity.CENTER
                setPadding(dp(14), dp(10), dp(14), dp(10)); background = rounded(danger, 14)
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, android.view.Gravity.TOP or android.view.Gravity.END).apply { setMargins(0, dp(40), dp(16), 0) }
                isClickable = true; setOnClickListener { rootLayout.removeView(overlay) }
            })
        }
        rootLayout.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Stops all pollers before building the form, since nothing is polled without a session.
     */
    private fun showAuth() {
        stopUnreadPolling()
        stopDmPolling()
        stopPresence()
        clearRoot()
        currentScreen = "auth"
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(28), dp(48), dp(28), dp(28)) }
        card.addView(TextView(this).apply { text = "TFS Chat"; textSize = 28f; setTextColor(textPrimary); typeface = Typeface.DEFAULT_BOLD; gravity = android.view.Gravity.CENTER })
        card.addView(TextView(this).apply { text = "Where Turboprop FS fans connect · v$appVersion"; setTextColor(textSecondary); gravity = android.view.Gravity.CENTER; setPadding(0, dp(8), 0, dp(32)) })
        val nick = authField("Nickname")
        val pass = authField("Password", true)
        card.addView(nick, matchWrap()); card.addView(space(12))
        card.addView(pass, matchWrap()); card.addView(space(20))
        card.addView(primaryBtn("Login") {
            // The nickname is trimmed and the password is sent exactly as typed; auth is false
            // because no token exists yet.
            api("POST", "/api/login", JSONObject().put("nickname", nick.text.toString().trim()).put("password", pass.text.toString()), false) { ok, j ->
                runOnUiThread {
                    // Moves on only if saveSession actually stored a token. The ping repeats here
                    // with its result ignored, so the server sees the fresh login.
                    if (ok && j != null) { saveSession(j); if (!token.isNullOrBlank()) { sendStatsPing { _, _ -> }; showMain("chat") } else toast("No token") }
                    else { toast(j?.optString("error") ?: "Login failed"); if (j?.optBoolean("banned") == true) showBanned() }
                }
            }
        }.apply { layoutParams = matchWrap() })
        card.addView(space(12))
        card.addView(secondaryBtn("Register") {
            api("POST", "/api/register", JSONObject().put("nickname", nick.text.toString().trim()).put("password", pass.text.toString()), false) { ok, j ->
                runOnUiThread {
                    if (ok && j != null) { saveSession(j); if (!token.isNullOrBlank()) { sendStatsPing { _, _ -> }; showMain("chat") } else toast("No token") }
                    else toast(j?.optString("error") ?: "Register failed")
                }
            }
        }.apply { layoutParams = matchWrap() })
        card.addView(space(20))
        card.addView(secondaryBtn("Theme") { showThemePicker() }.apply { layoutParams = matchWrap() })
        root.addView(ScrollView(this).apply { addView(card, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }, matchParentWeight())
    }

    /**
     * The password variant masks input; other fields keep the default text input type.
     */
    private fun authField(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint
        setTextColor(textPrimary)
        setHintTextColor(textSecondary)
        background = rounded(surface, 16, 1)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        if (password) inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    // Stores the session only when both a user object and a non-blank token came back
    private fun saveSession(json: JSONObject) {
        val newToken = json.optString("token", "")
        json.optJSONObject("user")?.let { u ->
            newToken.takeIf { it.isNotBlank() }?.let {
                token = it
                myId = u.optString("id", "")
                myNick = u.optString("nickname", "")
                // The avatar may be absent, in which case null is stored and avatars stay
                // unloaded.
                myPfp = u.optString("pfp", null)
            }
        }
    }

    /**
     * Fires immediately and then every 30 seconds while a token exists; the network call itself
     * runs on api's worker thread.
     */
    private fun startPresence() {
        stopPresence()
        presenceRunnable = Runnable {
            if (!token.isNullOrBlank()) api("POST", "/api/presence", JSONObject(), true) { _, _ -> }
            // Reposts through the field rather than itself, so once stopPresence has nulled it the
            // loop ends.
            presenceRunnable?.let { mainHandler.postDelayed(it, 30_000) }
        }
        mainHandler.post(presenceRunnable!!)
    }

    private fun stopPresence() { presenceRunnable?.let { mainHandler.removeCallbacks(it) }; presenceRunnable = null }

    /**
     * Any failure shows the plain "DMs" label rather than keeping an old count.
     */
    private fun refreshDmBadge() {
        if (token.isNullOrBlank()) return
        api("GET", "/api/dm/unread", null, true) { ok, j ->
            runOnUiThread {
                val unread = if (ok && j != null) j.optInt("unread", 0) else 0
                dmNavLabel?.text = if (unread > 0) "DMs · $unread" else "DMs"
            }
        }
    }

    /**
     * Refreshes the badge at once and then every 10 seconds.
     */
    private fun startUnreadPolling() {
        stopUnreadPolling()
        unreadPollRunnable = Runnable { refreshDmBadge(); unreadPollRunnable?.let { mainHandler.postDelayed(it, 10_000) } }
        mainHandler.post(unreadPollRunnable!!)
    }

    private fun stopUnreadPolling() { unreadPollRunnable?.let { mainHandler.removeCallbacks(it) }; unreadPollRunnable = null }

    // Appends only messages not yet in the cache, while the same thread is still open
    private fun startDmPolling(peerId: String) {
        stopDmPolling()
        // The first run is delayed 3 seconds because openThread has just loaded the thread, and it
        // then repeats every 3 seconds whatever the response.
        dmPollRunnable = Runnable {
            api("GET", "/api/dm/thread?with=${URLEncoder.encode(peerId, "UTF-8")}", null, true) { ok, j ->
                runOnUiThread {
                    // The dmPeerId check drops responses that arrive after the user has left or
                    // switched threads.
                    if (ok && j != null && dmPeerId == peerId) {
                        val msgs = j.optJSONArray("messages")
                        if (msgs != null) {
                            // Dedupes by id against the cache, so messages already appended by
                            // sendDmMessage are not doubled; messages with a blank id are never
                            // added here.
                            val existing = dmMessagesCache.map { it.optString("id") }.toSet()
                            var added = false
                            for (i in 0 until msgs.length()) {
                                val m = msgs.getJSONObject(i)
                                val id = m.optString("id")
                                if (id.isNotBlank() && id !in existing) { dmMessagesCache.add(m); added = true }
                            }
                            // Redraws only when something new arrived, which avoids pointless
                            // scroll jumps.
                            if (added) dmContentRef?.let { renderDmMessages(it) }
                        }
                    }
                }
            }
            dmPollRunnable?.let { mainHandler.postDelayed(it, 3_000) }
        }
        mainHandler.postDelayed(dmPollRunnable!!, 3_000)
    }

    private fun stopDmPolling() { dmPollRunnable?.let { mainHandler.removeCallbacks(it) }; dmPollRunnable = null }

    /**
     * The peer of the open thread, or null; async DM callbacks compare against it to detect a
     * stale response.
     */
    private var dmPeerId: String? = null
    private var dmScrollRef: ScrollView? = null
    private var dmContentRef: LinearLayout? = null

    /**
     * Rebuilds the header, the scrolling content area and the bottom nav, restarts the badge and
     * presence pollers, and then fills the content for the chosen tab.
     */
    private fun showMain(tab: String) {
        try {
            // Leaving a thread must stop its poller and clear dmPeerId, or late responses would
            // still be treated as current.
            stopDmPolling()
            dmPeerId = null
            clearRoot()
            currentScreen = tab
            backExitReady = false
            pendingImageBytes = null
            // A pending reply target survives only while the chat tab stays in view.
            if (tab != "chat") wallReplyParentId = null

            val top = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(12), dp(12))
                background = rounded(Color.parseColor("#B310141C"), 0)
            }
            top.addView(FrameLayout(this).apply {
                addView(circle(darkFill, 40).also { loadImage(myPfp, it) })
                addView(onlineDot(10))
            })
            top.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                addView(TextView(this@MainActivity).apply { text = "TFS Chat"; setTextColor(textPrimary); textSize = 17f; typeface = Typeface.DEFAULT_BOLD })
                addView(TextView(this@MainActivity).apply { text = "${myNick ?: "pilot"} · v$appVersion"; setTextColor(textSecondary); textSize = 12f })
            })
            top.addView(secondaryBtn("Theme") { showThemePicker() })
            top.addView(hSpace(8))
            top.addView(TextView(this).apply {
                text = "Log Out"; setTextColor(Color.WHITE); textSize = 12f; gravity = android.view.Gravity.CENTER
                setPadding(dp(12), dp(8), dp(12), dp(8)); background = rounded(danger, 14)
                isClickable = true; setOnClickListener {
                    // Clears all stored session fields before returning to the login form.
                    token = null; myId = null; myNick = null; myPfp = null
                    stopUnreadPolling(); stopDmPolling(); stopPresence(); showAuth()
                }
            })
            root.addView(top, matchWrap())

            val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(8)) }
            root.addView(ScrollView(this).apply { isFillViewport = true; addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }, matchParentWeight())

            val bottomRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(16), dp(8), dp(16), dp(12)) }
            val pill = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                background = rounded(Color.parseColor("#E6121620"), 28, 1)
                setPadding(dp(8), dp(8), dp(8), dp(8))
                elevation = dp(8).toFloat()
            }
            pill.addView(navItem(tab, "💬", "Chat", "chat"))
            pill.addView(navItem(tab, "✉️", "DMs", "dms"))
            pill.addView(navItem(tab, "👤", "Profile", "profile"))
            bottomRow.addView(pill, matchWrap())
            root.addView(bottomRow, matchWrap())

            // Each start call cancels any earlier loop, so repeated tab switches never stack
            // pollers.
            startUnreadPolling()
            startPresence()
            refreshDmBadge()

            // Each loader fills content asynchronously, except loadProfile, which builds its views
            // at once.
            when (tab) {
                "chat" -> loadWall(content)
                "dms" -> loadInbox(content)
                "profile" -> loadProfile(content)
            }
        } catch (e: Exception) {
            toast("UI error: ${e.message}")
        }
    }

    /**
     * Nav items share width equally through weight 1. Tapping the active item does nothing, which
     * avoids a needless rebuild.
     */
    private fun navItem(current: String, icon: String, label: String, key: String): LinearLayout {
        val active = current == key
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            setPadding(dp(4), dp(6), dp(4), dp(6))
            background = if (active) rounded(Color.parseColor("#3339FF14"), 20) else null
            isClickable = true
            setOnClickListener { if (current != key) showMain(key) }
            addView(TextView(this@MainActivity).apply { text = icon; textSize = 18f; gravity = android.view.Gravity.CENTER; setTextColor(if (active) green else textSecondary) })
            addView(TextView(this@MainActivity).apply {
                text = label; textSize = 11f; gravity = android.view.Gravity.CENTER
                setTextColor(if (active) green else textSecondary)
                typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // Keeps the DMs label so refreshDmBadge can rewrite it with the unread count.
                if (key == "dms") dmNavLabel = this
            })
        }
    }

    // The view's tag holds the URL it should show, so late loads for recycled views are dropped
    private fun loadImage(url: String?, into: ImageView) {
        if (url.isNullOrBlank() || url == "null") return
        // A cached bitmap is applied at once, without a thread.
        imageCache[url]?.let { if (!it.isRecycled) { into.setImageBitmap(it); into.tag = url; return } }
        // The tag already equals this URL, meaning a load for it is in flight for this view, so no
        // second download starts.
        if (into.tag == url) return
        into.tag = url
        thread {
            try {
                // Checks the cache again, since another thread may have finished the same URL
                // meanwhile.
                imageCache[url]?.let { if (!it.isRecycled) { runOnUiThread { if (into.tag == url) into.setImageBitmap(it) }; return@thread } }
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) }
                conn.disconnect()
                if (bmp != null) {
                    imageCache[url] = bmp
                    // Applies the bitmap only if the view still wants this URL; a failed download
                    // leaves the view unchanged.
                    runOnUiThread { if (into.tag == url) into.setImageBitmap(bmp) }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Builds the post or reply composer. Its Post button uploads any pending image first and then
     * sends the comment; onPosted reloads the wall.
     */
    private fun composeBlock(content: LinearLayout, isReply: Boolean, onPosted: () -> Unit): LinearLayout {
        val outer = cardBox(20)
        if (isReply) {
            outer.addView(TextView(this).apply { text = "Replying"; setTextColor(green); textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(8)) })
        }
        val main = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        main.addView(circle(darkFill, 36).also { loadImage(myPfp, it) })
        main.addView(hSpace(10))
        val input = EditText(this).apply {
            hint = if (isReply) "Write a reply…" else "Write a comment…"
            setTextColor(textPrimary)
            setHintTextColor(textSecondary)
            background = rounded(Color.parseColor("#22FFFFFF"), 16)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            minHeight = dp(44)
        }
        main.addView(input)
        outer.addView(main)
        // Points the shared status label at this composer, so an image picked later shows here; it
        // starts with any attachment already pending.
        imageStatusView = TextView(this).apply {
            text = pendingImageBytes?.let { "Attached · ${it.size / 1024} KB" } ?: ""
            setTextColor(textSecondary)
            textSize = 12f
            setPadding(0, dp(8), 0, 0)
        }
        outer.addView(imageStatusView)
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            setPadding(0, dp(10), 0, 0)
        }
        actions.addView(secondaryBtn("📷") { openImagePicker() })
        if (isReply) {
            actions.addView(hSpace(8))
            // Cancelling clears the reply target and attachment and rebuilds the wall with the top
            // composer back.
            actions.addView(secondaryBtn("Cancel") { wallReplyParentId = null; pendingImageBytes = null; loadWall(content) })
        }
        actions.addView(hSpace(8))
        actions.addView(primaryBtn("Post") {
            val t = input.text.toString().trim()
            val pending = pendingImageBytes
            when {
                t.isEmpty() && pending == null -> toast("Write something or add a photo")
                // When there is an image, the comment is sent only after its upload returns a URL;
                // if the upload fails nothing is posted and the attachment stays pending.
                pending != null -> {
                    toast("Uploading…")
                    uploadImage(pending) { url ->
                        if (url != null) sendComment(t, onPosted, url)
                    }
                }
                else -> sendComment(t, onPosted, null)
            }
        })
        outer.addView(actions)
        return outer
    }

    /**
     * Sends the reply target as parent_id when set. Success clears the attachment and reply target
     * before onPosted, so the reloaded wall shows the top composer again.
     */
    private fun sendComment(body: String, onPosted: () -> Unit, imageUrl: String?) {
        val payload = JSONObject().put("body", body)
        wallReplyParentId?.let { payload.put("parent_id", it) }
        imageUrl?.let { payload.put("image_url", it) }
        api("POST", "/api/comments", payload, true) { ok, j ->
            runOnUiThread {
                if (!ok) {
                    toast(j?.optString("error") ?: "Post failed")
                    // A banned flag in the error response replaces the screen with the banned
                    // notice.
                    if (j?.optBoolean("banned") == true) showBanned()
                    return@runOnUiThread
                }
                pendingImageBytes = null
                wallReplyParentId = null
                onPosted()
            }
        }
    }

    /**
     * Rebuilds the whole wall from one fetch: the composer, then each root post with its replies
     * attached, and the reply composer under its target.
     */
    private fun loadWall(content: LinearLayout) {
        api("GET", "/api/comments", null, true) { ok, j ->
            runOnUiThread {
                try {
                    content.removeAllViews()
                    if (!ok || j == null) {
                        // Errors show inline in the content area; a banned response switches
                        // screens instead.
                        if (j?.optBoolean("banned") == true) { showBanned(); return@runOnUiThread }
                        content.addView(TextView(this).apply { text = j?.optString("error") ?: "Failed"; setTextColor(danger) })
                        return@runOnUiThread
                    }
                    if (wallReplyParentId == null) {
                        content.addView(composeBlock(content, false) { loadWall(content) }, matchWrap())
                        content.addView(space(16))
                    }
                    val arr = j.optJSONArray("comments")
                    if (arr == null || arr.length() == 0) {
                        content.addView(TextView(this).apply { text = "No posts yet — be the first."; setTextColor(textSecondary) })
                        return@runOnUiThread
                    }
                    val list = (0 until arr.length()).map { arr.getJSONObject(it) }
                    // Replies are hidden from the top level and shown only inside their parent's
                    // card.
                    val roots = list.filter { parentOf(it) == null }
                    // Replies grouped under their parent comment id
                    val replies = list.mapNotNull { c -> parentOf(c)?.let { it to c } }.groupBy({ it.first }, { it.second })
                    if (roots.isEmpty()) {
                        content.addView(TextView(this).apply { text = "No posts yet."; setTextColor(textSecondary) })
                        return@runOnUiThread
                    }
                    for (c in roots) {
                        val id = c.optString("id")
                        content.addView(commentCard(c, content, replies[id] ?: emptyList()), matchWrap())
                        // The reply composer sits directly below the comment being answered.
                        if (wallReplyParentId == id) {
                            content.addView(space(8))
                            content.addView(composeBlock(content, true) { loadWall(content) }, matchWrap())
                        }
                        content.addView(space(12))
                    }
                } catch (e: Exception) {
                    toast("Wall error: ${e.message}")
                }
            }
        }
    }

    /**
     * Card for one root post: header with avatar, author, time and DM button, then body, image,
     * vote and reply actions, and a collapsible list of replies.
     */
    private fun commentCard(c: JSONObject, parent: LinearLayout, replies: List<JSONObject>) = cardBox(20).apply {
        val authorId = c.optString("author_id", "")
        val online = c.optBoolean("online", false)
        val header = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        header.addView(FrameLayout(this@MainActivity).apply {
            addView(circle(darkFill, 40).also { img -> val pfp = c.optString("pfp", ""); if (pfp.isNotBlank() && pfp != "null") loadImage(pfp, img) })
            if (online) addView(onlineDot(10))
        })
        header.addView(hSpace(10))
        header.addView(LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            // Tapping the author name opens a DM thread, but only for another user with a known
            // id.
            addView(TextView(this@MainActivity).apply { text = c.optString("author"); setTextColor(textPrimary); textSize = 15f; typeface = Typeface.DEFAULT_BOLD; isClickable = true; setOnClickListener { if (authorId.isNotBlank() && authorId != myId) openThread(authorId, c.optString("author")) } })
            addView(TextView(this@MainActivity).apply { text = formatTime(c.optLong("created_at")); setTextColor(textSecondary); textSize = 11f })
        })
        if (authorId.isNotBlank() && authorId != myId) header.addView(secondaryBtn("DM") { openThread(authorId, c.optString("author")) })
        addView(header)

        val body = c.optString("body")
        if (body.isNotBlank()) {
            addView(TextView(this@MainActivity).apply { text = c.optString("body"); setTextColor(textPrimary); textSize = 15f; setPadding(0, dp(12), 0, dp(8)); setLineSpacing(0f, 1.15f) })
        }
        val img = c.optString("image_url", "")
        if (img.isNotBlank() && img != "null") {
            addView(ImageView(this@MainActivity).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(200))
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(darkFill2, 16)
                clipToOutline = true
                outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                isClickable = true
                setOnClickListener { showImageLightbox(img) }
                loadImage(img, this)
            })
            addView(space(8))
        }
        val actions = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(0, dp(4), 0, 0) }
        // Votes send 1 or -1, and a successful vote reloads the wall to show the new counts.
        actions.addView(pillButton("👍 ${c.optInt("likes")}", surface2, textPrimary) { vote(c.optString("id"), 1, parent) })
        actions.addView(hSpace(8))
        actions.addView(pillButton("👎 ${c.optInt("dislikes")}", surface2, textPrimary) { vote(c.optString("id"), -1, parent) })
        actions.addView(hSpace(8))
        // Sets this post as reply target and rebuilds the wall so the reply composer appears under
        // it.
        actions.addView(pillButton("Reply", surface2, green) { wallReplyParentId = c.optString("id"); pendingImageBytes = null; loadWall(parent) })
        addView(actions)

        if (replies.isNotEmpty()) {
            // Replies start hidden and the toggle below shows them.
            val container = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL; visibility = android.view.View.GONE; setPadding(dp(8), dp(10), 0, 0) }
            // Replies are ordered with CommentCardComparator before they are laid out.
            for (r in replies.sortedWith(CommentCardComparator())) {
                container.addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = rounded(Color.parseColor("#22FFFFFF"), 14)
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    addView(TextView(this@MainActivity).apply { text = "${r.optString("author")} · ${formatTime(r.optLong("created_at"))}"; setTextColor(textSecondary); textSize = 11f })
                    val rBody = r.optString("body")
                    if (rBody.isNotBlank()) addView(TextView(this@MainActivity).apply { text = r.optString("body"); setTextColor(textPrimary); textSize = 14f; setPadding(0, dp(4), 0, 0) })
                    val rImg = r.optString("image_url", "")
                    if (rImg.isNotBlank() && rImg != "null") {
                        addView(ImageView(this@MainActivity).apply {
                            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(120))
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            background = rounded(darkFill2, 12)
                            clipToOutline = true
                            outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                            isClickable = true
                            setOnClickListener { showImageLightbox(rImg) }
                            loadImage(rImg, this)
                        })
                    }
                }, matchWrap())
                container.addView(space(8))
            }
            // The label tracks state, e.g. "Open 3 replies" while collapsed and "Hide replies"
            // while open.
            val toggle = pillButton("Open ${replies.size} replies", surface2, textSecondary) {}
            toggle.setOnClickListener {
                if (container.visibility == android.view.View.VISIBLE) { container.visibility = android.view.View.GONE; toggle.text = "Open ${replies.size} replies" }
                else { container.visibility = android.view.View.VISIBLE; toggle.text = "Hide replies" }
            }
            addView(space(10))
            addView(toggle)
            addView(container)
        }
    }

    /**
     * A blank id sends nothing; the wall reloads only on success.
     */
    private fun vote(commentId: String, value: Int, parent: LinearLayout) {
        if (commentId.isBlank()) return
        api("POST", "/api/vote", JSONObject().put("comment_id", commentId).put("value", value), true) { ok, _ ->
            runOnUiThread { if (ok) loadWall(parent) else toast("Vote failed") }
        }
    }

    /**
     * Builds one tappable row per conversation, showing avatar, online dot, name, last message,
     * time and unread count; tapping opens that thread.
     */
    private fun loadInbox(content: LinearLayout) {
        api("GET", "/api/dm/inbox", null, true) { ok, j ->
            runOnUiThread {
                try {
                    content.removeAllViews()
                    if (!ok || j == null) {
                        if (j?.optBoolean("banned") == true) { showBanned(); return@runOnUiThread }
                        content.addView(TextView(this).apply { text = j?.optString("error") ?: "Failed"; setTextColor(danger) })
                        return@runOnUiThread
                    }
                    content.addView(TextView(this).apply { text = "Conversations"; setTextColor(textPrimary); textSize = 22f; typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(16)) })
                    val convs: JSONArray? = j.optJSONArray("conversations")
                    if (convs == null || convs.length() == 0) { content.addView(TextView(this).apply { text = "No conversations yet."; setTextColor(textSecondary) }); return@runOnUiThread }
                    for (i in 0 until convs.length()) {
                        val c = convs.getJSONObject(i)
                        val peerId = c.optString("peer_id")
                        val peerNick = c.optString("peer_nickname")
                        val unread = c.optInt("unread", 0)
                        val online = c.optBoolean("online", false)
                        content.addView(LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            background = rounded(surface, 18, 1)
                            setPadding(dp(14), dp(14), dp(14), dp(14))
                            isClickable = true
                            setOnClickListener { openThread(peerId, peerNick) }
                            addView(FrameLayout(this@MainActivity).apply {
                                addView(circle(darkFill, 48).also { av -> val pfp = c.optString("pfp", ""); if (pfp.isNotBlank() && pfp != "null") loadImage(pfp, av) })
                                if (online) addView(onlineDot(12))
                            })
                            addView(hSpace(12))
                            addView(LinearLayout(this@MainActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                                addView(TextView(this@MainActivity).apply { text = peerNick; setTextColor(textPrimary); textSize = 15f; typeface = Typeface.DEFAULT_BOLD })
                                addView(TextView(this@MainActivity).apply { text = c.optString("last_body"); setTextColor(textSecondary); textSize = 13f; maxLines = 1; setPadding(0, dp(2), 0, 0) })
                            })
                            addView(LinearLayout(this@MainActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = android.view.Gravity.END
                                addView(TextView(this@MainActivity).apply { text = formatTime(c.optLong("last_at")); setTextColor(textSecondary); textSize = 11f })
                                // Counts above 9 show as "9+" so the round badge keeps its size.
                                if (unread > 0) addView(TextView(this@MainActivity).apply { text = if (unread > 9) "9+" else unread.toString(); setTextColor(Color.BLACK); textSize = 11f; typeface = Typeface.DEFAULT_BOLD; gravity = android.view.Gravity.CENTER; setPadding(dp(8), dp(2), dp(8), dp(2)); background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(green) }; minWidth = dp(22); minHeight = dp(22) })
                            })
                        }, matchWrap())
                        content.addView(space(10))
                    }
                } catch (e: Exception) {
                    toast("DMs error: ${e.message}")
                }
            }
        }
    }

    /**
     * from_me decides the side of the row and the bubble color; body and image are each shown only
     * when present.
     */
    private fun bubbleView(m: JSONObject): LinearLayout {
        val fromMe = m.optBoolean("from_me")
        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = if (fromMe) android.view.Gravity.END else android.view.Gravity.START; setPadding(0, dp(4), 0, dp(4)) }
        val bubble = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(if (fromMe) bubbleMine else bubbleOther, 18)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        }
        val body = m.optString("body")
        if (body.isNotBlank()) bubble.addView(TextView(this).apply { text = m.optString("body"); setTextColor(textPrimary); textSize = 15f })
        val img = m.optString("image_url", "")
        if (img.isNotBlank() && img != "null") {
            bubble.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(200), dp(140))
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = rounded(darkFill2, 12)
                clipToOutline = true
                outlineProvider = android.view.ViewOutlineProvider.BACKGROUND
                isClickable = true
                setOnClickListener { showImageLightbox(img) }
                loadImage(img, this)
            })
        }
        row.addView(bubble)
        return row
    }

    /**
     * Redraws the whole list from the cache, then scrolls to the bottom. The scroll is posted so
     * it runs after the new views are laid out.
     */
    private fun renderDmMessages(content: LinearLayout) {
        content.removeAllViews()
        if (dmMessagesCache.isEmpty()) { content.addView(TextView(this).apply { text = "No messages yet."; setTextColor(textSecondary) }); return }
        for (m in dmMessagesCache) content.addView(bubbleView(m), matchWrap())
        dmScrollRef?.post { dmScrollRef?.fullScroll(android.view.View.FOCUS_DOWN) }
    }

    /**
     * Replaces the screen with a thread view. Unread polling stops because the nav badge is gone,
     * while presence keeps running. DM polling starts only after the first load succeeds.
     */
    private fun openThread(peerId: String, peerNick: String) {
        if (peerId.isBlank()) return
        try {
            stopUnreadPolling()
            dmPeerId = peerId
            pendingImageBytes = null
            // Cleared before the fetch so messages from an earlier thread never show here.
            dmMessagesCache.clear()
            clearRoot()
            currentScreen = "thread"
            backExitReady = false

            val head = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(12), dp(16), dp(12)); background = rounded(Color.parseColor("#B310141C"), 0)
            }
            head.addView(secondaryBtn("←") { stopDmPolling(); showMain("dms") })
            head.addView(hSpace(10))
            head.addView(TextView(this).apply { text = peerNick; setTextColor(textPrimary); textSize = 18f; typeface = Typeface.DEFAULT_BOLD })
            root.addView(head, matchWrap())

            val messageList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(8)) }
            dmContentRef = messageList
            // The references are kept so the poller and sendDmMessage can redraw and scroll this
            // thread later.
            root.addView(ScrollView(this).apply { isFillViewport = true; addView(messageList, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); dmScrollRef = this }, matchParentWeight())

            imageStatusView = TextView(this).apply { setTextColor(textSecondary); textSize = 12f; setPadding(dp(16), dp(4), dp(16), 0) }
            root.addView(imageStatusView, matchWrap())

            val inputRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(12)); background = rounded(Color.parseColor("#E6121620"), 0) }
            val input = EditText(this).apply {
                hint = "Message…"; setTextColor(textPrimary); setHintTextColor(textSecondary)
                background = rounded(surface, 22, 1); setPadding(dp(16), dp(12), dp(16), dp(12))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            inputRow.addView(input)
            inputRow.addView(hSpace(8))
            inputRow.addView(secondaryBtn("📷") { openImagePicker() })
            inputRow.addView(hSpace(8))
            inputRow.addView(primaryBtn("Send") {
                val t = input.text.toString().trim()
                val pending = pendingImageBytes
                // Nothing is sent when both text and attachment are empty.
                if (t.isEmpty() && pending == null) return@primaryBtn
                if (pending != null) {
                    toast("Uploading…")
                    // As on the wall, the message is sent only once the image upload returns a
                    // URL.
                    uploadImage(pending) { url ->
                        if (url != null) sendDmMessage(peerId, t, input, url)
                    }
                } else sendDmMessage(peerId, t, input, null)
            })
            root.addView(inputRow, matchWrap())

            messageList.addView(TextView(this).apply { text = "Loading…"; setTextColor(textSecondary) })
            api("GET", "/api/dm/thread?with=${URLEncoder.encode(peerId, "UTF-8")}", null, true) { ok, j ->
                runOnUiThread {
                    // Drops the result if the user has already left or switched to another thread.
                    if (dmPeerId != peerId) return@runOnUiThread
                    if (!ok || j == null) { messageList.removeAllViews(); messageList.addView(TextView(this).apply { text = j?.optString("error") ?: "Failed"; setTextColor(danger) }); return@runOnUiThread }
                    dmMessagesCache.clear()
                    val arr = j.optJSONArray("messages")
                    if (arr != null) for (i in 0 until arr.length()) dmMessagesCache.add(arr.getJSONObject(i))
                    renderDmMessages(messageList)
                    startDmPolling(peerId)
                }
            }
        } catch (e: Exception) {
            toast("DM open error: ${e.message}")
        }
    }

    /**
     * On success the returned message is appended locally without waiting for the poller, then the
     * attachment, status label and input are cleared.
     */
    private fun sendDmMessage(peerId: String, body: String, input: EditText, imageUrl: String?) {
        val payload = JSONObject().put("to_user_id", peerId).put("body", body)
        imageUrl?.let { payload.put("image_url", it) }
        api("POST", "/api/dm/send", payload, true) { ok, j ->
            runOnUiThread {
                if (!ok) {
                    toast(j?.optString("error") ?: "Send failed")
                    if (j?.optBoolean("banned") == true) showBanned()
                    return@runOnUiThread
                }
                val msg = j?.optJSONObject("message")
                if (msg != null) {
                    // Defaults from_me to true so the bubble lands on the sender's side even if
                    // the server left the flag out.
                    if (!msg.has("from_me")) msg.put("from_me", true)
                    val id = msg.optString("id")
                    // Skips a message the poller already added. A message with a blank id cannot
                    // be matched, so it is always appended.
                    if (id.isBlank() || dmMessagesCache.none { it.optString("id") == id }) dmMessagesCache.add(msg)
                    dmContentRef?.let { renderDmMessages(it) }
                }
                pendingImageBytes = null
                imageStatusView?.text = ""
                input.setText("")
            }
        }
    }

    /**
     * Built synchronously from stored values; the network is used only when an avatar is tapped.
     * The online dot and "Online" label always show.
     */
    private fun loadProfile(content: LinearLayout) {
        try {
            content.removeAllViews()
            val avatar = circle(darkFill, 88)
            content.addView(cardBox(24).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                addView(FrameLayout(this@MainActivity).apply {
                    addView(avatar.also { loadImage(myPfp, it) })
                    addView(onlineDot(14))
                    layoutParams = LinearLayout.LayoutParams(dp(88), dp(88))
                })
                addView(space(12))
                addView(TextView(this@MainActivity).apply { text = myNick ?: ""; setTextColor(textPrimary); textSize = 22f; typeface = Typeface.DEFAULT_BOLD; gravity = android.view.Gravity.CENTER })
                addView(TextView(this@MainActivity).apply { text = "● Online"; setTextColor(green); textSize = 13f; gravity = android.view.Gravity.CENTER; setPadding(0, dp(4), 0, 0) })
            }, matchWrap())
            content.addView(space(16))
            content.addView(cardBox(20).apply {
                addView(TextView(this@MainActivity).apply { text = "Avatar"; setTextColor(textPrimary); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(12)) })
                val row = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
                // When the config supplied no presets, a single fixed fallback URL is offered.
                for (p in (if (presetPfps.isNotEmpty()) presetPfps else listOf("https://via.placeholder.com/128"))) {
                    row.addView(circle(darkFill, 56).apply {
                        (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(10)
                        isClickable = true
                        setOnClickListener {
                            // Saves the choice locally and updates the large avatar only after the
                            // server accepts it.
                            api("POST", "/api/me/pfp", JSONObject().put("pfp", p), true) { ok, j ->
                                runOnUiThread {
                                    if (!ok) { toast(j?.optString("error") ?: "Failed"); return@runOnUiThread }
                                    myPfp = p
                                    loadImage(p, avatar)
                                    toast("Avatar updated")
                                }
                            }
                        }
                        loadImage(p, this)
                    })
                }
                addView(HorizontalScrollView(this@MainActivity).apply { isHorizontalScrollBarEnabled = false; addView(row) })
            }, matchWrap())
            content.addView(space(12))
            content.addView(cardBox(20).apply {
                addView(TextView(this@MainActivity).apply { text = "Appearance"; setTextColor(textPrimary); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(12)) })
                addView(primaryBtn("Theme background") { showThemePicker() }.apply { layoutParams = matchWrap() })
            }, matchWrap())
        } catch (e: Exception) {
            toast("Profile error: ${e.message}")
        }
    }

    /**
     * Same teardown as the install-blocked screen, with currentScreen set to "auth" so back
     * handling treats it like the login screen.
     */
    private fun showBanned() {
        token = null
        stopDmPolling()
        stopUnreadPolling()
        stopPresence()
        clearRoot()
        currentScreen = "auth"
        root.addView(TextView(this).apply { text = "Account banned"; textSize = 20f; setTextColor(textPrimary); gravity = android.view.Gravity.CENTER; setPadding(dp(24), dp(60), dp(24), dp(24)) }, matchParentWeight())
    }

    // Success needs a 2xx status and, when a JSON body came back, "ok": true in it
    private fun api(method: String, path: String, body: JSONObject?, auth: Boolean, done: (Boolean, JSONObject?) -> Unit) {
        // Runs on a new thread, and done is called on that thread. Every caller that touches views
        // therefore wraps its work in runOnUiThread.
        thread {
            try {
                // path is appended raw, so callers must encode any query values themselves, as the
                // DM thread calls do with URLEncoder.
                val conn = URL("$apiBase$path").openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.doInput = true
                conn.setRequestProperty("Content-Type", "application/json")
                // The token is sent only when the call asks for auth and a token exists.
                if (auth && !token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
                // GET calls pass null, so no request body is written for them.
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
                conn.disconnect()
                // A body that is not JSON throws here and is reported as a network error.
                val json = if (raw.isBlank()) null else JSONObject(raw)
                done(code in 200..299 && (json == null || json.optBoolean("ok")), json)
            } catch (_: Exception) {
                // Failures yield a made-up error object, so callers' toasts show "Network error"
                // and never find a banned flag.
                done(false, JSONObject().put("error", "Network error"))
            }
        }
    }

    /**
     * Callers on worker threads wrap this in runOnUiThread, since a Toast must be shown from the
     * main thread.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
