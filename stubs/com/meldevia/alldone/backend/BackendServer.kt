/*
 * Stands in for the app's own REST backend (remote/AllDoneApi at BASE_URL_PROD) and for the Slack
 * incoming webhook that remote/FeedbackManager posts feedback to (remote/SlackApi at
 * SLACK_WEBHOOK_URL). Neither server can be had, so this one JDK HttpServer, bound to 127.0.0.1 on a
 * free port, keeps in memory what the app sends and answers from it:
 * - /v1/...: users (sign-up, profile, avatar, deactivate), tasks (add/update, list, one, delete),
 *   collaboration (invite, join, remove), points and badges. Every call needs the bearer token the
 *   Firebase-auth stand-in issues; the token's user is the one whose data is read or written. Only
 *   POST point credits the user the app names in user_id (an invitee's app credits the inviter).
 *   Tasks are visible to their owner and to the users who joined them through an invitation.
 * - /services/...: the webhook; takes the form field payload (a JSON object with text) and keeps it.
 * Start: BackendServer.start() (sets alldone.backend.url / alldone.webhook.url for this JVM), or run
 * main, which prints both URLs and serves until stopped.
 */
package com.meldevia.alldone.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.Base64
import java.util.concurrent.Executors

class BackendServer private constructor(private val http: HttpServer) {

    class User(val uid: String) {
        var email: String? = null
        var displayName: String? = null
        var passwordHash: String? = null
        var badges: String? = null
        var avatarName: String? = null
        var avatar: ByteArray? = null
    }

    class ServerTask(val id: Int, val owner: String, val fields: MutableMap<String, String>) {
        /** collaborator entry "[email!ids]" -> uid of the user who joined through it */
        val members = mutableMapOf<String, String>()
    }

    class Points(val id: Int, val points: Int, val type: String, val date: LocalDateTime)

    class Invite(val inviter: String, val email: String, val taskIds: List<Int>)

    val users = mutableMapOf<String, User>()
    val tasks = mutableMapOf<Int, ServerTask>()
    val points = mutableMapOf<String, MutableList<Points>>()
    val invites = mutableListOf<Invite>()
    val feedback = mutableListOf<JsonObject>()
    private var nextId = 1

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/v1/"
    val webhookUrl: String get() = "http://127.0.0.1:$port/"

    private class Call(val exchange: HttpExchange) {
        val raw: ByteArray = exchange.requestBody.readBytes()
        val form: Map<String, List<String>> = parse(exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
        fun field(name: String) = form[name]?.firstOrNull()
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    private class Answer(val code: Int, val body: Any?)

    private val gson = Gson()

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            synchronized(this) { route(Call(exchange)) }
        } catch (e: Exception) {
            Answer(400, mapOf("error" to (e.message ?: e.toString())))
        }
        val bytes = when (val body = answer.body) {
            null -> ByteArray(0)
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", if (answer.body is String) "text/plain" else "application/json")
        exchange.sendResponseHeaders(answer.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: Call): Answer {
        val exchange = call.exchange
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        // Any path under /services/ is taken as the webhook here and every message is kept in
        // feedback, whereas a Slack incoming webhook answers only at the URL it issued and posts
        // the message to a channel.
        if (path.startsWith("/services/")) {
            if (method != "POST") return Answer(405, "method_not_allowed")
            // Only a url-encoded form field named payload is read, so a message sent as a raw
            // application/json body gets no_payload here, while Slack's incoming webhooks also
            // take the JSON object as the request body.
            val payload = call.field("payload") ?: return Answer(400, "no_payload")
            val message = try {
                JsonParser.parseReader(JsonReader(StringReader(payload)).apply { isLenient = true }).asJsonObject
            } catch (e: Exception) {
                return Answer(400, "invalid_payload")
            }
            if (!message.has("text")) return Answer(400, "no_text")
            feedback.add(message)
            return Answer(200, "ok")
        }
        if (!path.startsWith("/v1/")) return Answer(404, mapOf("error" to "not found"))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val uid = uidOf(token) ?: return Answer(401, mapOf("error" to "unauthorised"))
        val user = users.getOrPut(uid) { User(uid) }
        val route = "$method ${path.removePrefix("/v1/")}"
        return when {
            route == "POST users/sign-up" -> {
                user.email = call.field("email")
                user.displayName = call.field("display_name")
                user.passwordHash = call.field("password")?.let { sha256(it) }
                Answer(200, data(mapOf("id" to users.keys.indexOf(uid) + 1, "userId" to uid, "email" to user.email,
                    "displayName" to user.displayName, "passwordHash" to user.passwordHash)))
            }
            route == "GET users/profile" -> {
                if (user.email == null) user.email = call.header("email")
                val own = points[uid].orEmpty()
                Answer(200, data(mapOf("userId" to uid, "email" to (user.email ?: ""),
                    "displayName" to (user.displayName ?: ""), "profileUrl" to user.avatarName?.removeSuffix(".jpg"),
                    "exp" to own.sumOf { it.points }, "badge" to user.badges,
                    "completed" to own.count { it.type == "tick" }, "invited" to own.count { it.type == "invite" },
                    "focused" to own.count { it.type == "focus" })))
            }
            route == "POST users/profile" -> {
                call.field("email")?.let { user.email = it }
                call.field("display_name")?.let { user.displayName = it }
                Answer(200, data("updated"))
            }
            route == "POST users/deactivate" -> {
                tasks.values.removeIf { it.owner == uid }
                tasks.values.forEach { task -> task.members.values.removeIf { it == uid } }
                points.remove(uid)
                users.remove(uid)
                Answer(200, data("deactivated"))
            }
            route == "POST users/avatar" -> {
                val stamp = System.currentTimeMillis().toString()
                user.avatar = multipartFile(call) ?: return Answer(400, mapOf("error" to "no file"))
                user.avatarName = "$stamp.jpg"
                Answer(200, data(stamp))
            }
            route == "GET users/avatar" -> {
                val avatar = user.avatar?.takeIf { user.avatarName == call.header("url") }
                    ?: return Answer(404, mapOf("error" to "no avatar"))
                Answer(200, data(Base64.getEncoder().encodeToString(avatar)))
            }
            route == "GET users/avatar/collab" -> {
                val other = users.values.firstOrNull { it.email == call.header("email") }
                val avatar = other?.avatar ?: return Answer(404, mapOf("error" to "no avatar"))
                Answer(200, data(Base64.getEncoder().encodeToString(avatar)))
            }
            route == "POST users/avatar/delete" -> {
                user.avatar = null
                user.avatarName = null
                Answer(200, data("deleted"))
            }
            route == "GET tasks" -> Answer(200, data(tasks.values.filter { visible(it, uid) }.map { json(it) }))
            route.startsWith("GET task/") -> {
                val task = tasks[route.substringAfter("task/").toInt()]?.takeIf { visible(it, uid) }
                    ?: return Answer(404, mapOf("error" to "no task"))
                Answer(200, data(json(task)))
            }
            route == "POST tasks" -> {
                val known = call.header("task_id")?.toIntOrNull()?.let { tasks[it] }?.takeIf { visible(it, uid) }
                val task = known ?: ServerTask(nextId++, uid, mutableMapOf()).also { tasks[it.id] = it }
                task.fields.clear()
                call.form.forEach { (name, values) -> task.fields[name] = values.first() }
                Answer(200, data(json(task)))
            }
            route == "POST tasks/delete" -> {
                val ids = call.form["task_ids"].orEmpty().mapNotNull { it.toIntOrNull() }
                var count = 0
                for (task in ids.mapNotNull { tasks[it] }.filter { visible(it, uid) }) {
                    if (task.owner == uid) tasks.remove(task.id) else task.members.values.removeIf { it == uid }
                    count++
                }
                Answer(200, data(count.toString()))
            }
            route == "POST tasks/collaborate" -> {
                for (link in call.header("link").orEmpty().split(",")) {
                    // a plain deep link (...?data=[email!ids]) or a dynamic link holding it encoded
                    val entry = URLDecoder.decode(link, "UTF-8").substringAfter("data=", "")
                    val parts = entry.substringAfter("[").substringBefore("]").split("!")
                    if (parts.size != 2) continue
                    val ids = parts[1].split("#").mapNotNull { it.toIntOrNull() }
                        .filter { tasks[it]?.owner == uid }
                    if (ids.isNotEmpty()) invites.add(Invite(uid, parts[0], ids))
                }
                Answer(200, null)
            }
            route == "POST tasks/collaborate/update" -> {
                val joined = mutableListOf<ServerTask>()
                for (entry in call.field("collaborator_id").orEmpty().split(",")) {
                    val parts = entry.substringAfter("[").substringBefore("]").split("!")
                    if (parts.size != 2) continue
                    val ids = parts[1].split("#").mapNotNull { it.toIntOrNull() }
                    for (task in ids.mapNotNull { tasks[it] }) {
                        if (invites.none { it.email == parts[0] && it.inviter == task.owner && task.id in it.taskIds }) continue
                        task.members[entry] = uid
                        val entries = task.fields["collaborator_id"]?.split(",").orEmpty().filter { it.isNotEmpty() }
                        if (entry !in entries) task.fields["collaborator_id"] = (entries + entry).joinToString(",")
                        joined.add(task)
                    }
                }
                Answer(200, data(joined.map { json(it) }))
            }
            route == "POST tasks/collaborate/delete" -> {
                val task = call.header("task_id")?.toIntOrNull()?.let { tasks[it] }?.takeIf { it.owner == uid }
                    ?: return Answer(404, mapOf("error" to "no task"))
                val removed = call.field("collaborator_id").orEmpty().split(",").filter { it.isNotEmpty() }
                removed.forEach { task.members.remove(it) }
                val left = task.fields["collaborator_id"]?.split(",").orEmpty().filter { it.isNotEmpty() && it !in removed }
                if (left.isEmpty()) task.fields.remove("collaborator_id") else task.fields["collaborator_id"] = left.joinToString(",")
                Answer(200, null)
            }
            route == "GET points" -> Answer(200, data(points[uid].orEmpty().map {
                mapOf("id" to it.id, "points" to it.points, "type" to it.type, "date" to wrap(it.date))
            }))
            route == "POST point" -> {
                val target = call.header("user_id") ?: uid
                val list = points.getOrPut(target) { mutableListOf() }
                list.add(Points(nextId++, call.field("points")!!.toInt(), call.field("type")!!,
                    call.field("date")?.let { LocalDateTime.parse(it) } ?: LocalDateTime.now()))
                Answer(200, null)
            }
            route == "POST badges" -> {
                user.badges = call.field("badges")
                Answer(200, null)
            }
            else -> Answer(404, mapOf("error" to "no route $route"))
        }
    }

    private fun visible(task: ServerTask, uid: String) = task.owner == uid || uid in task.members.values

    private fun data(value: Any?) = mapOf("data" to value)

    private fun json(task: ServerTask): Map<String, Any?> {
        val f = task.fields
        return mapOf(
            "id" to task.id, "userId" to task.owner, "title" to f["title"], "task" to f["task"],
            "startDate" to f["start_date"]?.let { wrap(LocalDateTime.parse(it)) },
            "lastUpdated" to wrap(f["last_updated"]?.let { LocalDateTime.parse(it) } ?: LocalDateTime.now()),
            "status" to f["status"], "groups" to f["groups"], "repeat" to f["repeat"], "priority" to f["priority"],
            "bgColor" to f["bg_color"], "latitude" to f["latitude"]?.toDouble(), "longitude" to f["longitude"]?.toDouble(),
            "distance" to f["distance"], "imageUrl" to f["image_url"], "draw" to f["draw"], "voiceUrl" to f["voiceUrl"],
            "fileUrl" to f["file_url"], "duration" to f["duration"]?.toIntOrNull(), "collaboratorId" to f["collaborator_id"],
        )
    }

    private fun wrap(date: LocalDateTime) = mapOf(
        "date" to mapOf("year" to date.year, "month" to date.monthValue, "day" to date.dayOfMonth),
        "time" to mapOf("hour" to date.hour, "minute" to date.minute, "second" to date.second, "nano" to 0),
    )

    private fun multipartFile(call: Call): ByteArray? {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return null
        val text = String(call.raw, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            if (!head.contains("filename=")) continue
            return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    companion object {
        private var shared: BackendServer? = null

        /** The first call starts the server for this JVM and points the app's two URL settings at it. */
        @Synchronized
        fun start(): BackendServer = shared ?: run {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val server = BackendServer(http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            http.start()
            System.setProperty("alldone.backend.url", server.baseUrl)
            System.setProperty("alldone.webhook.url", server.webhookUrl)
            shared = server
            server
        }

        /** The Firebase-auth stand-in's ID tokens read "uid:<uid>". */
        private fun uidOf(token: String?): String? = token?.takeIf { it.startsWith("uid:") }?.removePrefix("uid:")?.ifEmpty { null }

        private fun sha256(text: String) =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun parse(type: String, raw: ByteArray): Map<String, List<String>> {
            val form = mutableMapOf<String, MutableList<String>>()
            if (type.startsWith("multipart/")) return form
            val text = String(raw, Charsets.UTF_8)
            for (pair in text.split("&").filter { it.contains("=") }) {
                val name = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
                form.getOrPut(name) { mutableListOf() }.add(URLDecoder.decode(pair.substringAfter("="), "UTF-8"))
            }
            return form
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            println("backend ${server.baseUrl}")
            println("webhook ${server.webhookUrl}")
            Thread.currentThread().join()
        }
    }
}
