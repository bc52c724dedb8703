package com.example.crowdsolver.data.ai

import com.google.gson.annotations.SerializedName

/**
 * Individual choice in OpenAI response
 * 
 * @property finishReason Why the response ended ("stop", "length", etc.) - can be null
 */
data class Choice(
    val index: Int,
    val message: MessageContent,
    @SerializedName("finish_reason") val finishReason: String?
)
