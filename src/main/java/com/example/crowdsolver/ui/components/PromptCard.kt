/*
 * Draws a tinted, rounded, bordered card with a title, a description and an action label followed
 * by an arrow. The whole Surface is the click target, so the label and arrow are only visual cues
 * and have no handler of their own.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
 * Call-to-action card used by PromptCards; the whole card calls onActionClick.
 */
@Composable
fun PromptCard(
    title: String,
    description: String,
    actionLabel: String,
    onActionClick: () -> Unit
) {
    // Passing onClick makes the Surface itself the single button for the card, so taps on the
    // padding count too.
    Surface(
        onClick = onActionClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFF5F3FF),
        border = BorderStroke(1.dp, Color(0xFFDDD6FE))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = title,
                color = Color(0xFF4C1D95),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            Text(
                text = description,
                color = Color(0xFF6D28D9),
                fontSize = 12.sp,
                fontFamily = interFontFamily
            )
            // The 2 dp top padding adds to the column's 4 dp spacing, setting the action row a
            // little further from the description than the title is.
            Row(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = actionLabel,
                    color = Color(0xFF7C3AED),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily
                )
                // AutoMirrored flips the arrow in right-to-left layouts; it has no content
                // description because the label beside it already names the action.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFF7C3AED)
                )
            }
        }
    }
}
