/*
 * Draws the level-up celebration card: the public composable builds a private card object from its
 * arguments and calls it at once, and the card lays out an elevated rounded surface holding a
 * centered column. The column picks an accent color from the level and starts an endless pulse
 * that scales between 1 and 1.1. It then reveals the icon and title only when showContent is true,
 * with the title's fade starting 200 ms after the icon's.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * The level-up dialog's card; the icon and title animate in once showContent turns true.
 */
@Composable
fun LevelUpCelebrationContent(newLevel: UserLevel, showContent: Boolean) {
    // A new card is built on every recomposition and invoked immediately, so it keeps nothing
    // between calls; remembered state lives in the composition.
    LevelUpCelebrationCard(newLevel, showContent).invoke()
}

/**
 * Implementing the composable function type lets the card be called like a lambda, with both
 * fields fixed for the life of one instance.
 */
private class LevelUpCelebrationCard(
    private val newLevel: UserLevel,
    private val showContent: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(CrowdSolveSpacing.lg),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 16.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(CrowdSolveSpacing.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.md),
            ) {
                // Level icon with animation
                val levelColor = when (newLevel) {
                    // The when has no else branch, so each UserLevel value needs its own color
                    // here or the code will not compile.
                    UserLevel.BRONZE -> Color(0xFFCD7F32)
                    UserLevel.SILVER -> Color(0xFFC0C0C0)
                    UserLevel.GOLD -> Color(0xFFFFD700)
                    UserLevel.PLATINUM -> Color(0xFFE5E4E2)
                    UserLevel.DIAMOND -> Color(0xFFB9F2FF)
                    UserLevel.EXPERT -> CrowdSolveColors.Purple
                }
                val pulseTransition = rememberInfiniteTransition(label = "pulse")
                // With a 1000 ms tween and RepeatMode.Reverse, scale rises from 1 to 1.1 in one
                // second and falls back in the next, a two-second cycle that runs even while the
                // icon is hidden.
                val scale = pulseTransition.animateFloat(
                    initialValue = 1f,
                    targetValue = 1.1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1000, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                    label = "icon_scale",
                )
                AnimatedVisibility(
                    visible = showContent,
                    enter = fadeIn() + scaleIn(),
                ) {
                    // The lambda defers reading scale.value to the icon, so this column never
                    // reads the animated state itself.
                    LevelUpCelebrationIcon(
                        color = levelColor,
                        scaleValue = { scale.value },
                    )
                }

                AnimatedVisibility(
                    visible = showContent,
                    enter = fadeIn(animationSpec = tween(300, delayMillis = 200)) + slideInVertically(),
                ) {
                    LevelUpCelebrationTitle(
                        newLevel = newLevel,
                        color = levelColor,
                    )
                }
            }
        }
    }
}
