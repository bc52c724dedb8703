/*
 * Shows two timed celebration dialogs, one for a new UserLevel and one for an unlocked Badge,
 * built the same way. In each, two coroutines start on first composition: one sets showContent
 * after 300 ms, and the other clears isVisible and calls onDismiss at 3000 ms. isVisible drives
 * AnimatedVisibility around a Dialog, and showContent is passed down to the content composable.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.UserLevel
import kotlinx.coroutines.delay

/**
 * onDismiss can be reached from the 3000 ms timer, a back press or a tap outside the dialog.
 */
@Composable
fun LevelUpCelebration(
    newLevel: UserLevel,
    onDismiss: () -> Unit
) {
    var isVisible by remember { mutableStateOf(true) }
    var showContent by remember { mutableStateOf(false) }

    // Staggered animation
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition and is not restarted when
        // newLevel changes; leaving composition cancels it.
        delay(300)
        showContent = true
    }

    // Auto-dismiss after 3 seconds
    LaunchedEffect(Unit) {
        // Runs alongside the 300 ms effect, so showContent is true from 300 ms to 3000 ms, about
        // 2.7 s.
        delay(3000)
        isVisible = false
        // onDismiss follows isVisible = false with no wait, so the 300 ms exit fade plays only if
        // the caller keeps this composable composed.
        onDismiss()
    }

    // A spring damping ratio of 0.6, below 1, lets the 0.8 to 1 scale-in overshoot slightly.
    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(
            animationSpec = tween(300),
            initialAlpha = 0f
        ) + scaleIn(
            animationSpec = spring(
                dampingRatio = 0.6f,
                stiffness = 400f
            ),
            initialScale = 0.8f
        ),
        exit = fadeOut(
            animationSpec = tween(300)
        ) + scaleOut(
            targetScale = 0f
        )
    ) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            LevelUpCelebrationContent(
                newLevel = newLevel,
                showContent = showContent
            )
        }
    }
}

/**
 * The timings and animation specs here are copies of those in LevelUpCelebration, so a change to
 * one does not reach the other.
 */
@Composable
fun BadgeUnlockCelebration(
    badge: Badge,
    onDismiss: () -> Unit
) {
    var isVisible by remember { mutableStateOf(true) }
    var showContent by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        delay(300)
        showContent = true
    }

    LaunchedEffect(Unit) {
        delay(3000)
        isVisible = false
        onDismiss()
    }

    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(
            animationSpec = tween(300),
            initialAlpha = 0f
        ) + scaleIn(
            animationSpec = spring(
                dampingRatio = 0.6f,
                stiffness = 400f
            ),
            initialScale = 0.8f
        ),
        exit = fadeOut(
            animationSpec = tween(300)
        ) + scaleOut(
            targetScale = 0f
        )
    ) {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            BadgeUnlockContent(
                badge = badge,
                showContent = showContent
            )
        }
    }
}
