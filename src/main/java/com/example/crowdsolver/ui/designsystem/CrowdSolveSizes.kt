/*
 * Fixed dp sizes for tap targets, buttons, avatars and cards. tapTargetMin, iconButtonSize and
 * avatarMedium all equal 48.dp.
 */
package com.example.crowdsolver.ui.designsystem

import androidx.compose.ui.unit.dp

object CrowdSolveSizes {
    val tapTargetMin = 48.dp
    val buttonHeight = 56.dp
    val iconButtonSize = 48.dp
    val avatarSmall = 32.dp
    val avatarMedium = 48.dp
    val avatarLarge = 64.dp
    val cardPadding = 16.dp
    val cardSpacing = 12.dp
}
