/*
 * Each tone pairs a label, an emoji and a Compose color built from an ARGB hex value.
 */
package com.example.crowdsolver.data.model

import androidx.compose.ui.graphics.Color as ComposeColor

/**
 * Conversation tone classification for ongoing conversations feature.
 */
enum class ConversationTone(val label: String, val emoji: String, val color: ComposeColor) {
    SUPPORTIVE("Supportive", "💚", ComposeColor(0xFF10B981)),
    HEATED("Heated", "🔥", ComposeColor(0xFFEF4444)),
    /**
     * OngoingConversation uses CALM as its default tone.
     */
    CALM("Calm", "💙", ComposeColor(0xFF3B82F6)),
    THOUGHTFUL("Thoughtful", "💭", ComposeColor(0xFF8B5CF6))
}
