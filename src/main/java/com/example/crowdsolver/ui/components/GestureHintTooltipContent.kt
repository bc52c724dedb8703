/*
 * Lays out one hint row inside a bubble drawn by the caller, which supplies the dark background
 * that the white text needs.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LightbulbCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Content of a dark hint bubble: bulb, text and a close mark.
 */
@Composable
internal fun GestureHintTooltipContent(
    text: String
) {
    // The padding sets the bubble's inner margin, and the 10dp gap separates all three children
    // evenly.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Decorative, so it has no content description; its fixed opaque tint stays the same on
        // any background.
        Icon(
            imageVector = Icons.Default.LightbulbCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFBBF24)
        )
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily
        )
        // It is smaller and half-transparent so it reads as secondary to the text, and it is
        // labelled for screen readers.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.size(14.dp),
            tint = Color.White.copy(alpha = 0.5f)
        )
    }
}
