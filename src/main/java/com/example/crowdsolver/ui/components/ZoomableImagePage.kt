/*
 * Draws one page of a zoomable image pager by handing a ZoomableImage the scale, offset and
 * dismiss state that all pages share. Only the page equal to the pager's current page gets the
 * stored scale and offsets. Every other page is drawn at scale 1 and offset 0, so zooming one
 * image does not carry over to its neighbours. The callbacks write straight back into the
 * MutableFloatState holders the caller owns.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember

@Suppress("LongParameterList")
internal class ZoomableImagePage(
    private val imageUrls: List<String>,
    private val pagerState: PagerState,
    private val onDismiss: () -> Unit,
    private val currentScale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
    private val dismissProgress: MutableFloatState,
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // page must lie in 0 until imageUrls.size, or this lookup throws.
        val url = imageUrls[page]
        val isCurrent = pagerState.currentPage == page
        ZoomableImage(
            url = url,
            scale = if (isCurrent) currentScale.floatValue else 1f,
            offsetX = if (isCurrent) offsetX.floatValue else 0f,
            offsetY = if (isCurrent) offsetY.floatValue else 0f,
            onScaleChange = remember { { value: Float -> currentScale.floatValue = value } },
            onOffsetChange = remember {
                { x: Float, y: Float -> offsetX.floatValue = x; offsetY.floatValue = y }
            },
            onDismissProgress = remember { { value: Float -> dismissProgress.floatValue = value } },
            onDismiss = onDismiss,
        )
    }
}
