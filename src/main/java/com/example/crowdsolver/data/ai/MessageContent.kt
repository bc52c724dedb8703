package com.example.crowdsolver.data.ai

/**
 * Response message content
 */
data class MessageContent(
    val role: String,
    val content: String
)
