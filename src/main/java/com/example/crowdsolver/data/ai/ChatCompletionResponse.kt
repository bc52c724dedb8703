package com.example.crowdsolver.data.ai

/**
 * Response structure from OpenAI API
 * 
 * Example JSON response:
 * {
 *   "id": "chatcmpl-xyz",
 *   "choices": [{
 *     "index": 0,
 *     "message": {"role": "assistant", "content": "AI response"},
 *     "finish_reason": "stop"
 *   }]
 * }
 */
data class ChatCompletionResponse(
    val id: String,
    val choices: List<Choice>
)
