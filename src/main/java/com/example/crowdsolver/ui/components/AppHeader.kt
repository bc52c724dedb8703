/*
 * Draws the feed's top bar: a full-width row holding one tappable group made of the round logo and
 * the app name.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.R
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Top bar of the feeds: logo and app name. Tapping either calls onLogoClick (the home feed
 * scrolls to the top).
 */
@Composable
fun AppHeader(onLogoClick: () -> Unit = {}) {
    // The outer row only sets width and padding. The click target is the inner group, not the
    // whole bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clipping before clickable bounds the press ripple to a pill shape around the group. The
        // end padding comes after clickable, so it sits inside the tappable area and keeps the
        // text off the ripple's edge.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = onLogoClick)
                .padding(end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo is the same drawable AuthScreen shows, here cropped to a 32 dp circle.
            Image(
                painter = painterResource(R.drawable.lgo),
                contentDescription = "CrowdSolver logo",
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
            )
            // Uses a fixed colour rather than a theme colour, so the title looks the same in every
            // theme.
            Text(
                text = "CrowdSolver",
                color = Color(0xFF111827),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = interFontFamily
            )
        }
    }
}
