/*
 * Two small hint composables share the same 11 sp text: a static grey info line, and a dark bubble
 * that fades in and out. Neither one positions itself; callers place both through the modifier
 * they pass in.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A small grey line of guidance above a control.
 */
@Composable
fun ContextualHelpText(
    text: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the row, so the caller controls spacing and alignment.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null contentDescription because the text beside it carries the meaning.
        // The icon and the text use the same grey.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color(0xFF9CA3AF)
        )
        Text(
            text = text,
            color = Color(0xFF9CA3AF),
            fontSize = 11.sp
        )
    }
}

/**
 * A dark bubble with one short line, faded in and out with isVisible.
 */
@Composable
fun SubtleTooltip(
    text: String,
    isVisible: Boolean,
    modifier: Modifier = Modifier
) {
    // When isVisible turns false, the bubble fades out and then leaves composition, so a hidden
    // tooltip takes no space.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The background is slightly translucent, at 0.92 alpha, so content behind the bubble
        // shows faintly through.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF1F2937).copy(alpha = 0.92f)
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 11.sp
            )
        }
    }
}
