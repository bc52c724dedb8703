/*
 * Pairs a display name with a vector icon as one immutable value for the post screen.
 */
package com.example.crowdsolver.ui.post

import androidx.compose.ui.graphics.vector.ImageVector

data class CategoryItem(val name: String, val icon: ImageVector)
