package com.example.crowdsolver.data.ai

import com.google.gson.annotations.SerializedName

/**
 * OpenAI API chat completion request structure
 * 
 * @property model AI model to use
 * @property messages List of conversation messages
 * @property maxTokens Maximum length of response (using @SerializedName to match OpenAI's format)
 * @property temperature Controls randomness
 */
data class ChatCompletionRequest(
    val model: String,
    val messages: List<Message>,
    @SerializedName("max_tokens") val maxTokens: Int,
    val temperature: Double
)
