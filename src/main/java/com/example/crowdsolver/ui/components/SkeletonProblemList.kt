/*
 * Renders itemCount placeholder cards whose grey bars pulse together between faint and solid. One
 * infinite transition drives a single alpha, which goes into one shade colour shared by every bar,
 * so all cards fade in step. Each card holds a circle beside a short line, then three bars.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Grey placeholder cards, pulsing, shown while the first page of the feed loads.
 */
@Composable
fun SkeletonProblemList(
    modifier: Modifier = Modifier,
    itemCount: Int
) {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Runs from 0.4 to 1 over 800 ms and, with Reverse, back down over another 800 ms, so one full
    // pulse takes 1.6 s.
    val alpha by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "skeletonAlpha"
    )
    // The colour is rebuilt on each animation frame from the current alpha; the white card behind
    // stays opaque, so only the bars pulse.
    val shade = Color(0xFFE5E7EB).copy(alpha = alpha)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // repeat runs no times for zero or a negative count, leaving an empty padded column.
        repeat(itemCount) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box(Modifier.size(32.dp).background(shade, CircleShape))
                    Box(Modifier.width(120.dp).height(12.dp).background(shade, RoundedCornerShape(6.dp)))
                }
                // Fractions are of the card's inner width after its 12 dp padding, so the bars end
                // at 80%, 100% and 60% and read like ragged text.
                Box(Modifier.fillMaxWidth(0.8f).height(16.dp).background(shade, RoundedCornerShape(6.dp)))
                Box(Modifier.fillMaxWidth().height(12.dp).background(shade, RoundedCornerShape(6.dp)))
                Box(Modifier.fillMaxWidth(0.6f).height(12.dp).background(shade, RoundedCornerShape(6.dp)))
            }
        }
    }
}
