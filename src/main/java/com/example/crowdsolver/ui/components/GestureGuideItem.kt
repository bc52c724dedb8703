/*
 * Holds one onboarding guide entry: its icons, text and the kind of gesture it demonstrates.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class GestureGuideItem(
    val icon: ImageVector,                    // static icon
    val animationIcon: ImageVector? = null,   // optional animated icon reference
    val title: String,
    val description: String,
    val gestureType: GestureType
)
