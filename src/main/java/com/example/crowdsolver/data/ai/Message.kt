package com.example.crowdsolver.data.ai

/**
 * Represents a message in the OpenAI conversation
 * 
 * @property role Can be "system", "user", or "assistant"
 * @property content The actual message text
 */
data class Message(
    val role: String,
    val content: String
)
