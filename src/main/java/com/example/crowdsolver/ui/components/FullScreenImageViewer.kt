/*
 * Shows a list of image URLs in a full-screen dialog with a horizontal pager. Scale, pan offsets
 * and dismiss progress live in four float states created here and handed as holders to
 * ZoomableImagePage. This composable reads them to dim the backdrop, lock paging and show the zoom
 * label. Scale and offsets go back to their defaults each time the settled page changes.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Full-screen pager over a problem's images, opened on initialPage. Each page zooms on its own
 * (ZoomableImagePage); the pager swipes only while the image is at normal size, and a page change
 * resets zoom and offset. The page indicator shows for several images, the zoom label while zoomed.
 */
@Composable
fun FullScreenImageViewer(
    imageUrls: List<String>,
    initialPage: Int,
    onDismiss: () -> Unit
) {
    // The page count comes from imageUrls.size, so an empty list gives a pager with no pages, and
    // the close button still shows. initialPage only counts when the pager state is first created.
    val pagerState = rememberPagerState(initialPage = initialPage) { imageUrls.size }
    val currentScale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val dismissProgress = remember { mutableFloatStateOf(0f) }

    // Keyed on currentPage, this runs when the viewer opens and again after every page change, so
    // each new page starts at scale 1 with no offset, which lets swiping work again.
    // dismissProgress is not reset here.
    LaunchedEffect(pagerState.currentPage) {
        currentScale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }

    // The state holders are passed, not their values, so the page renderer sees later updates
    // without being rebuilt. It is rebuilt only when the list or the pager state changes.
    val imagePage = remember(imageUrls, pagerState) {
        ZoomableImagePage(imageUrls, pagerState, onDismiss, currentScale, offsetX, offsetY, dismissProgress)
    }
    val pageIndicator = remember(imageUrls, pagerState) { PageIndicator(pagerState, imageUrls) }
    val zoomLabel = remember { ZoomLabel(currentScale) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Alpha is 1 − progress × 0.7: progress 0 gives solid black, 0.5 gives 0.65, and 1 gives
        // 0.3.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 1f - dismissProgress.floatValue * 0.7f))
        ) {
            // The comparison is exact, so any zoom at all, even 1.01, stops page swipes and leaves
            // the drag to the image.
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = currentScale.floatValue == 1f,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                with(imagePage) { invoke(page) }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (imageUrls.size > 1) {
                    Box(Modifier.background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(16.dp))) {
                        pageIndicator()
                    }
                }
                if (currentScale.floatValue != 1f) {
                    Box(Modifier.background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(16.dp))) {
                        zoomLabel()
                    }
                }
                // The weighted empty box takes up the free width and pushes the close button to
                // the right end.
                Box(Modifier.weight(1f))
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }
        }
    }
}
