/*
 * Builds a light and a dark Material3 colour scheme from CrowdSolveColors and wraps content in
 * MaterialTheme with the Inter typography. The scheme follows the system dark setting unless the
 * caller passes darkTheme.
 */
package com.example.crowdsolver.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors

/**
 * Roles not set here, such as onTertiary, keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = CrowdSolveColors.PrimaryBlue,
    onPrimary = CrowdSolveColors.White,
    secondary = CrowdSolveColors.PrimaryTeal,
    onSecondary = CrowdSolveColors.White,
    tertiary = CrowdSolveColors.Purple,
    background = CrowdSolveColors.SurfaceLight,
    onBackground = CrowdSolveColors.TextPrimaryLight,
    surface = CrowdSolveColors.SurfaceLight,
    onSurface = CrowdSolveColors.TextPrimaryLight,
    surfaceVariant = CrowdSolveColors.SurfaceVariantLight,
    onSurfaceVariant = CrowdSolveColors.TextSecondaryLight,
    outlineVariant = CrowdSolveColors.InteractiveDisabled,
    error = CrowdSolveColors.Error,
    onError = CrowdSolveColors.White
)

/**
 * This differs from the light scheme in three ways: primary is PrimaryGradientStart, onSecondary
 * is Black, and outlineVariant is left at darkColorScheme's default.
 */
private val DarkColors = darkColorScheme(
    primary = CrowdSolveColors.PrimaryGradientStart,
    onPrimary = CrowdSolveColors.White,
    secondary = CrowdSolveColors.PrimaryTeal,
    onSecondary = CrowdSolveColors.Black,
    tertiary = CrowdSolveColors.Purple,
    background = CrowdSolveColors.SurfaceDark,
    onBackground = CrowdSolveColors.TextPrimaryDark,
    surface = CrowdSolveColors.SurfaceDark,
    onSurface = CrowdSolveColors.TextPrimaryDark,
    surfaceVariant = CrowdSolveColors.SurfaceVariantDark,
    onSurfaceVariant = CrowdSolveColors.TextSecondaryDark,
    error = CrowdSolveColors.Error,
    onError = CrowdSolveColors.White
)

/**
 * The app's Material3 theme: CrowdSolveColors and Inter type (the splash uses the res colours).
 */
@Composable
fun CrowdSolverTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are top-level vals, so toggling darkTheme switches between two fixed objects
    // instead of building a scheme on each recomposition.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = CrowdSolverTypography,
        content = content
    )
}
