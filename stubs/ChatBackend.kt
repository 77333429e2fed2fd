// Stand-in for TFS Chat's HTTP backend, which can't be had here. Written from the calls that
// MainActivity makes and the fields it reads; it keeps everything in memory and listens on loopback.
// What only an operator decides (forced update, blocked installs, the ping message, banned
// nicknames) is read on every request from a settings file shaped like stubs/settings.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ChatBackend(private val settingsFile: File) {
    class User(val id: String, val nickname: String, val password: String, var pfp: String? = null, var seenAt: Long = 0)
    class Comment(val id: String, val parentId: String?, val author: User, val body: String, val imageUrl: String?, val createdAt: Long) {
        val votes = mutableMapOf<String, Int>()
    }
    class Message(val id: String, val from: User, val to: User, val body: String, val imageUrl: String?, val createdAt: Long, var read: Boolean = false)
    class Failure(val code: Int, val error: String, val banned: Boolean = false) : Exception(error)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    private val imagesDir = File("stubs/images")
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val comments = mutableListOf<Comment>()
    private val messages = mutableListOf<Message>()
    private val uploads = mutableMapOf<String, ByteArray>()
    val installs = mutableMapOf<String, JSONObject>()
    private var lastTime = 0L
    private val presenceMs = 60_000L

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun settings() = JSONObject(settingsFile.readText())
    private fun listed(s: JSONObject, key: String, value: String) = s.optJSONArray(key)?.let { a -> (0 until a.length()).any { a.getString(it) == value } } == true
    private fun banned(u: User) = listed(settings(), "bannedNicknames", u.nickname)
    private fun now() = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }
    private fun online(u: User) = System.currentTimeMillis() - u.seenAt < presenceMs
    private fun ok() = JSONObject().put("ok", true)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val get = ex.requestMethod == "GET"
            when {
                get && path.startsWith("/static/") -> send(ex, 200, File(imagesDir, path.substringAfterLast('/')).readBytes(), "image/png")
                get && path.startsWith("/uploads/") -> send(ex, 200, uploads[path.substringAfterLast('/')] ?: throw Failure(404, "Not found"), "image/jpeg")
                get && path == "/update.apk" -> send(ex, 200, File(settings().getString("updateFile")).readBytes(), "application/vnd.android.package-archive")
                path == "/api/upload" -> reply(ex, upload(ex))
                else -> reply(ex, api(ex.requestMethod, path, ex.requestURI, ex.requestHeaders.getFirst("Authorization"), if (get) JSONObject() else JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })))
            }
        } catch (f: Failure) {
            reply(ex, JSONObject().put("ok", false).put("error", f.error).apply { if (f.banned) put("banned", true) }, f.code)
        } catch (e: Exception) {
            reply(ex, JSONObject().put("ok", false).put("error", e.message ?: "Server error"), 500)
        }
    }

    private fun api(method: String, path: String, uri: URI, auth: String?, body: JSONObject): JSONObject = when ("$method $path") {
        "GET /api/config" -> JSONObject()
            .put("pfps", JSONArray(listOf("pfp1", "pfp2", "pfp3").map { "$base/static/$it.png" }))
            .put("backgrounds", JSONObject().apply { for (k in listOf("morning", "afternoon", "evening", "sundown")) put(k, "$base/static/$k.png") })
        "GET /api/version" -> settings().let { s ->
            JSONObject().put("minimumVersion", s.optInt("minimumVersion", 1))
                .put("updateTitle", s.optString("updateTitle")).put("updateMessage", s.optString("updateMessage"))
                .put("updateButton", s.optString("updateButton")).put("updateUrl", if (s.optString("updateFile").isBlank()) "" else "$base/update.apk")
        }
        "POST /api/stats/ping" -> {
            val id = body.optString("id")
            installs[id] = body
            val s = settings()
            ok().put("blocked", listed(s, "blockedInstalls", id)).put("message", s.optString("pingMessage"))
        }
        "POST /api/register" -> {
            val (nick, pass) = credentials(body)
            if (users.any { it.nickname.equals(nick, ignoreCase = true) }) throw Failure(409, "Nickname taken")
            session(User((users.size + 1).toString(), nick, pass).also { users.add(it) })
        }
        "POST /api/login" -> {
            val (nick, pass) = credentials(body)
            val user = users.find { it.nickname == nick && it.password == pass } ?: throw Failure(401, "Wrong nickname or password")
            if (banned(user)) throw Failure(403, "Account banned", true)
            session(user)
        }
        else -> signedIn(method, path, uri, user(auth), body)
    }

    private fun signedIn(method: String, path: String, uri: URI, me: User, body: JSONObject): JSONObject = when ("$method $path") {
        "POST /api/presence" -> { me.seenAt = System.currentTimeMillis(); ok() }
        "GET /api/dm/unread" -> ok().put("unread", messages.count { it.to == me && !it.read })
        "GET /api/comments" -> ok().put("comments", JSONArray(comments.sortedByDescending { it.createdAt }.map { c ->
            JSONObject().put("id", c.id).put("parent_id", c.parentId ?: JSONObject.NULL).put("author", c.author.nickname)
                .put("author_id", c.author.id).put("pfp", c.author.pfp ?: JSONObject.NULL).put("online", online(c.author))
                .put("body", c.body).put("image_url", c.imageUrl ?: JSONObject.NULL).put("created_at", c.createdAt)
                .put("likes", c.votes.values.count { it == 1 }).put("dislikes", c.votes.values.count { it == -1 })
        }))
        "POST /api/comments" -> {
            val text = body.optString("body").trim()
            val image = body.optString("image_url").takeIf { it.isNotBlank() }
            val parent = body.optString("parent_id").takeIf { it.isNotBlank() }
            if (text.isEmpty() && image == null) throw Failure(400, "Write something or add a photo")
            if (parent != null && comments.none { it.id == parent }) throw Failure(404, "Comment not found")
            comments.add(Comment((comments.size + 1).toString(), parent, me, text, image, now()))
            ok().put("id", comments.last().id)
        }
        "POST /api/vote" -> {
            val value = body.optInt("value")
            if (value != 1 && value != -1) throw Failure(400, "Vote must be 1 or -1")
            val comment = comments.find { it.id == body.optString("comment_id") } ?: throw Failure(404, "Comment not found")
            comment.votes[me.id] = value
            ok()
        }
        "GET /api/dm/inbox" -> ok().put("conversations", JSONArray(messages.filter { it.from == me || it.to == me }
            .groupBy { if (it.from == me) it.to else it.from }
            .map { (peer, list) -> peer to list.maxByOrNull { it.createdAt }!! }
            .sortedByDescending { it.second.createdAt }
            .map { (peer, last) ->
                JSONObject().put("peer_id", peer.id).put("peer_nickname", peer.nickname).put("pfp", peer.pfp ?: JSONObject.NULL)
                    .put("online", online(peer)).put("last_body", last.body.ifBlank { "Photo" }).put("last_at", last.createdAt)
                    .put("unread", messages.count { it.from == peer && it.to == me && !it.read })
            }))
        "GET /api/dm/thread" -> {
            val peerId = uri.rawQuery.orEmpty().split('&').find { it.startsWith("with=") }?.substringAfter('=')
            val peer = users.find { it.id == peerId } ?: throw Failure(404, "User not found")
            val thread = messages.filter { (it.from == me && it.to == peer) || (it.from == peer && it.to == me) }
            thread.filter { it.to == me }.forEach { it.read = true }
            ok().put("messages", JSONArray(thread.map { message(it, me) }))
        }
        "POST /api/dm/send" -> {
            val peer = users.find { it.id == body.optString("to_user_id") } ?: throw Failure(404, "User not found")
            val text = body.optString("body").trim()
            val image = body.optString("image_url").takeIf { it.isNotBlank() }
            if (text.isEmpty() && image == null) throw Failure(400, "Empty message")
            val m = Message((messages.size + 1).toString(), me, peer, text, image, now()).also { messages.add(it) }
            ok().put("message", message(m, me))
        }
        "POST /api/me/pfp" -> {
            me.pfp = body.optString("pfp").takeIf { it.isNotBlank() } ?: throw Failure(400, "No picture")
            ok()
        }
        else -> throw Failure(404, "No such endpoint")
    }

    private fun credentials(body: JSONObject): Pair<String, String> {
        val nick = body.optString("nickname").trim()
        val pass = body.optString("password")
        if (nick.isEmpty() || pass.isEmpty()) throw Failure(400, "Nickname and password are required")
        return nick to pass
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok().put("token", token).put("user", JSONObject().put("id", user.id).put("nickname", user.nickname).put("pfp", user.pfp ?: JSONObject.NULL))
    }

    private fun user(auth: String?): User {
        val user = tokens[auth?.removePrefix("Bearer ")] ?: throw Failure(401, "Not signed in")
        if (banned(user)) throw Failure(403, "Account banned", true)
        return user
    }

    private fun message(m: Message, me: User) = JSONObject().put("id", m.id).put("body", m.body)
        .put("image_url", m.imageUrl ?: JSONObject.NULL).put("from_me", m.from == me).put("created_at", m.createdAt)

    // Keeps the multipart part named "file" and answers the URL that serves it back
    private fun upload(ex: HttpExchange): JSONObject {
        user(ex.requestHeaders.getFirst("Authorization"))
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotBlank() }
            ?: throw Failure(400, "Expected multipart/form-data")
        val raw = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val part = raw.split("--$boundary").find { it.substringBefore("\r\n\r\n").contains("name=\"file\"") }
            ?: throw Failure(400, "No file part")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) throw Failure(400, "Empty file")
        val name = "${UUID.randomUUID()}.jpg"
        uploads[name] = bytes
        return ok().put("url", "$base/uploads/$name")
    }

    private fun reply(ex: HttpExchange, json: JSONObject, code: Int = 200) =
        send(ex, code, json.toString().toByteArray(Charsets.UTF_8), "application/json")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
