package com.example.crowdsolver.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Any tap advances the onboarding; on the last guide this completes it instead of moving the
 * index.
 */
internal suspend fun PointerInputScope.detectGuideTaps(
    state: GestureOnboardingState
) {
    detectTapGestures(
        onTap = {
            // Tap anywhere in the layout to go to the next guide
            state.nextGuide()
        }
    )
}
