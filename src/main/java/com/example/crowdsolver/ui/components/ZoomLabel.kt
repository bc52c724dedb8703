/*
 * Shows the image viewer's zoom level as a white percentage label. It reads the shared scale state
 * during composition, so it recomposes whenever that state changes.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

internal class ZoomLabel(
    private val currentScale: MutableFloatState,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "${(currentScale.floatValue * 100).toInt()}%",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily,
        )
    }
}
