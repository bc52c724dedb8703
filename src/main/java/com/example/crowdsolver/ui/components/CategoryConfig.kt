package com.example.crowdsolver.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Configuration data class for category-specific styling.
 * Each category has a background color, text color, and icon.
 */
internal data class CategoryConfig(
    val backgroundColor: Color,      // Base color for the background
    val textColor: Color,            // Color for category text
    val icon: ImageVector
)
