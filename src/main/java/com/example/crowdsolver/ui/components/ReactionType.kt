/*
 * Defines four fixed reactions, each carrying the emoji, label, description and color used to
 * present it; declaration order sets each constant's ordinal and the order that values() returns.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Reaction types, each with its emoji, label, description and color.
 */
enum class ReactionType(
    val emoji: String,
    val label: String,
    val description: String,
    val color: Color
) {
    /**
     * Colors are 0xAARRGGBB literals with alpha FF, so every reaction color is fully opaque.
     */
    AGREE(
        emoji = "👍",
        label = "Agree",
        description = "I agree with this",
        color = Color(0xFF10B981)
    ),
    HELPFUL(
        emoji = "💡",
        label = "Helpful",
        description = "This is helpful or useful",
        color = Color(0xFFFFC107)
    ),
    SUPPORT(
        emoji = "😊",
        label = "Support",
        description = "I support this",
        color = Color(0xFF3B82F6)
    ),
    DISAGREE(
        emoji = "❌",
        label = "Disagree",
        description = "I disagree with this",
        color = Color(0xFFEF4444)
    )
}
