// Stand-in for the FCM HTTP v1 send endpoint (POST /v1/projects/{project}/messages:send), written
// for this app so that its push sending (FcmV1NotificationSender) can run against this machine. It
// checks the Bearer token's presence and the message's shape, keeps the messages it accepted and
// answers as FCM does; it delivers nothing to any device.
package com.example.crowdsolver.stubs.fcm

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class FcmV1StubServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val accepted = CopyOnWriteArrayList<JsonObject>()
    private val nextId = AtomicLong(1)

    /** The `message` objects accepted so far, oldest first. */
    val messages: List<JsonObject> get() = accepted.toList()

    val port: Int get() = server.address.port

    /** The send URL of [project] on this server (the value for crowdsolver.fcm.endpoint). */
    fun endpoint(project: String = "crowdsolver-local") = "http://127.0.0.1:$port/v1/projects/$project/messages:send"

    fun start(): FcmV1StubServer {
        server.createContext("/v1/projects/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val project = SEND_PATH.matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
        if (project == null || exchange.requestMethod != "POST") {
            return answer(exchange, 404, error(404, "NOT_FOUND", "Unknown method or path"))
        }
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return answer(exchange, 401, error(401, "UNAUTHENTICATED", "Request is missing required authentication credential."))
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val message = try {
            JsonParser.parseString(body).asJsonObject.getAsJsonObject("message")
        } catch (e: Exception) {
            null
        } ?: return answer(exchange, 400, error(400, "INVALID_ARGUMENT", "Invalid JSON payload: no message object."))

        shapeError(message)?.let { return answer(exchange, 400, error(400, "INVALID_ARGUMENT", it)) }
        if (!TOKEN_FORMAT.matches(message.get("token").asString)) {
            return answer(exchange, 400, error(400, "INVALID_ARGUMENT", "The registration token is not a valid FCM registration token"))
        }
        accepted.add(message)
        answer(exchange, 200, JsonObject().apply { addProperty("name", "projects/$project/messages/${nextId.getAndIncrement()}") })
    }

    /** What FCM would reject in the fields this app sends, or null. */
    private fun shapeError(message: JsonObject): String? {
        val token = message.get("token")
        if (token == null || !token.isJsonPrimitive || !token.asJsonPrimitive.isString) return "message.token must be a string."
        message.get("notification")?.let { n ->
            if (!n.isJsonObject || n.asJsonObject.entrySet().any { !it.value.isJsonPrimitive || !it.value.asJsonPrimitive.isString }) {
                return "message.notification must hold string title and body."
            }
        }
        message.get("data")?.let { d ->
            if (!d.isJsonObject || d.asJsonObject.entrySet().any { !it.value.isJsonPrimitive || !it.value.asJsonPrimitive.isString }) {
                return "message.data values must be strings."
            }
        }
        message.get("android")?.let { a ->
            if (!a.isJsonObject) return "message.android must be an object."
            val priority = a.asJsonObject.get("priority")?.asString?.lowercase()
            if (priority != null && priority != "high" && priority != "normal") return "Invalid value at 'message.android.priority'."
        }
        return null
    }

    private fun error(code: Int, status: String, message: String) = JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            addProperty("status", status)
        })
    }

    private fun answer(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        private val SEND_PATH = Regex("/v1/projects/([^/]+)/messages:send")
        // Registration tokens are long runs of letters, digits, '-', '_' and ':'.
        private val TOKEN_FORMAT = Regex("[A-Za-z0-9_:-]{32,}")
    }
}

/**
 * Runs the stand-in on 127.0.0.1 until stopped. Port: first argument, else the system property
 * crowdsolver.fcm.stubPort, else 8089.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("crowdsolver.fcm.stubPort")?.toInt() ?: 8089
    val server = FcmV1StubServer(port).start()
    println("FCM v1 stand-in listening on ${server.endpoint()}")
    println("Point the app at it with -Dcrowdsolver.fcm.endpoint=${server.endpoint()} -Dcrowdsolver.fcm.accessToken=<any non-empty value>")
}
