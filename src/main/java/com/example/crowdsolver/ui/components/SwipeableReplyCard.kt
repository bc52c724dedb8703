/*
 * Wraps arbitrary content in a layer that can be dragged right over a blue-tinted reply indicator.
 * Drag events add up into a raw pixel offset held in state and clamped to 0–120. The foreground is
 * drawn at a spring-animated copy of that offset, so it eases back to zero after release. Passing
 * 80 px gives one tick of haptic feedback and deepens the tint and icon colour. Releasing past it
 * gives long-press feedback and calls the reply callback; release or cancel always resets the
 * offset and the tick flag.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Swipe-to-Reply Interaction
 * Card that calls [onReply] when swiped to the right past a threshold.
 */
@Composable
fun SwipeableReplyCard(
    onReply: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Without this wrapper, the gesture block started once under pointerInput(Unit) would keep
    // calling the onReply captured in the first composition.
    val currentOnReply by rememberUpdatedState(onReply)
    // Raw drag distance in pixels, written only by the gesture callbacks; the clamp keeps the card
    // from moving left or more than 120 px right.
    var offsetX by remember { mutableFloatStateOf(0f) }
    // Makes the crossing tick fire once per pass over the threshold instead of on every drag event
    // beyond it.
    var hasTriggeredHaptic by remember { mutableStateOf(false) }
    // Pixels, matching the pixel drag deltas; the checks are strict, so an offset of exactly 80
    // neither ticks nor replies.
    val replyThreshold = 80f
    
    // When release sets offsetX to 0, the card springs back rather than jumping, while the
    // indicator, driven by raw offsetX, hides at once.
    val animatedOffsetX by animateFloatAsState(
        targetValue = offsetX,
        animationSpec = spring(dampingRatio = 0.8f),
        label = "replySwipeOffset"
    )
    
    // Read during composition, so the tint and circle colour follow each recomposition caused by
    // offsetX changing.
    val isActive = offsetX > replyThreshold

    Box(
        modifier = modifier
    ) {
        // Reply Indicator (Background)
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Color(0xFF3B82F6).copy(alpha = if (isActive) 0.15f else 0.08f)
                ),
            contentAlignment = Alignment.CenterStart
        ) {
            // The icon appears once the raw drag passes 15 px, well before the reply point.
            AnimatedVisibility(
                visible = offsetX > 15f,
                enter = fadeIn() + scaleIn(initialScale = 0.5f),
                exit = fadeOut() + scaleOut(targetScale = 0.5f)
            ) {
                Box(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .size(40.dp)
                        .background(
                            color = if (isActive) Color(0xFF3B82F6) else Color(0xFF3B82F6).copy(alpha = 0.6f),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Reply,
                        contentDescription = "Reply",
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                }
            }
        }
        
        // Content (Foreground)
        Box(
            modifier = Modifier
                .offset { IntOffset(animatedOffsetX.roundToInt(), 0) }
                .then(
                    if (enabled) {
                        // The key is Unit, so the gesture block is never restarted; it reads
                        // offsetX, replyThreshold and the latest onReply at event time.
                        Modifier.pointerInput(Unit) {
                            // Example: drags of +50 then +40 px move offsetX to 50 then 90, so the
                            // second step crosses 80 and ticks, and lifting the finger then
                            // replies. Dragging back to 70 first clears the flag, so crossing
                            // again ticks again.
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    if (offsetX > replyThreshold) {
                                        // Long-press feedback marks the reply itself, distinct
                                        // from the lighter tick given when the threshold is
                                        // crossed.
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        currentOnReply()
                                    }
                                    offsetX = 0f
                                    hasTriggeredHaptic = false
                                },
                                onDragCancel = {
                                    offsetX = 0f
                                    hasTriggeredHaptic = false
                                },
                                onHorizontalDrag = { change, dragAmount ->
                                    // Allow dragging to the right for reply
                                    offsetX = (offsetX + dragAmount).coerceIn(0f, 120f)
                                    
                                    if (offsetX > replyThreshold && !hasTriggeredHaptic) {
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        hasTriggeredHaptic = true
                                    } else if (offsetX <= replyThreshold) {
                                        // Rearms the tick whenever the offset falls back to or
                                        // below the threshold.
                                        hasTriggeredHaptic = false
                                    }
                                }
                            )
                        }
                    } else Modifier
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Content sits in the offset layer, so it slides over the indicator, which stays fixed
            // underneath.
            content()
        }
    }
}
