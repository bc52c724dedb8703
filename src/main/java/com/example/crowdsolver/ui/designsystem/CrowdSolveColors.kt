/*
 * Holds the app's fixed palette as Compose Color values, grouped by role: brand, neutral, surface,
 * light and dark text, accent, semantic, interactive states and trending-topic markers.
 */
package com.example.crowdsolver.ui.designsystem

import androidx.compose.ui.graphics.Color

object CrowdSolveColors {
    // Brand Colors - Primary
    val PrimaryBlue = Color(0xFF2563EB)
    val PrimaryTeal = Color(0xFF14b8a6)
    val PrimaryGradientStart = Color(0xFF3B82F6)
    val PrimaryGradientEnd = Color(0xFF06B6D4)

    // Neutral Colors
    val White = Color(0xFFFFFFFF)
    val NearBlack = Color(0xFF0A0A0A)
    val Black = Color(0xFF000000)

    // Surface Colors
    val SurfaceLight = Color(0xFFFFFFFF)
    val SurfaceDark = Color(0xFF0F0F0F)
    val SurfaceVariantLight = Color(0xFFF8F9FA)
    val SurfaceVariantDark = Color(0xFF1A1A1A)

    // Text Colors (Light)
    val TextPrimaryLight = Color(0xFF0A0A0A)
    /**
     * The light and dark themes use the same two colors for secondary and tertiary text, in
     * swapped order.
     */
    val TextSecondaryLight = Color(0xFF6B7280)
    val TextTertiaryLight = Color(0xFF9CA3AF)

    // Text Colors (Dark)
    val TextPrimaryDark = Color(0xFFF5F5F5)
    val TextSecondaryDark = Color(0xFF9CA3AF)
    val TextTertiaryDark = Color(0xFF6B7280)

    // Accent Colors
    val Gold = Color(0xFFF59E0B)
    val Purple = Color(0xFF8B5CF6)
    val Emerald = Color(0xFF10b981)

    // Semantic Colors
    val Success = Color(0xFF10b981)
    val Warning = Color(0xFFF59E0B)
    val Error = Color(0xFFef4444)
    val Info = Color(0xFF3B82F6)

    // Interactive States
    val InteractiveDefault = PrimaryBlue
    val InteractiveHover = Color(0xFF1D4ED8)
    val InteractivePressed = Color(0xFF1E40AF)
    val InteractiveDisabled = Color(0xFFD1D5DB)

    // Trending Topic
    val TrendingHot = Color(0xFFff6b6b)
    val TrendingActive = Color(0xFF3B82F6)
    val TrendingNew = Color(0xFF10b981)
}
