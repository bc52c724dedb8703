/*
 * Chooses the onboarding button's text from the current guide position.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Button label in the button's RowScope, read from state on each recomposition.
 */
@Composable
internal fun RowScope.GestureOnboardingButtonLabel(
    state: GestureOnboardingState
) {
    // This check uses the same last-index test as nextGuide, so the label changes exactly when the
    // next press will finish onboarding; with four guides, indexes 0–2 show "Next" and index 3
    // shows "Let's Go!".
    Text(
        text = if (state.currentGuideIndex == getAllGestureGuides().size - 1) "Let's Go!" else "Next",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily
    )
}
