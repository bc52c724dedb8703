/*
 * Declares Inter from four bundled font resources. It then derives a Material3 Typography from the
 * library's defaults in which only the font family of each of the fifteen text styles changes.
 * Sizes, weights, line heights and letter spacing stay as Material3 defines them.
 */
package com.example.crowdsolver.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.crowdsolver.R

/**
 * Inter, the app's typeface, in the four weights res/font holds.
 */
val interFontFamily: FontFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * A default Typography is built once, only as the source to copy from. copy(fontFamily = ...)
 * keeps every other property of each style, so a newly added style must be copied the same way or
 * it stays in the default font.
 */
private val defaultTypography = Typography()

/**
 * Material3's type scale with every style set in Inter.
 */
val CrowdSolverTypography = Typography(
    displayLarge = defaultTypography.displayLarge.copy(fontFamily = interFontFamily),
    displayMedium = defaultTypography.displayMedium.copy(fontFamily = interFontFamily),
    displaySmall = defaultTypography.displaySmall.copy(fontFamily = interFontFamily),
    headlineLarge = defaultTypography.headlineLarge.copy(fontFamily = interFontFamily),
    headlineMedium = defaultTypography.headlineMedium.copy(fontFamily = interFontFamily),
    headlineSmall = defaultTypography.headlineSmall.copy(fontFamily = interFontFamily),
    titleLarge = defaultTypography.titleLarge.copy(fontFamily = interFontFamily),
    titleMedium = defaultTypography.titleMedium.copy(fontFamily = interFontFamily),
    titleSmall = defaultTypography.titleSmall.copy(fontFamily = interFontFamily),
    bodyLarge = defaultTypography.bodyLarge.copy(fontFamily = interFontFamily),
    bodyMedium = defaultTypography.bodyMedium.copy(fontFamily = interFontFamily),
    bodySmall = defaultTypography.bodySmall.copy(fontFamily = interFontFamily),
    labelLarge = defaultTypography.labelLarge.copy(fontFamily = interFontFamily),
    labelMedium = defaultTypography.labelMedium.copy(fontFamily = interFontFamily),
    labelSmall = defaultTypography.labelSmall.copy(fontFamily = interFontFamily)
)
