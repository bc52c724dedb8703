package com.example.crowdsolver.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can build or read it.
 */
private data class CategoryConfig(
    val backgroundColor: Color,
    val textColor: Color,
    val icon: ImageVector
)
