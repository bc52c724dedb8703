/*
 * Shows a one-based page counter for an image pager as white medium-weight text. It reads the
 * pager's current page and the URL list size each time it composes. Callers invoke an instance
 * like a function from composable code.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

internal class PageIndicator(
    private val pagerState: PagerState,
    private val imageUrls: List<String>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "${pagerState.currentPage + 1} / ${imageUrls.size}",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily,
        )
    }
}
