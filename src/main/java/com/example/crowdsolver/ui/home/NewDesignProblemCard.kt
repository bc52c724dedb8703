/*
 * Renders one problem as a tappable feed card: an author row with an avatar, a title with a
 * category badge, an optional description, and an action row. NewDesignProblemCard derives
 * everything it shows from the Problem and passes the upvote control to EngagingInterestedButton.
 * That button keeps only short-lived animation state; its interested flag and count come back in
 * from the caller's Problem after onUpvote runs. ParticleExplosion plays a one-shot burst and then
 * reports completion, so the button can remove it from composition. Private helpers format counts
 * and relative times and map category strings to colors and icons.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.theme.interFontFamily
import com.example.crowdsolver.ui.utils.DisplayNameHelper
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The card never changes the Problem itself. Tapping the surface calls onClick, the fire control
 * calls onUpvote, and the share row calls onShare; the inner clickables handle their own taps, so
 * those do not reach onClick.
 */
@Composable
fun NewDesignProblemCard(
    problem: Problem,
    onUpvote: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onShare: () -> Unit = {}
) {
    // One name feeds three things: the avatar initial, the avatar color hash and the visible
    // author text, so all three stay consistent.
    val authorName = DisplayNameHelper.getProblemAuthorName(problem)
    // Initial only for non-anonymous authors with a name
    val authorInitial: Char? = if (!problem.isAnonymous && authorName.isNotEmpty()) {
        // Only the first character is used. If the name is empty and the author is not anonymous,
        // authorInitial stays null and the avatar falls back to "?".
        authorName[0].uppercaseChar()
    } else {
        null // no initial for anonymous
    }
    
    // Interactive states
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is passed to the Surface below, which is what makes a press on
    // the card drive this flag. With a separate source, the scale would never react.
    val isPressed by interactionSource.collectIsPressedAsState()
    // A press shrinks the card by 2% (to 0.98), and release springs it back to 1.
    val cardScale by animateFloatAsState(
        targetValue = if (isPressed) 0.98f else 1f,
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 500f
        ),
        label = "cardScale"
    )
    
    // Anonymous avatar should have a consistent neutral color
    val avatarColor = if (problem.isAnonymous) {
        Color(0xFF9CA3AF) // Neutral gray for anonymous
    } else {
        // Generate color based on author name hash for consistency
        val colors = listOf(
            Color(0xFF3B82F6), // Blue
            Color(0xFF10B981), // Green  
            Color(0xFFF97316), // Orange
            Color(0xFF8B5CF6), // Purple
            Color(0xFFEC4899), // Pink
            Color(0xFF14B8A6), // Teal
            Color(0xFFEF4444)  // Red
        )
        // String.hashCode can be negative, but Kotlin's mod takes the sign of the divisor, so the
        // index always lands in 0..6. For example, a hash of -10 gives -10 mod 7 = 4. The same
        // name always maps to the same color.
        val index = authorName.hashCode().mod(colors.size)
        colors[if (index < 0) colors.size + index else index]
    }
    
    // Matching is case-insensitive, and unknown categories get a default style, so any string is
    // accepted.
    val categoryConfig = getCategoryConfig(problem.category)

    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 0.dp,
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, not measured size, so
                // neighbouring cards do not move while this one is pressed.
                scaleX = cardScale
                scaleY = cardScale
            },
        interactionSource = interactionSource,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The thresholds are strict. 101 upvotes or 31 replies make a card hot; exactly 100
            // upvotes and 30 replies do not.
            val isHot = problem.upvoteCount > 100 || problem.replyCount > 30

            // Author
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Subtle hot indicator
                if (isHot) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFFFEF3C7)
                    ) {
                    }
                }
                // User avatar
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(avatarColor),
                    contentAlignment = Alignment.Center
                ) {
                    // Anonymous problems always get the icon, whatever authorInitial holds.
                    if (problem.isAnonymous) {
                        Icon(
                            imageVector = Icons.Default.Person, // Universal anonymous avatar
                            contentDescription = "Anonymous",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                    } else {
                        // "?" covers a non-anonymous author whose display name is empty.
                        Text(
                            text = authorInitial?.toString() ?: "?",
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
                
                // Author name
                Text(
                    text = authorName,
                    color = Color(0xFF1F2937),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
                
                // Dot separator
                Text(
                    text = "·",
                    color = Color(0xFF9CA3AF),
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
                )
                
                // Time
                val timeAgoText = formatTimeAgo(problem.createdAt)
                // The relative time is computed from the clock at composition. It only advances
                // when the card recomposes, not on a timer.
                Text(
                    text = timeAgoText,
                    color = Color(0xFF9CA3AF),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal
                    )
                )
            }
            
            // Title with category badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title take whatever width is left after the spacer and badge
                // are measured. Long titles therefore wrap to two lines and then ellipsize,
                // instead of pushing the badge off the row.
                Text(
                    text = problem.title,
                    color = Color(0xFF111827),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )

                Spacer(modifier = Modifier.width(8.dp)) // ensure spacing between title and category
                
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = categoryConfig.backgroundColor
                ) {
                    // The badge Surface paints categoryConfig.backgroundColor behind the label, so
                    // both come from the same config.
                    CategoryLabel(categoryConfig = categoryConfig, problem = problem)
                }
            }
            
            // Description - only if exists
            if (problem.description.isNotBlank()) {
                // isNotBlank also hides descriptions that contain only whitespace, so no empty gap
                // is reserved.
                Text(
                    text = problem.description,
                    color = Color(0xFF6B7280),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = interFontFamily,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 18.sp
                )
            }
            
            // Actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side: interested + replies
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Interested button with orange fire emoji that grows
                    EngagingInterestedButton(
                        isInterested = problem.isUpvoted,
                        count = problem.upvoteCount,
                        onInterestClick = onUpvote
                    )
                    
                    // Dot separator
                    Text(
                        text = "·",
                        color = Color(0xFFD1D5DB),
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp)
                    )
                    
                    // Replies
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.ChatBubbleOutline,
                            contentDescription = "Replies",
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFF9CA3AF)
                        )
                        // The count is shown raw, without the k/M shortening used for the
                        // interested count.
                        Text(
                            text = "${problem.replyCount} replies",
                            color = Color(0xFF6B7280),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }
                }
                // Right side: share
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onShare)
                        .padding(4.dp)
                ) {
                    // Padding comes after clip and clickable, so the 4dp border around the icon is
                    // part of the rounded ripple and the tap target.
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "Share",
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFF9CA3AF)
                    )
                }
            }
        }
    }
}

/**
 * isInterested and count are owned by the caller. This composable changes them only by invoking
 * onInterestClick and then waits for new values. Its own state drives a brief bump animation and
 * the particle overlay.
 */
@Composable
fun EngagingInterestedButton(
    isInterested: Boolean,
    count: Int,
    onInterestClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isAnimating is set by a tap and cleared 100–150 ms later by a coroutine. While it is true,
    // it wins over isInterested in the scale and color targets.
    var isAnimating by remember { mutableStateOf(false) }
    var pulseCount by remember { mutableIntStateOf(0) }
    // showParticles mounts ParticleExplosion while true. The explosion clears it through
    // onComplete when its animation ends.
    var showParticles by remember { mutableStateOf(false) }

    // Fire scale and rotation
    val fireScale by animateFloatAsState(
        targetValue = when {
            // Example: tapping an already-interested button targets 1.5. Once isAnimating resets,
            // it settles back to 1.1, not 1.
            isAnimating -> 1.5f
            isInterested -> 1.1f
            else -> 1f
        },
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "fireScale"
    )

    // The fire tilts 10 degrees during the bump and targets 0 afterwards.
    val fireRotation by animateFloatAsState(
        targetValue = if (isAnimating) 10f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioHighBouncy,
            stiffness = Spring.StiffnessHigh
        ),
        label = "fireRotation"
    )

    // Glow follows only isInterested. During the first tap on an uninterested button, the glow box
    // exists but stays invisible until the caller flips the flag.
    val glowAlpha by animateFloatAsState(
        targetValue = if (isInterested) 0.3f else 0f,
        animationSpec = tween(300),
        label = "glowAlpha"
    )

    // Animated count
    val animatedCount by animateIntAsState(
        targetValue = count,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "countAnimation"
    )

    // Color transitions
    val fireColor by animateColorAsState(
        targetValue = when {
            // The animating color wins over the interested color, so a tap flashes the fire in the
            // first color for the length of the bump.
            isAnimating -> Color(0xFFFF6B00)
            isInterested -> Color(0xFFFF4444)
            else -> Color(0xFF9CA3AF)
        },
        animationSpec = tween(200),
        label = "fireColor"
    )

    // The counter and the " interested" label share this color, so they change together.
    val textColor by animateColorAsState(
        targetValue = if (isInterested) Color(0xFFFF4444) else Color(0xFF6B7280),
        animationSpec = tween(200),
        label = "textColor"
    )

    // The pill background fades between a translucent tint and transparent as the caller's flag
    // changes.
    val backgroundColor by animateColorAsState(
        targetValue = if (isInterested) Color(0xFFFEE2E2).copy(alpha = 0.5f) else Color.Transparent,
        animationSpec = tween(200),
        label = "bgColor"
    )

    // The scope is tied to this composition. Pending resets of isAnimating are cancelled if the
    // button leaves the screen.
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Particle effects
        if (showParticles) {
            // The Box draws children in order, so the burst sits beneath the pill.
            // ParticleExplosion starts its animation only when it enters composition. Setting
            // showParticles to true while a burst is still running therefore does not restart it.
            ParticleExplosion(
                onComplete = { showParticles = false }
            )
        }

        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(backgroundColor)
                // Keyed on the flag and callback, so the handler restarts with their current values.
                .pointerInput(isInterested, onInterestClick) {
                    // Because onDoubleTap is supplied, detectTapGestures waits for the double-tap
                    // timeout before reporting a single tap. Single taps are delayed slightly.
                    detectTapGestures(
                        onDoubleTap = {
                            isAnimating = true
                            showParticles = true
                            pulseCount += 2
                            scope.launch {
                                // A double tap bumps a little longer (150 ms) than a single tap
                                // (100 ms).
                                delay(150)
                                isAnimating = false
                            }
                            // Only toggle to interested if not already interested
                            if (!isInterested) onInterestClick()
                        },
                        onTap = {
                            isAnimating = true
                            showParticles = !isInterested // Only show particles when becoming interested
                            pulseCount += 1
                            scope.launch {
                                // A single tap calls onInterestClick every time, whether or not
                                // the item is already interested. A double tap calls it only when
                                // not yet interested, so a double tap never takes the upvote back.
                                delay(100)
                                isAnimating = false
                            }
                            // Toggle interested state
                            onInterestClick()
                        }
                    )
                }
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fire icon with effects
            Box(
                contentAlignment = Alignment.Center
            ) {
                // Glow effect
                if (isInterested || isAnimating) {
                    // The glow radius is 0.8 × 20dp = 16dp. That is larger than the 10dp half-size
                    // of the box, and drawBehind does not clip, so the circle spills past the box.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .drawBehind {
                                drawCircle(
                                    color = Color(0xFFFF6B00),
                                    radius = size.minDimension * 0.8f,
                                    alpha = glowAlpha
                                )
                            }
                    )
                }

                Text(
                    text = "🔥",
                    modifier = Modifier.graphicsLayer {
                        // Scale applies only to drawing, so the bump does not resize the pill or
                        // shift the counter.
                        scaleX = fireScale
                        scaleY = fireScale
                        // Outside the bump, rotation is forced to 0. The spring's return from 10
                        // degrees back to 0 is never drawn; the fire snaps upright.
                        rotationZ = if (isAnimating) fireRotation else 0f
                    },
                    fontSize = 14.sp
                )
            }

            // Animated counter
            AnimatedContent(
                targetState = animatedCount,
                transitionSpec = {
                    (if (targetState > initialState) {
                        // A rising count slides the new number in from above while the old one
                        // leaves downward. A falling count does the opposite.
                        slideInVertically { -it } + fadeIn() togetherWith
                                slideOutVertically { it } + fadeOut()
                    } else {
                        slideInVertically { it } + fadeIn() togetherWith
                                // clip = false keeps the sliding text visible while the width
                                // changes, for example from "999" to "1k".
                                slideOutVertically { -it } + fadeOut()
                    }).using(SizeTransform(clip = false))
                },
                label = "counterAnimation"
            ) { targetCount ->
                Text(
                    text = formatCount(targetCount),
                    color = textColor,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 12.sp,
                        fontWeight = if (isInterested) FontWeight.SemiBold else FontWeight.Normal
                    )
                )
            }

            // The leading space separates the word from the counter, on top of the row's 4dp
            // spacing.
            Text(
                text = " interested",
                color = textColor,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
    }
}

/**
 * Plays once per entry into composition: eight emoji fly outward, fade and shrink over 600 ms,
 * then onComplete is called.
 */
@Composable
fun ParticleExplosion(
    onComplete: () -> Unit
) {
    // Particles are remembered, so their random angles and speeds stay fixed for this explosion. A
    // new explosion creates new ones.
    val particles = remember {
        // The index picks both the emoji and a base angle 45 degrees apart, plus 0–20 degrees of
        // jitter. Speeds fall between 2 and 4.
        List(8) {
            Particle(
                emoji = listOf("🔥", "✨", "💥", "⭐", "🌟", "💫", "❤️", "🎉")[it],
                angle = it * 45f + Random.nextFloat() * 20f,
                speed = 2f + Random.nextFloat() * 2f
            )
        }
    }
    
    var animationProgress by remember { mutableFloatStateOf(0f) }
    
    // The Unit key means the effect starts once and is not restarted by recomposition.
    LaunchedEffect(Unit) {
        // animate suspends until the 600 ms tween finishes and writes each frame's value into the
        // state, which redraws the particles.
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(600, easing = FastOutSlowInEasing)
        ) { value, _ ->
            animationProgress = value
        }
        // If the explosion leaves composition early, the effect is cancelled inside animate and
        // onComplete is not called.
        onComplete()
    }
    
    Box(
        modifier = Modifier.size(60.dp),
        contentAlignment = Alignment.Center
    ) {
        // Each particle travels 30 × progress × speed dp along its angle. Example: angle 45, speed
        // 3 and progress 1 give x ≈ y ≈ 63.6 dp, so particles leave the 60dp box, which does not
        // clip. y grows downward, so angles turn clockwise from the right.
        particles.forEach { particle ->
            val progress = animationProgress
            val x = 30f * progress * particle.speed * cos(Math.toRadians(particle.angle.toDouble())).toFloat()
            val y = 30f * progress * particle.speed * sin(Math.toRadians(particle.angle.toDouble())).toFloat()
            
            Text(
                text = particle.emoji,
                modifier = Modifier
                    .offset(x.dp, y.dp)
                    .graphicsLayer {
                        // Over the animation each particle fades from fully opaque to invisible
                        // and grows to 1.5× its scale, while its font size shrinks from 18sp to
                        // 10sp.
                        alpha = 1f - animationProgress
                        scaleX = 1f + animationProgress * 0.5f
                        scaleY = 1f + animationProgress * 0.5f
                    },
                fontSize = (10 + 8 * (1 - progress)).sp
            )
        }
    }
}

// Helper functions
private fun formatCount(count: Int): String {
    // Millions truncate by integer division, so 1,999,999 shows "1M". Thousands keep one rounded
    // decimal: 1,500 shows "1.5k", and 2,000 formats as "2.0k", which the replace shortens to
    // "2k". Below 1,000, the number is shown as is.
    return when {
        count >= 1000000 -> "${count / 1000000}M"
        // Locale.US guarantees a '.' decimal separator, which the ".0k" replacement relies on.
        count >= 1000 -> String.format(Locale.US, "%.1fk", count / 1000.0).replace(".0k", "k")
        else -> count.toString()
    }
}

private fun getCategoryConfig(category: String): CategoryConfig {
    // lowercase() makes "Health" and "HEALTH" match "health". Anything else, including an empty
    // string, falls to the else style.
    return when (category.lowercase()) {
        "technology" -> CategoryConfig(Color(0xFFF59E0B), Color.White, Icons.Default.Devices)
        "career" -> CategoryConfig(Color(0xFF8B5CF6), Color.White, Icons.Default.Work)
        "health" -> CategoryConfig(Color(0xFFEF4444), Color.White, Icons.Default.Favorite)
        "business" -> CategoryConfig(Color(0xFF14B8A6), Color.White, Icons.Default.Business)
        "safety" -> CategoryConfig(Color(0xFF3B82F6), Color.White, Icons.Default.Shield)
        "finance" -> CategoryConfig(Color(0xFF10B981), Color.White, Icons.Default.AccountBalance)
        "education" -> CategoryConfig(Color(0xFFD97706), Color.White, Icons.Default.School)
        "relationships" -> CategoryConfig(Color(0xFFEC4899), Color.White, Icons.Default.People)
        else -> CategoryConfig(Color(0xFF6366F1), Color.White, Icons.Default.Category)
    }
}

private fun formatTimeAgo(date: Date): String {
    val now = System.currentTimeMillis()
    // The difference uses the device clock. A date in the future gives a negative difference,
    // every check fails, and the result is "now".
    val diff = now - date.time
    val seconds = diff / 1000
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24

    // Each unit is truncated, and the largest non-zero unit wins. 90 minutes shows "1h ago", 59
    // seconds shows "now", and 25 hours shows "1d ago".
    return when {
        days > 0 -> "${days}d ago"
        hours > 0 -> "${hours}h ago"
        minutes > 0 -> "${minutes}m ago"
        else -> "now"
    }
}
