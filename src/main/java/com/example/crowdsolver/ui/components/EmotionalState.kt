package com.example.crowdsolver.ui.components

import androidx.compose.ui.graphics.Color

// Emotional state shown with an emoji, a label and a color
enum class EmotionalState(val emoji: String, val label: String, val color: Color) {
    /**
     * Each emoji is written as a UTF-16 surrogate pair, so its string length is 2, not 1.
     */
    CONFUSED("\uD83D\uDE15", "Confused", Color(0xFFF59E0B)),
    STUCK("\uD83D\uDEAB", "Stuck", Color(0xFFEF4444)),
    FRUSTRATED("\uD83D\uDE24", "Frustrated", Color(0xFFDC2626)),
    HOPEFUL("\uD83C\uDF1F", "Hopeful", Color(0xFF10B981)),
    ANXIOUS("\uD83D\uDE30", "Anxious", Color(0xFF8B5CF6)),
    DETERMINED("\uD83D\uDCAA", "Determined", Color(0xFF3B82F6))
}
