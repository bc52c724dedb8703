/*
 * Renders the card shown when a badge is unlocked: the public composable wraps the private one in
 * an elevated rounded Surface, and the private one stacks a pulsing gold star above the badge's
 * name and description. The caller's showContent flag drives both AnimatedVisibility blocks, so
 * changing it from false to true plays their entrance animations, while the star's pulse runs on
 * its own regardless of the flag.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * The badge dialog's card around the celebration content.
 */
@Composable
fun BadgeUnlockContent(badge: Badge, showContent: Boolean) {
    // Because padding sits in the Surface's modifier, it acts as an outer margin of lg around the
    // card rather than space inside it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CrowdSolveSpacing.lg),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 16.dp,
    ) {
        BadgeUnlockCelebrationContent(badge, showContent)
    }
}

@Composable
private fun BadgeUnlockCelebrationContent(
    badge: Badge,
    showContent: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CrowdSolveSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.md),
    ) {
        // The infinite transition starts as soon as this composable enters composition and keeps
        // running even while the star is hidden.
        val infiniteTransition = rememberInfiniteTransition(label = "pulse")
        // With Reverse mode the value climbs from 1 to 1.15 over 1000 ms and falls back over the
        // next 1000 ms, so one full pulse takes 2 s.
        val scale by infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.15f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1000, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "badge_scale",
        )

        AnimatedVisibility(
            visible = showContent,
            enter = fadeIn() + scaleIn(),
        ) {
            // Since scale comes after size, the star is drawn up to 15% larger (about 115 dp at
            // the peak) without changing its 100 dp layout slot, so the text below never shifts.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .scale(scale),
                tint = CrowdSolveColors.Gold,
            )
        }

        // The fade waits 200 ms and then lasts 300 ms, so the text is fully opaque about 500 ms
        // after the flag changes. The slide has no delay, so the text moves while still
        // transparent for its first 200 ms.
        AnimatedVisibility(
            visible = showContent,
            enter = fadeIn(animationSpec = tween(durationMillis = 300, delayMillis = 200)) +
                    slideInVertically(),
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.xs),
            ) {
                Text(
                    text = "Badge Unlocked!",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )

                Text(
                    text = badge.displayName,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = CrowdSolveColors.Gold,
                )

                // This top padding adds to the column's xs spacing, so the description sits
                // farther below the name than the name sits below the title.
                Text(
                    text = badge.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = CrowdSolveSpacing.sm),
                )
            }
        }

    }
}
