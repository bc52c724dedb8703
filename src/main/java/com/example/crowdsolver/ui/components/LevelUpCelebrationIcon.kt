/*
 * The trophy icon and the title of the level-up card. The icon takes its scale as a function
 * rather than a number and reads it only inside graphicsLayer. That way each pulse frame changes
 * just the layer's transform, without recomposing or laying out the icon again.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * The level's trophy in a tinted circle. The scale is read in the layer block, so the pulse
 * redraws only this icon.
 */
@Composable
fun LevelUpCelebrationIcon(color: Color, scaleValue: () -> Float) {
    // graphicsLayer comes before background, so the tinted circle scales along with the trophy.
    // Layout still reserves 120 dp, so at scale 1.1 the circle draws at 132 dp without moving its
    // neighbours.
    Box(
        modifier = Modifier
            .size(120.dp)
            .graphicsLayer {
                // Both axes read the same function within one layer update, so the scale stays
                // uniform.
                scaleX = scaleValue()
                scaleY = scaleValue()
            }
            .background(color.copy(alpha = 0.2f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.EmojiEvents,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = color
        )
    }
}

/**
 * "Level Up!" and the name of the level reached, in the level's colour.
 */
@Composable
fun LevelUpCelebrationTitle(newLevel: UserLevel, color: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.xs)
    ) {
        Text(
            text = "Level Up!",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The level's displayName goes into a fixed sentence, for example "Gold level reached" if
        // displayName is "Gold", drawn in the level colour.
        Text(
            text = "${newLevel.displayName} level reached",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = color,
            textAlign = TextAlign.Center
        )
    }
}
