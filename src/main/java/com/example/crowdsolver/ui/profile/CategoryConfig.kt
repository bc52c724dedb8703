package com.example.crowdsolver.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Configuration for category colors and icons
 */
internal data class CategoryConfig(
    val backgroundColor: Color,
    val textColor: Color,
    val icon: ImageVector
)
