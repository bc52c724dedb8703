/*
 * Full-screen message pages for the feed. FullScreenError fixes the look of a load failure (a red
 * cloud-off icon on an 88 dp rounded square and a "Try again" button) and hands its title, message
 * and retry callback to MessagePage, which does all the layout. MessagePage keeps no state, and
 * its single button passes the click straight to the caller's lambda.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Error page in place of a feed that could not load, with a retry button.
 */
@Composable
fun FullScreenError(
    title: String,
    message: String,
    onRetry: () -> Unit
) {
    // MessagePage uses the red accent twice: at full strength as the icon tint and at 10% alpha as
    // the fill of the icon shape.
    MessagePage(
        icon = Icons.Outlined.CloudOff,
        accent = Color(0xFFEF4444),
        iconShape = RoundedCornerShape(24.dp),
        iconBoxSize = 88.dp,
        title = title,
        message = message,
        buttonLabel = "Try again",
        onButtonClick = onRetry
    )
}

/**
 * Full-screen page of the feed: an icon on a tinted shape, a title, a message and one button.
 */
@Composable
internal fun MessagePage(
    icon: ImageVector,
    accent: Color,
    iconShape: Shape,
    iconBoxSize: Dp,
    title: String,
    message: String,
    buttonLabel: String,
    onButtonClick: () -> Unit
) {
    // The grey background and 32 dp padding cover the whole screen, so this page stands in for the
    // feed rather than lying over it; the column is centred both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF8F9FB))
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The tinted box takes its size from iconBoxSize while the icon inside stays 44 dp, so
            // at 88 dp there is a 22 dp margin on each side.
            Box(
                modifier = Modifier
                    .size(iconBoxSize)
                    .background(accent.copy(alpha = 0.1f), iconShape),
                contentAlignment = Alignment.Center
            ) {
                // No content description, since the title just below carries the meaning and
                // screen readers can skip the icon.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = accent
                )
            }
            Text(
                text = title,
                color = Color(0xFF1A1A1A),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                textAlign = TextAlign.Center
            )
            Text(
                text = message,
                color = Color(0xFF6B7280),
                fontSize = 14.sp,
                fontFamily = interFontFamily,
                textAlign = TextAlign.Center
            )
            // The button colour is a fixed blue whatever the accent, so every page built on
            // MessagePage has the same button.
            Button(
                onClick = onButtonClick,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6))
            ) {
                Text(buttonLabel, fontFamily = interFontFamily, fontWeight = FontWeight.Medium)
            }
        }
    }
}
