/*
 * Shows a dismissible welcome card and keeps it closed for good once the user closes it. The
 * starting visibility comes from a boolean in private SharedPreferences. The close button does two
 * things: it flips Compose state so the card animates away now, and it stores the flag so later
 * compositions and app starts begin hidden. The flag is only ever written as true, so nothing here
 * brings the card back.
 */
package com.example.crowdsolver.ui.home

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Preferences file name and key. Renaming either one means the old flag is no longer read, so
 * every user who had closed the card would see it again.
 */
private const val ONBOARDING_PREFS = "crowdsolver_onboarding"
private const val KEY_SEEN_ENGAGEMENT = "has_seen_engagement_onboarding"

/**
 * First item of the feed for first-time users: how to take part. Closing it is remembered
 * across starts.
 */
@Composable
fun EngagementOnboarding() {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions instead of fetching it on
    // each one.
    val prefs = remember { context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE) }
    // The stored flag is read once, when the composable enters composition. A missing key defaults
    // to false, so a new user starts with isVisible = true. Later writes to the flag do not feed
    // back into this state; only the close button changes it.
    var isVisible by remember { mutableStateOf(!prefs.getBoolean(KEY_SEEN_ENGAGEMENT, false)) }

    // AnimatedVisibility keeps the card composed while the exit runs. shrinkVertically collapses
    // its height, so the feed items below slide up instead of jumping.
    AnimatedVisibility(
        visible = isVisible,
        exit = shrinkVertically() + fadeOut()
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFFFF7ED)
        ) {
            Row(
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the text all the width left after the 32 dp close button, so
                // long text wraps rather than pushing the button off the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "Welcome to CrowdSolver 👋",
                        color = Color(0xFF9A3412),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = interFontFamily
                    )
                    Text(
                        text = "Tap 🔥 on problems you relate to, react with how you feel, and vote to help someone decide.",
                        color = Color(0xFFC2410C),
                        fontSize = 12.sp,
                        fontFamily = interFontFamily,
                        lineHeight = 16.sp
                    )
                }
                // The state change hides the card at once. apply() writes the flag asynchronously,
                // so the tap does not wait on disk.
                IconButton(
                    onClick = {
                        isVisible = false
                        prefs.edit().putBoolean(KEY_SEEN_ENGAGEMENT, true).apply()
                    },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Dismiss welcome",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFFC2410C)
                    )
                }
            }
        }
    }
}
