// Stand-in for a chat-completions endpoint (POST /v1/chat/completions), written for this app so
// that its AI helper (OpenAIService) can run against this machine. It is NOT a language model: it
// answers every request with a fixed-pattern reply composed from the messages it got (the problem's
// title, category and number of replies), refuses a request without a Bearer key (401) and keeps
// the requests it answered.
package com.example.crowdsolver.stubs.ai

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class ChatCompletionsStubServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val answered = CopyOnWriteArrayList<JsonObject>()
    private val nextId = AtomicLong(1)

    /** The request bodies answered so far, oldest first. */
    val requests: List<JsonObject> get() = answered.toList()

    val port: Int get() = server.address.port

    /** The chat-completions URL on this server (the value for crowdsolver.openai.endpoint). */
    fun endpoint() = "http://127.0.0.1:$port$PATH"

    fun start(): ChatCompletionsStubServer {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != PATH || exchange.requestMethod != "POST") {
            return answer(exchange, 404, error("Unknown request to ${exchange.requestMethod} ${exchange.requestURI.path}", "invalid_request_error"))
        }
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ").isBlank()) {
            return answer(exchange, 401, error("You didn't provide an API key.", "invalid_request_error"))
        }
        val request = try {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            null
        }
        val messages = request?.get("messages")?.takeIf { it.isJsonArray }?.asJsonArray
        if (messages == null || messages.isEmpty) {
            return answer(exchange, 400, error("'messages' must be a non-empty array.", "invalid_request_error"))
        }
        answered.add(request)
        val id = nextId.getAndIncrement()
        answer(exchange, 200, JsonObject().apply {
            addProperty("id", "chatcmpl-stub-$id")
            addProperty("object", "chat.completion")
            addProperty("created", System.currentTimeMillis() / 1000)
            addProperty("model", request.get("model")?.asString ?: "stub")
            add("choices", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("index", 0)
                    add("message", JsonObject().apply {
                        addProperty("role", "assistant")
                        addProperty("content", compose(messages))
                    })
                    addProperty("finish_reason", "stop")
                })
            })
        })
    }

    /** The reply: built from the last user message's Title/Category lines and its list of replies. */
    private fun compose(messages: JsonArray): String {
        val userText = messages.lastOrNull { it.isJsonObject && it.asJsonObject.get("role")?.asString == "user" }
            ?.asJsonObject?.get("content")?.asString.orEmpty()
        val lines = userText.lines()
        fun field(name: String) = lines.firstOrNull { it.startsWith("$name:") }?.substringAfter(':')?.trim()
        val title = field("Title") ?: userText.take(80).ifBlank { "your problem" }
        val category = field("Category")
        val replyCount = lines.count { it.startsWith("- ") }
        return buildString {
            append("About \"").append(title).append('"')
            if (!category.isNullOrBlank()) append(" (").append(category).append(')')
            append(": write down the outcome you want most, pick the smallest step toward it and try it this week. ")
            if (replyCount > 0) append("Combine it with the $replyCount ideas already shared here. ")
            append("[stand-in answer, no language model]")
        }
    }

    private fun error(message: String, type: String) = JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("message", message)
            addProperty("type", type)
        })
    }

    private fun answer(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val PATH = "/v1/chat/completions"
    }
}

/**
 * Runs the stand-in on 127.0.0.1 until stopped. Port: first argument, else the system property
 * crowdsolver.openai.stubPort, else 8090.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getProperty("crowdsolver.openai.stubPort")?.toInt() ?: 8090
    val server = ChatCompletionsStubServer(port).start()
    println("Chat-completions stand-in listening on ${server.endpoint()}")
    println("Point the app at it with -Dcrowdsolver.openai.endpoint=${server.endpoint()} -Dcrowdsolver.openai.apiKey=<any non-empty value>")
}
