/*
 * Everything the row shows is read from the Problem passed in, and the row keeps no state of its
 * own. Each tap is forwarded to a caller callback, so a bookmark, vote or reaction appears only
 * after the caller supplies an updated problem. Clicks on the quick-vote and outcome prompts reuse
 * onClick, which sends the user to the same place as tapping the card.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.components.PromptCards
import com.example.crowdsolver.ui.components.ReactionBar
import com.example.crowdsolver.ui.components.VotingCard

/**
 * One problem of the home feed: the card (author, title, description, 🔥 upvote, replies, share),
 * then the vote and the reactions, then rank, bookmark and the "more" button that opens the
 * actions sheet. A null onVote or onReactionClick hides that part. In compact mode the vote and
 * reactions give way to a prompt that opens the problem.
 */
@Composable
fun ProblemRow(
    problem: Problem,
    rank: Int,
    isCompact: Boolean,
    onVote: ((String) -> Unit)?,
    onReactionClick: ((String) -> Unit)?,
    onUpvote: () -> Unit,
    onClick: () -> Unit,
    onBookmark: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    showSwipeHints: Boolean = false
) {
    // The caller's modifier is applied first, so its padding sits outside the rounded clip. The
    // column is clipped to 12 dp corners before the white background is painted, which keeps the
    // background and all children inside the rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
    ) {
        // The card gets only the upvote, click and share callbacks; vote, reactions and bookmark
        // are drawn in the rows below it.
        NewDesignProblemCard(
            problem = problem,
            onUpvote = onUpvote,
            onClick = onClick,
            onShare = onShare
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // In full mode, the vote and the reactions each appear only when their callback is
            // non-null. In compact mode neither is drawn. Instead, a quick-vote prompt appears
            // only when the problem has a voting type and userVote is still null; a problem the
            // user has already voted on gets no prompt.
            if (!isCompact) {
                // VotingCard draws nothing for a problem without a vote.
                if (onVote != null) {
                    VotingCard(
                        votingType = problem.votingType,
                        voteOptions = problem.voteOptions,
                        votes = problem.votes,
                        userVote = problem.userVote,
                        onVote = onVote
                    )
                }
                if (onReactionClick != null) {
                    // With showSwipeHints false, no row shows the hint, whatever its rank.
                    ReactionBar(
                        reactions = problem.reactions,
                        userReactions = problem.userReactions,
                        onReactionClick = onReactionClick,
                        // While the feed shows its hints, the first row explains reactions.
                        showHint = showSwipeHints && rank == 1
                    )
                }
            } else if (problem.votingType != null && problem.userVote == null) {
                PromptCards.QuickVotePrompt(onClick = onClick)
            }

            // The outcome prompt appears in both modes whenever the problem has an outcome. Like
            // the quick-vote prompt, it only calls onClick.
            if (problem.outcome != null) {
                PromptCards.SeeOutcomePrompt(onClick = onClick)
            }
        }

        // SpaceBetween pushes the rank to the left edge and the buttons to the right. End padding
        // is only 4 dp because each IconButton already has a touch area larger than its 20 dp
        // icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The rank is printed exactly as passed, so rank 3 shows "#3"; the row never computes
            // it.
            Text(
                text = "#$rank",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon, label and tint all switch on problem.isBookmarked. The tap only calls
                // onBookmark, so the filled icon appears once the caller passes a problem with the
                // flag set.
                IconButton(onClick = onBookmark) {
                    Icon(
                        imageVector = if (problem.isBookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                        contentDescription = if (problem.isBookmarked) "Remove bookmark" else "Bookmark",
                        modifier = Modifier.size(20.dp),
                        tint = if (problem.isBookmarked) Color(0xFF3B82F6) else Color(0xFF9CA3AF)
                    )
                }
                // onMore only reports the tap; opening the actions sheet is left to the caller.
                IconButton(onClick = onMore) {
                    Icon(
                        imageVector = Icons.Filled.MoreHoriz,
                        contentDescription = "More options",
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF9CA3AF)
                    )
                }
            }
        }
    }
}
