package com.example.crowdsolver.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Button label as a RowScope composable lambda, read from state on each recomposition.
 */
private class GestureOnboardingButtonLabel(
    private val state: GestureOnboardingState
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // The last index is size - 1, so "Let's Go!" shows exactly when nextGuide would complete
        // onboarding.
        Text(
            text = if (state.currentGuideIndex == getAllGestureGuides().size - 1) "Let's Go!" else "Next",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily
        )
    }
}
