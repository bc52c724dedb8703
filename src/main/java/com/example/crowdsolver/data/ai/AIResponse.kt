package com.example.crowdsolver.data.ai

/**
 * Simple data class for AI responses used in problem solutions
 */
data class AIResponse(
    val content: String,
    val authorName: String,
    val isAIGenerated: Boolean
)
