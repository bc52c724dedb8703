/*
 * Draws a user's reputation as a thin rounded bar whose fill springs toward the user's progress to
 * the next level, plus a small chip that labels a level. The bar colors its fill with a gradient
 * from the user's current level color to the next level's color.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.crowdsolver.data.model.User
import com.example.crowdsolver.data.model.UserLevel

@Composable
fun ReputationProgressBar(
    user: User,
    modifier: Modifier = Modifier
) {
    // The width fraction below reads this animated value rather than the raw progress. When
    // progress changes, the fill springs from its current width toward the new target.
    val animatedProgress by animateFloatAsState(
        targetValue = user.progressToNextLevel,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 200f
        ),
        label = "reputation_progress"
    )
    
    val levelColor = Color(user.displayLevel.color)
    // The bar fades from the current level's color towards the next level's color
    val nextLevelColor = when (user.displayLevel) {
        UserLevel.BRONZE -> Color(UserLevel.SILVER.color)
        UserLevel.SILVER -> Color(UserLevel.GOLD.color)
        UserLevel.GOLD -> Color(UserLevel.PLATINUM.color)
        UserLevel.PLATINUM -> Color(UserLevel.DIAMOND.color)
        UserLevel.DIAMOND -> Color(UserLevel.EXPERT.color)
        // At the top level both gradient ends share one color, so the fill is drawn as a single
        // solid color.
        UserLevel.EXPERT -> Color(UserLevel.EXPERT.color)
    }
    
    // The outer Box is the track: full width and 8dp tall. The clip rounds its corners and keeps
    // the inner fill within them.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // The fill takes the animated fraction of the track's width, so 0.25 gives a quarter-width
        // bar. The gradient stretches across the fill's own width, not the whole track.
        Box(
            modifier = Modifier
                .fillMaxWidth(animatedProgress)
                .height(8.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(levelColor, nextLevelColor)
                    ),
                    shape = RoundedCornerShape(4.dp)
                )
        )
    }
}

@Composable
fun LevelChip(
    level: UserLevel,
    modifier: Modifier = Modifier
) {
    // The background is the level color at 20% alpha, and the text uses the same color at full
    // strength.
    Box(
        modifier = modifier
            .background(
                color = Color(level.color).copy(alpha = 0.2f),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = level.displayName,
            color = Color(level.color),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
