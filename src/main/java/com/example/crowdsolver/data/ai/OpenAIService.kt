/*
 * Sends a posted problem to a chat-completions endpoint and turns the model's first choice into a
 * reply from the AI helper. generateResponse builds a two-message request: the fixed system
 * instructions, then a user prompt that buildPrompt assembles from the problem and the replies so
 * far. It serializes the request with Gson and POSTs it on the IO dispatcher. Every outcome is
 * mapped to a Result: a non-200 code becomes a failure worded by errorMessage, a blank answer
 * becomes a failure, and any thrown exception is wrapped. The connection is disconnected in a
 * finally block on every path.
 */
package com.example.crowdsolver.data.ai

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Writes an AI helper's reply to a problem through OpenAI's chat completions API
 */
class OpenAIService {
    /**
     * One Gson instance both writes the request body and parses the response body.
     */
    private val gson = Gson()

    companion object {
        private const val OPENAI_API_URL = "https://api.openai.com/v1/chat/completions"
        // System property that points the service at another chat-completions endpoint
        const val ENDPOINT_PROPERTY = "crowdsolver.openai.endpoint"
        private const val MODEL = "gpt-4o-mini"
        // Caps the reply's length in tokens on every request; the system prompt separately asks
        // for fewer than 150 words.
        private const val MAX_TOKENS = 300
        private const val TEMPERATURE = 0.8
        // The name the helper's replies are posted under
        const val HELPER_NAME = "CrowdSolver AI"

        // Sent as the first message of every request. It asks for something the existing replies
        // have not said, which is why buildPrompt lists those replies.
        private const val SYSTEM_PROMPT =
            "You are a kind, practical member of CrowdSolver, a community where people post " +
            "problems and others help them. Reply to the problem in a warm, conversational tone " +
            "with concrete advice the person can act on. Add something the existing replies have " +
            "not said. Keep it under 150 words and do not use headings or lists."
    }

    /**
     * Posts the problem (title, description, category and the replies so far) with the key as a
     * Bearer token. The first choice's text becomes the helper's reply; an HTTP error, an empty
     * answer or a network failure is a failure with a readable message.
     */
    suspend fun generateResponse(
        apiKey: String,
        problemTitle: String,
        problemDescription: String,
        problemCategory: String,
        existingReplies: List<String>
    ): Result<AIResponse> = withContext(Dispatchers.IO) {
        // Exceptions from opening the connection, writing, reading or parsing all land in the
        // catch below and become one failure type.
        try {
            val request = ChatCompletionRequest(
                model = MODEL,
                messages = listOf(
                    Message(role = "system", content = SYSTEM_PROMPT),
                    Message(
                        role = "user",
                        content = buildPrompt(problemTitle, problemDescription, problemCategory, existingReplies)
                    )
                ),
                maxTokens = MAX_TOKENS,
                temperature = TEMPERATURE
            )

            // The property is read on each call, so a change takes effect on the next request.
            // When the property is unset, the public URL is used.
            val endpoint = System.getProperty(ENDPOINT_PROPERTY) ?: OPENAI_API_URL
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                // A connect that takes over 15 s or a read that takes over 60 s throws, and the
                // catch reports it as "Could not reach the AI helper".
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.doOutput = true

                // Closing the writer finishes the request body, and it must come before
                // responseCode is read, which is what sends the request and waits for the answer.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(gson.toJson(request))
                }

                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // errorStream can be null; errorMessage then returns null and no suffix is
                    // added. For example, a 401 with body {"error":{"message":"Invalid key"}}
                    // yields "The AI helper is unavailable (HTTP 401: Invalid key)".
                    val errorBody = connection.errorStream?.bufferedReader()?.readText()
                    Log.e("CrowdSolver", "AI request failed. Code: $responseCode, Error: $errorBody")
                    return@withContext Result.failure(
                        Exception("The AI helper is unavailable (HTTP $responseCode${errorMessage(errorBody)?.let { ": $it" } ?: ""})")
                    )
                }

                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
                // fromJson returns null for an empty body, so the null-safe chain on the next line
                // is needed.
                val response = gson.fromJson(body, ChatCompletionResponse::class.java)
                // Trimming makes a whitespace-only answer count as empty. A response with no
                // choices also yields null here.
                val content = response?.choices?.firstOrNull()?.message?.content?.trim()
                if (content.isNullOrEmpty()) {
                    return@withContext Result.failure(Exception("The AI helper returned an empty answer"))
                }
                // Every successful reply carries HELPER_NAME as its author and is flagged as
                // AI-generated.
                Result.success(AIResponse(content = content, authorName = HELPER_NAME, isAIGenerated = true))
            } finally {
                // Runs on both early returns and on exceptions, so the connection is always
                // released.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Logs the full throwable. The user-facing message keeps only e.message, with e as its
            // cause.
            Log.e("CrowdSolver", "Error generating AI response: ${e.message}", e)
            Result.failure(Exception("Could not reach the AI helper: ${e.message}", e))
        }
    }

    /**
     * Example: category "Home", title "Leaky tap", description "Drips at night", no replies gives
     * "Category: Home\nTitle: Leaky tap\nProblem: Drips at night\n\nNo one has replied yet."
     */
    private fun buildPrompt(
        title: String,
        description: String,
        category: String,
        existingReplies: List<String>
    ): String = buildString {
        append("Category: ").append(category).append('\n')
        append("Title: ").append(title).append('\n')
        append("Problem: ").append(description).append('\n')
        if (existingReplies.isEmpty()) {
            append("\nNo one has replied yet.")
        } else {
            append("\nReplies so far:\n")
            // Each reply goes on its own line prefixed with "- ", in the order given.
            existingReplies.forEach { append("- ").append(it).append('\n') }
        }
    }

    // The "error.message" of an OpenAI-style error body, else the body itself, if any
    private fun errorMessage(errorBody: String?): String? {
        // A null or blank body gives null, so the HTTP message ends right after the code.
        if (errorBody.isNullOrBlank()) return null
        // If the body is not JSON, or has no error.message string, the thrown exception falls
        // through to the first 200 characters of the raw body.
        return try {
            JsonParser.parseString(errorBody).asJsonObject.getAsJsonObject("error").get("message").asString
        } catch (e: Exception) {
            errorBody.take(200)
        }
    }
}
