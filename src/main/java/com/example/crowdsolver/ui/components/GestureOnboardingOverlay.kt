/*
 * Runs a one-time gesture tutorial over the feed. rememberGestureOnboardingState reads a boolean
 * from a private SharedPreferences file, builds a GestureOnboardingState from it, and gives that
 * state an onComplete callback that stores the flag as true. GestureOnboardingOverlay reads only
 * showOnboarding and currentGuideIndex from the state. It moves the tutorial on by calling
 * skipOnboarding, nextGuide or the tap detector, and it builds the guide content again from
 * getAllGestureGuides on each composition.
 */
package com.example.crowdsolver.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwipeDown
import androidx.compose.material.icons.outlined.SwipeRight
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * The file name and the key together point to the flag; renaming either makes getBoolean fall back
 * to false, so existing users would see the tutorial again.
 */
private const val ONBOARDING_PREFS = "crowdsolver_onboarding"
private const val KEY_SEEN_GESTURES = "has_seen_gesture_onboarding"

/**
 * The four gestures the app answers to, in the order the onboarding shows them.
 */
fun getAllGestureGuides(): List<GestureGuideItem> = listOf(
    GestureGuideItem(
        icon = Icons.Outlined.TouchApp,
        title = "Double-tap to show interest",
        description = "Double-tap the 🔥 on a problem to say it matters to you too.",
        gestureType = GestureType.DOUBLE_TAP
    ),
    GestureGuideItem(
        icon = Icons.Outlined.SwipeDown,
        title = "Pull down to refresh",
        description = "Pull the feed down to see the newest problems.",
        gestureType = GestureType.PULL_DOWN
    ),
    GestureGuideItem(
        icon = Icons.Outlined.SwipeRight,
        title = "Swipe to reply",
        description = "Swipe a reply to the right to answer it directly.",
        gestureType = GestureType.SWIPE_HORIZONTAL
    ),
    GestureGuideItem(
        icon = Icons.Outlined.ZoomIn,
        title = "Pinch to zoom",
        description = "Open a photo and pinch to look at the details.",
        gestureType = GestureType.PINCH
    )
)

/**
 * Onboarding state whose "seen" flag is kept in SharedPreferences, so the guides show only until
 * the user finishes or skips them once.
 */
@Composable
fun rememberGestureOnboardingState(): GestureOnboardingState {
    // remember has no key, so the context is captured and the preference is read only once for the
    // life of this composition; later changes to the stored flag do not reach this state.
    val context = LocalContext.current
    return remember {
        val prefs = context.getSharedPreferences(ONBOARDING_PREFS, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the flag reads as true straight away, but a process that dies right after may lose
        // it.
        GestureOnboardingState(
            initialHasSeenOnboarding = prefs.getBoolean(KEY_SEEN_GESTURES, false),
            onComplete = { prefs.edit().putBoolean(KEY_SEEN_GESTURES, true).apply() }
        )
    }
}

/**
 * Full-screen guide over the feed for first-time users, one gesture at a time. A tap anywhere or
 * the button moves on; Skip ends it at once.
 */
@Composable
fun GestureOnboardingOverlay(state: GestureOnboardingState) {
    // The overlay fades out when showOnboarding turns false; its content keeps composing until the
    // fade ends.
    AnimatedVisibility(
        visible = state.showOnboarding,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        val guides = getAllGestureGuides()
        // coerceIn keeps the lookup inside 0..3, so an index outside that range, such as 4, shows
        // the last guide instead of throwing.
        val guide = guides[state.currentGuideIndex.coerceIn(0, guides.size - 1)]

        // The 70% black scrim covers the feed. pointerInput is keyed on state, so the tap detector
        // restarts if a different state object is passed in.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f))
                .pointerInput(state) { detectGuideTaps(state) },
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .background(Color.White, RoundedCornerShape(24.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .background(Color(0xFF3B82F6).copy(alpha = 0.1f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Decorative only; the title below gives the meaning, so the description
                        // is null.
                        Icon(
                            imageVector = guide.icon,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = Color(0xFF3B82F6)
                        )
                    }
                    Text(
                        text = guide.title,
                        color = Color(0xFF111827),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = interFontFamily,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = guide.description,
                        color = Color(0xFF6B7280),
                        fontSize = 14.sp,
                        fontFamily = interFontFamily,
                        textAlign = TextAlign.Center
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each dot compares with the raw currentGuideIndex, not the clamped one,
                        // so an index out of range lights no dot while the card still shows the
                        // last guide.
                        guides.indices.forEach { index ->
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .background(
                                        if (index == state.currentGuideIndex) Color(0xFF3B82F6) else Color(0xFFD1D5DB),
                                        CircleShape
                                    )
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Skip calls skipOnboarding directly and does not step through the
                        // remaining guides.
                        TextButton(onClick = { state.skipOnboarding() }) {
                            Text("Skip", color = Color(0xFF6B7280), fontFamily = interFontFamily)
                        }
                        // The forward button calls nextGuide, the same step a tap on the scrim
                        // takes; GestureOnboardingButtonLabel picks its text from the state.
                        Button(
                            onClick = { state.nextGuide() },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3B82F6)),
                            content = { GestureOnboardingButtonLabel(state) }
                        )
                    }
                }

                // Under the card, so no bar drawn over the feed's lower edge can hide it.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF1F2937)
                ) {
                    // A dark pill under the card tells the user that tapping the scrim also moves
                    // on.
                    GestureHintTooltipContent("Tap anywhere to continue")
                }
            }
        }
    }
}
