/*
 * Renders a voting card with a prompt, two vote buttons and a tally of who has voted. VotingCard
 * picks YesNoVoting or AVsBVoting by votingType. Each of those counts the matching values in the
 * votes map, ignoring case, and turns the counts into percentages of the two options' combined
 * total. VoteButton draws each option's label, percentage and bar, and reports taps through onVote
 * with the option text. No vote state is kept here: the selection and counts change only when the
 * caller recomposes with new votes and userVote.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VotingCard(
    votingType: String?,
    voteOptions: List<String>,
    votes: Map<String, String>,
    userVote: String?,
    onVote: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val textColor = Color(0xFF1F2937)
    val secondaryTextColor = Color(0xFF6B7280)
    val backgroundColor = Color(0xFFF9FAFB)
    val successColor = Color(0xFF10B981)
    
    // Returns before emitting anything, so the card takes no space. The "yes_no" type ignores the
    // option strings but still needs a non-empty list to be drawn.
    if (votingType == null || voteOptions.isEmpty()) return
    
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // More compact header
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // An unrecognised votingType gets the generic prompt, and the button block below then
            // draws nothing, leaving only the header and the tally.
            Text(
                text = when(votingType) {
                    "yes_no" -> "What do you think?"
                    "a_vs_b" -> "Which would you choose?"
                    else -> "Cast your vote"
                },
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            
            // The hint shows only while nobody, including this user, has voted.
            if (userVote == null && votes.isEmpty()) {
                Text(
                    text = "Your opinion helps others decide",
                    color = secondaryTextColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal
                )
            }
        }
        
        // Voting buttons with compact design
        when (votingType) {
            "yes_no" -> {
                YesNoVoting(
                    votes = votes,
                    userVote = userVote,
                    onVote = onVote
                )
            }
            "a_vs_b" -> {
                AVsBVoting(
                    voteOptions = voteOptions,
                    votes = votes,
                    userVote = userVote,
                    onVote = onVote
                )
            }
        }
        
        // Clean, minimal results display
        if (votes.isNotEmpty()) {
            // Counts every entry in the map, one per key, not just those matching an option. A
            // value such as "Maybe" is counted here but appears in neither button's count.
            val totalVotes = votes.size
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$totalVotes ${if (totalVotes == 1) "person" else "people"} voted",
                    color = secondaryTextColor,
                    fontSize = 11.sp
                )
                
                // The badge depends only on userVote, not on whether the votes map holds that
                // vote.
                if (userVote != null) {
                    Text(
                        text = "\u2713 You voted",
                        color = successColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun YesNoVoting(
    votes: Map<String, String>,
    userVote: String?,
    onVote: (String) -> Unit
) {
    // Values other than yes or no in any casing are left out of both counts and the total.
    val yesCount = votes.values.count { it.equals("Yes", ignoreCase = true) }
    val noCount = votes.values.count { it.equals("No", ignoreCase = true) }
    val totalCount = yesCount + noCount
    
    // The zero-total guard avoids 0/0 producing NaN. For example, 3 yes and 1 no give 75.0 and
    // 25.0.
    val yesPercent = if (totalCount > 0) (yesCount.toFloat() / totalCount * 100) else 0f
    val noPercent = if (totalCount > 0) (noCount.toFloat() / totalCount * 100) else 0f
    
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The stored casing of userVote does not matter for isSelected, but onVote always receives
        // the exact text "Yes" or "No".
        VoteButton(
            text = "Yes",
            percentage = yesPercent,
            count = yesCount,
            isSelected = userVote?.equals("Yes", ignoreCase = true) == true,
            onClick = { onVote("Yes") },
            color = Color(0xFF10B981),
            modifier = Modifier.weight(1f)
        )
        
        VoteButton(
            text = "No",
            percentage = noPercent,
            count = noCount,
            isSelected = userVote?.equals("No", ignoreCase = true) == true,
            onClick = { onVote("No") },
            color = Color(0xFFEF4444),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun AVsBVoting(
    voteOptions: List<String>,
    votes: Map<String, String>,
    userVote: String?,
    onVote: (String) -> Unit
) {
    // With fewer than two options nothing is drawn, and any options after the second are ignored.
    if (voteOptions.size < 2) return
    
    val optionA = voteOptions[0]
    val optionB = voteOptions[1]
    
    // If the two options are equal ignoring case, each matching vote is counted for both, and each
    // then shows 50%.
    val aCount = votes.values.count { it.equals(optionA, ignoreCase = true) }
    val bCount = votes.values.count { it.equals(optionB, ignoreCase = true) }
    val totalCount = aCount + bCount
    
    // For example, counts of 2 and 1 give 66.67 and 33.33. The button shows these as 66% and 33%,
    // because toInt truncates.
    val aPercent = if (totalCount > 0) (aCount.toFloat() / totalCount * 100) else 0f
    val bPercent = if (totalCount > 0) (bCount.toFloat() / totalCount * 100) else 0f
    
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        VoteButton(
            text = optionA,
            percentage = aPercent,
            count = aCount,
            isSelected = userVote?.equals(optionA, ignoreCase = true) == true,
            onClick = { onVote(optionA) },
            color = Color(0xFF3B82F6),
            modifier = Modifier.fillMaxWidth()
        )
        
        VoteButton(
            text = optionB,
            percentage = bPercent,
            count = bCount,
            isSelected = userVote?.equals(optionB, ignoreCase = true) == true,
            onClick = { onVote(optionB) },
            color = Color(0xFF8B5CF6),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun VoteButton(
    text: String,
    percentage: Float,
    count: Int,
    isSelected: Boolean,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Captured here because the haptic call runs inside the effect below, outside composition.
    val haptic = LocalHapticFeedback.current
    // The source is remembered so press state survives recomposition. The same source is passed to
    // clickable, which is what emits the presses collected here.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // Spring animation for button press
    val scale by animateFloatAsState(
        targetValue = when {
            // Selected is checked first, so a selected button stays at 1.02 even while pressed.
            // The scale applies only to the label text, not to the whole button.
            isSelected -> 1.02f
            isPressed -> 0.98f
            else -> 1f
        },
        animationSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 500f
        ),
        label = "voteScale"
    )
    
    // The effect restarts on each change of isPressed. Feedback fires on the change to pressed,
    // not on release.
    LaunchedEffect(isPressed) {
        if (isPressed) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    
    // Clickable is given no indication, so there is no ripple. Press feedback comes only from the
    // label scale and the haptic pulse.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .then(
                when {
                    // A selected button gets a left-to-right tint of its own colour, fading from
                    // 20% to 10% alpha. Unselected buttons stay plain white.
                    isSelected -> Modifier.background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                color.copy(alpha = 0.2f),
                                color.copy(alpha = 0.1f)
                            )
                        )
                    )
                    else -> Modifier.background(
                        Color.White
                    )
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            // Option text and percentage in same row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = text,
                    color = if (isSelected) color else Color(0xFF1F2937),
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    modifier = Modifier.scale(scale)
                )
                
                // The percentage and bar are hidden when the count is zero, so 0% is never shown.
                if (count > 0) {
                    Text(
                        text = "${percentage.toInt()}%",
                        color = color,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // Subtle progress indicator below
            if (count > 0) {
                Spacer(modifier = Modifier.height(6.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFFE5E7EB)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The fill width is the fraction percentage / 100 of the grey track. For
                    // example, 75% fills three quarters of the track.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(percentage / 100f)
                            .clip(RoundedCornerShape(2.dp))
                            .background(color)
                    )
                }
            }
        }
    }
}
