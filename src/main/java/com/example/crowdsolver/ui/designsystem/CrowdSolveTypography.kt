/*
 * Font sizes in sp for headlines, body text and small text, largest headline first. These are
 * sizes only, not full text styles.
 */
package com.example.crowdsolver.ui.designsystem

import androidx.compose.ui.unit.sp

object CrowdSolveTypography {
    // Headline typography
    val headline1 = 32.sp
    val headline2 = 28.sp
    val headline3 = 24.sp

    // Body typography
    val body1 = 16.sp
    val body2 = 14.sp

    // Small typography
    val caption = 12.sp
    val micro = 10.sp
}
