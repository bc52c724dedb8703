/*
 * Draws a sideways-scrolling row of reaction chips, one for each ReactionType value. ReactionBar
 * turns each enum value into a lowercase key. It uses that key to read the count from reactions
 * and the selected state from userReactions, then hands both to ReactionButton. A click travels
 * back up as that same key through onReactionClick. ReactionButton keeps only visual state: one
 * interaction source supplies hover and press flags, which drive haptics, the emoji scale, the
 * background tint and a delayed tooltip.
 */
package com.example.crowdsolver.ui.components

import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun ReactionBar(
    reactions: Map<String, List<String>>,
    userReactions: List<String>,
    onReactionClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    showHint: Boolean = false
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The hint shows only when showHint is set and nobody has reacted at all. For example,
        // {"like": []} sums to 0 and shows the hint, while {"like": ["u1"]} sums to 1 and hides
        // it.
        if (showHint && userReactions.isEmpty() && reactions.values.sumOf { it.size } == 0) {
            ContextualHelpText(
                text = "Tap a reaction to express how you feel about this problem",
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chips appear in enum declaration order. Each key is the enum name in lowercase, so
            // the caller's reactions map and userReactions list must use those lowercase keys, or
            // the chips show no count and no selection.
            ReactionType.values().forEach { reactionType ->
                val reactionKey = reactionType.name.lowercase()
                val isSelected = userReactions.contains(reactionKey)
                // An absent key gives 0, and ReactionButton then leaves out the number.
                val count = reactions[reactionKey]?.size ?: 0
                
                ReactionButton(
                    reactionType = reactionType,
                    isSelected = isSelected,
                    count = count,
                    onClick = {
                        val key = reactionType.name.lowercase()
                        Log.d("CrowdSolver", "Reaction clicked in UI: $key")
                        onReactionClick(key)
                    },
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }
        }
    }
}

@Composable
private fun ReactionButton(
    reactionType: ReactionType,
    isSelected: Boolean,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    // It is remembered so the same source survives recomposition. Passing it to clickable below is
    // what makes isHovered and isPressed track this chip.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    var showTooltip by remember { mutableStateOf(false) }
    
    // The effect restarts each time isPressed changes. The check makes the haptic fire only when
    // the chip becomes pressed, not when it is released.
    LaunchedEffect(isPressed) {
        if (isPressed) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    
    // Selection wins over hover, so a selected chip stays at 1.1 even while hovered. A damping
    // ratio below 1 lets the spring overshoot slightly before it settles.
    val emojiScale by animateFloatAsState(
        targetValue = when {
            isSelected -> 1.1f
            isHovered -> 1.05f
            else -> 1.0f
        },
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 500f),
        label = "reactionScale"
    )
    // Selected and hovered chips are tinted with the reaction's own colour, at alpha 0.15 and
    // 0.08. Other chips use a fixed grey. Changes fade over 200 ms.
    val backgroundColor by animateColorAsState(
        targetValue = when {
            isSelected -> reactionType.color.copy(alpha = 0.15f)
            isHovered -> reactionType.color.copy(alpha = 0.08f)
            else -> Color(0xFFF3F4F6)
        },
        animationSpec = tween(200),
        label = "reactionBg"
    )
    
    Box(modifier = modifier) {
        // indication is null, so no ripple appears. Press feedback comes only from the haptic and
        // the colour and scale changes. A click also hides any open tooltip.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(backgroundColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        onClick()
                        showTooltip = false
                    }
                )
                .padding(horizontal = 7.dp, vertical = 5.dp)
                .heightIn(min = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = reactionType.emoji,
                modifier = Modifier.scale(emojiScale),
                fontSize = 13.sp
            )
            Text(
                text = reactionType.label,
                color = if (isSelected) reactionType.color else Color(0xFF6B7280),
                fontSize = 11.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A count of zero hides the number, so an unused reaction shows only its emoji and
            // label.
            if (count > 0) {
                Text(
                    text = count.toString(),
                    color = if (isSelected) reactionType.color else Color(0xFF9CA3AF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        
        // Simple tooltip
        LaunchedEffect(isHovered) {
            // Leaving the chip changes isHovered, which cancels the running effect during its
            // delay. As a result, the tooltip appears only after 400 ms of unbroken hover.
            if (isHovered) {
                delay(400)
                showTooltip = true
            } else {
                showTooltip = false
            }
        }
        
        // The tooltip is aligned to the Box's bottom centre and pushed down by 45 dp of top
        // padding so it sits below the chip. Because of this guard, isVisible is always true when
        // the tooltip is drawn.
        if (showTooltip) {
            SubtleTooltip(
                text = "${reactionType.label}: ${reactionType.description}",
                isVisible = showTooltip,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(top = 45.dp)
                    .widthIn(max = 220.dp)
            )
        }
    }
}
