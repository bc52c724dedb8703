/*
 * Tracks the onboarding flow in Compose state, so readers recompose on changes. nextGuide steps
 * through getAllGestureGuides() and, on the last entry, completes onboarding, which marks it seen,
 * hides it and calls onComplete.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State management for gesture onboarding
 */
class GestureOnboardingState(
    initialHasSeenOnboarding: Boolean,
    private val onComplete: () -> Unit
) {
    var hasSeenOnboarding by mutableStateOf(initialHasSeenOnboarding)
        private set

    var showOnboarding by mutableStateOf(!initialHasSeenOnboarding)
        private set

    /**
     * Completing or skipping leaves this index unchanged, so only resetOnboarding sets it back to
     * 0.
     */
    var currentGuideIndex by mutableIntStateOf(0)
        private set

    fun nextGuide() {
        if (currentGuideIndex < getAllGestureGuides().size - 1) {
            currentGuideIndex++
        } else {
            completeOnboarding()
        }
    }

    /**
     * Skipping ends the flow the same way as finishing it, including calling onComplete.
     */
    fun skipOnboarding() {
        completeOnboarding()
    }

    private fun completeOnboarding() {
        hasSeenOnboarding = true
        showOnboarding = false
        onComplete()
    }

    fun resetOnboarding() {
        hasSeenOnboarding = false
        showOnboarding = true
        currentGuideIndex = 0
    }
}
