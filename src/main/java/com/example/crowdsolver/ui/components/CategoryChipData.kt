/*
 * Holds a chip's name, icon and color; count is null unless given.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class CategoryChipData(
    val name: String,
    val icon: ImageVector,
    val color: Color,
    val count: Int? = null
)
