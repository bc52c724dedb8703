package com.example.crowdsolver.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the cards of this package (NewDesignProblemCard, CategoryLabel) can build and read it.
 */
internal data class CategoryConfig(
    val backgroundColor: Color,
    val textColor: Color,
    val icon: ImageVector
)
