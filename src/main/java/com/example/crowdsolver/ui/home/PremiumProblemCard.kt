/*
 * Renders one Problem as a feed card, with an upvote column on the left and a content column on
 * the right. The content column holds a metadata row, the title, an optional description and a
 * reply/share footer. The composable keeps no state of its own and reads every value from the
 * Problem it is given. Taps go back to the caller through onUpvote and onClick. The two private
 * helpers at the bottom turn the raw vote count and creation Date into short labels for the card.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.theme.interFontFamily
import com.example.crowdsolver.ui.utils.DisplayNameHelper
import java.util.Date

/**
 * Stateless card: it never changes problem.isUpvoted or upvoteCount itself. After onUpvote, the
 * caller must recompose it with an updated Problem before the arrow color or count changes.
 * onClick is wired to both the whole card surface and the reply footer.
 */
@Composable
fun PremiumProblemCard(
    problem: Problem,
    onUpvote: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Premium upvote button color animation
    val upvoteColor by animateColorAsState(
        targetValue = when {
            // The when picks the first match, so solved wins over isUpvoted. A solved problem the
            // user had upvoted still shows the dimmed grey, not orange.
            problem.solved -> Color(0xFF818384).copy(alpha = 0.4f) // Disabled state for solved problems
            problem.isUpvoted -> Color(0xFFFF4500) // Upvoted
            else -> Color(0xFF818384)
        },
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 500f
        ),
        label = "upvote_color"
    )

    // Inner clickables such as the upvote button and the reply row take their own taps. A tap on
    // the rest of the card falls through to this clickable and runs onClick.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = Color.White,
        tonalElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left Side - Premium Upvote Section
            Column(
                modifier = Modifier
                    .width(48.dp)
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Up Arrow Button - Clean, modern icon
                IconButton(
                    onClick = {
                        if (!problem.solved) {
                            // Both this check and enabled = !problem.solved keep onUpvote from
                            // running for a solved problem. The check still holds if the enabled
                            // flag is later changed on its own.
                            onUpvote()
                        }
                    },
                    modifier = Modifier.size(36.dp),
                    enabled = !problem.solved,
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = upvoteColor,
                        disabledContainerColor = Color.Transparent,
                        disabledContentColor = upvoteColor
                    )
                ) {
                    // The tint repeats upvoteColor, which is also passed as the disabled content
                    // color. A disabled (solved) button therefore shows the dimmed grey from the
                    // animation rather than the theme's default disabled color.
                    Icon(
                        imageVector = Icons.Default.ArrowUpward, // Premium icon
                        contentDescription = if (problem.solved) "Cannot upvote solved problem" else "Upvote",
                        modifier = Modifier.size(22.dp),
                        tint = upvoteColor
                    )
                }

                // Premium Vote Count - Bold, minimal typography
                Text(
                    text = formatVoteCount(problem.upvoteCount),
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 13.sp,
                        letterSpacing = (-0.2).sp
                    ),
                    color = when {
                        // The order of cases matches upvoteColor, but only the upvoted case
                        // follows the animation. The solved and default colors are applied at
                        // once. When an upvote is removed, the count turns grey immediately while
                        // the arrow fades from orange.
                        problem.solved -> Color(0xFF818384).copy(alpha = 0.4f)
                        problem.isUpvoted -> upvoteColor
                        else -> Color(0xFF818384)
                    },
                    fontWeight = FontWeight.Bold
                )
            }

            // Right Side - Layered Content Structure
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Header Row - Premium metadata layout
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header reads category, dot, relative age, dot, author name, each spaced
                    // 6 dp apart by the Row. The category gets the accent color and a heavier
                    // weight.
                    Text(
                        text = problem.category,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            letterSpacing = 0.3.sp
                        ),
                        color = Color(0xFF0079D3),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "•",
                        color = Color(0xFF878A8C),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(horizontal = 2.dp)
                    )
                    // The age is computed against the clock only when this card recomposes.
                    // Nothing here schedules a refresh, so "now" can stay on screen until
                    // something else triggers recomposition.
                    Text(
                        text = formatTimeAgo(problem.createdAt),
                        color = Color(0xFF878A8C),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        fontWeight = FontWeight.Normal
                    )
                    Text(
                        text = "•",
                        color = Color(0xFF878A8C),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        modifier = Modifier.padding(horizontal = 2.dp)
                    )
                    // The author label comes entirely from DisplayNameHelper, which receives the
                    // whole Problem rather than a single name field.
                    Text(
                        text = DisplayNameHelper.getProblemAuthorName(problem),
                        color = Color(0xFF878A8C),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        fontWeight = FontWeight.Normal
                    )

                    // Compact Solved Badge - Small and subtle
                    if (problem.solved) {
                        // Adds to the Row's 6 dp spacing, so the badge sits 20 dp after the author
                        // name.
                        Spacer(modifier = Modifier.width(8.dp))
                        // The badge exists only for solved problems. Because it sits inside the
                        // header Row, a long author name shares the width with it.
                        Surface(
                            modifier = Modifier.padding(vertical = 2.dp),
                            shape = RoundedCornerShape(4.dp),
                            color = Color(0xFF10B981).copy(alpha = 0.12f)
                        ) {
                            Text(
                                text = "Solved",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 10.sp,
                                    letterSpacing = 0.3.sp,
                                    fontWeight = FontWeight.SemiBold
                                ),
                                color = Color(0xFF00A63E)
                            )
                        }
                    }
                }

                // Title - Premium typography (3rd layer)
                Text(
                    text = problem.title,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 16.sp,
                        letterSpacing = (-0.3).sp,
                        lineHeight = 22.sp
                    ),
                    color = Color(0xFF1A1A1B),
                    fontWeight = FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // Description - Premium typography (4th layer)
                if (problem.description.isNotBlank()) {
                    // Blank or whitespace-only descriptions are skipped entirely, so the Column's
                    // 8 dp spacing then sits directly between the title and the footer. Long
                    // descriptions are cut to three lines with an ellipsis.
                    Text(
                        text = problem.description,
                        color = Color(0xFF1C1C1E).copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = interFontFamily,
                        lineHeight = 18.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Reply + Share Row (content footer)
                Row(
                    modifier = Modifier
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Reply button - Clickable
                    Row(
                        modifier = Modifier.clickable(onClick = {
                            onClick() // Navigate to problem detail screen

                        }),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Replies Icon
                        Icon(
                            imageVector = Icons.Default.ChatBubbleOutline, // Premium icon
                            contentDescription = "Replies",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFF878A8C)
                        )
                        // The word agrees with the number: 1 gives "1 reply", while 0 or 2 give "0
                        // replies" and "2 replies". The number itself is shown raw, without
                        // formatVoteCount's K shortening.
                        Text(
                            text = "${problem.replyCount} ${if (problem.replyCount == 1) "reply" else "replies"}",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            ),
                            color = Color(0xFF878A8C),
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // Share button - clicking it does nothing
                    Row(
                        modifier = Modifier.clickable(onClick = {
                        }),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Share Icon
                        Icon(
                            imageVector = Icons.Default.Share, // Premium icon
                            contentDescription = "Share",
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFF878A8C)
                        )
                        Text(
                            text = "Share",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 12.sp
                            ),
                            color = Color(0xFF878A8C),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

// Format vote count
// Format: "156", "1.2K", "12.5K"
private fun formatVoteCount(count: Int): String {
    // The branches run top to bottom, so the thousands case is checked before the plain case. No
    // larger unit exists: 2,500,000 becomes "2500K".
    return when {
        count >= 1000 -> {
            // Dividing as a float keeps one decimal. For example, 1200 gives 1.2 and "1.2K", and
            // 12500 gives 12.5 and "12.5K". An exact thousand such as 1000 gives 1.0, whose
            // remainder modulo 1 is zero, so it prints as "1K" without a trailing ".0".
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            val k = count / 1000.0f
            "${if (k % 1 == 0f) k.toInt() else String.format("%.1f", k)}K"
        }
        // Values from 0 to 999 are shown unchanged. Any negative count falls through to the else
        // branch and is shown as "0".
        count >= 0 -> count.toString()
        else -> "0"
    }
}

// Format time ago
// Format: "now", "5m", "2h", "3d"
private fun formatTimeAgo(date: Date): String {
    // The age is measured from the device clock at the moment of formatting, in milliseconds since
    // the epoch, the same base as Date.time.
    val now = System.currentTimeMillis()
    val diff = now - date.time
    // Each step is whole-number Long division, which truncates. For example, a post 90 minutes old
    // gives minutes 90, hours 1 and days 0, so the label is "1h".
    val seconds = diff / 1000
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24

    // The largest nonzero unit wins, and anything under a minute (for example, 59 seconds) reads
    // "now". A createdAt in the future makes diff negative. Truncation toward zero then turns
    // small negatives into 0, and every unit stays at or below zero, so it also reads "now".
    return when {
        // Days are the largest unit, so a problem posted 400 days ago shows "400d".
        days > 0 -> "${days}d"
        hours > 0 -> "${hours}h"
        minutes > 0 -> "${minutes}m"
        else -> "now"
    }
}
