/*
 * Shows one image filling the box and turns raw pointer events into zoom, pan and drag-to-dismiss.
 * Scale and offsets belong to the caller and are only reported back through callbacks, while the
 * running dismiss distance is local state that also moves the image with the finger. Each gesture
 * ends by either calling onDismiss or resetting the reported progress to 0.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import kotlin.math.abs

/**
 * Scale is clamped to 1..MAX_SCALE, so pinching never shrinks the image below its fitted size.
 */
private const val MAX_SCALE = 5f
// Pixels of vertical drag at normal size that close the viewer
private const val DISMISS_DISTANCE = 300f

/**
 * One image of the full-screen viewer. Pinch zooms (1x to 5x) and, once zoomed, a drag pans; at
 * normal size a vertical drag pulls the image away and closes the viewer past DISMISS_DISTANCE,
 * while horizontal drags are left to the pager. The caller holds scale and offset.
 */
@Composable
fun ZoomableImage(
    url: String,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    onScaleChange: (Float) -> Unit,
    onOffsetChange: (Float, Float) -> Unit,
    onDismissProgress: (Float) -> Unit,
    onDismiss: () -> Unit
) {
    // The gesture block starts once, so it reads the latest values through these.
    val currentScale by rememberUpdatedState(scale)
    val currentOffsetX by rememberUpdatedState(offsetX)
    val currentOffsetY by rememberUpdatedState(offsetY)
    // Accumulated vertical drag of the current gesture at normal size; it is zeroed when every
    // finger lifts.
    var dismissDrag by remember { mutableFloatStateOf(0f) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // A one-finger drag at 1x has zoom exactly 1 and falls through to the
                        // dismiss branch; any pinch, or any movement while zoomed, is handled as
                        // zoom and pan.
                        if (zoom != 1f || currentScale > 1f) {
                            // Example: scale 4 with a pinch factor of 1.5 gives 6, clamped to 5.
                            val newScale = (currentScale * zoom).coerceIn(1f, MAX_SCALE)
                            onScaleChange(newScale)
                            if (newScale > 1f) {
                                onOffsetChange(currentOffsetX + pan.x, currentOffsetY + pan.y)
                            } else {
                                // Back at 1x the offset snaps to centre, so a zoomed-out image is
                                // never left shifted.
                                onOffsetChange(0f, 0f)
                            }
                            event.changes.forEach { it.consume() }
                        } else if (dismissDrag != 0f || abs(pan.y) > abs(pan.x)) {
                            // Once dismissDrag is non-zero the gesture stays in this branch even
                            // if the finger moves sideways, so a dismiss drag cannot turn into a
                            // page swipe.
                            dismissDrag += pan.y
                            // Example: a 150 px drag reports 0.5; beyond 300 px it stays at 1.
                            onDismissProgress((abs(dismissDrag) / DISMISS_DISTANCE).coerceAtMost(1f))
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                    // Checked only after every finger lifts, so dragging back toward the start
                    // before release cancels the dismiss.
                    if (abs(dismissDrag) > DISMISS_DISTANCE) {
                        onDismiss()
                    } else {
                        onDismissProgress(0f)
                    }
                    dismissDrag = 0f
                }
            },
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = url,
            contentDescription = "Image",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offsetX
                    // Adding dismissDrag makes the image follow the finger during a dismiss drag
                    // and jump back when it is reset.
                    translationY = offsetY + dismissDrag
                }
        )
    }
}
