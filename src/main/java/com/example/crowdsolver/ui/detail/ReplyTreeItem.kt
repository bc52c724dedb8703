/*
 * Draws the reply threads of the detail list. ReplyTreeItem renders one top-level ReplyTree and
 * hands its children to NestedReplyCardAnimatedContent. RecursiveNestedReply draws one child, then
 * calls itself for each of that child's children with indentLevel one higher. Both paths draw the
 * same ReplyCard inside SwipeableReplyCard, but RecursiveNestedReply passes no reactions and
 * canMarkAsSolution = false. Handlers are remembered per viewModel and uiState, and one
 * inline-input content per thread is shown under whichever reply's id equals replyingToReplyId.
 */
package com.example.crowdsolver.ui.detail

import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.ui.components.ReactionBar
import com.example.crowdsolver.ui.components.SwipeableReplyCard
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing
import com.example.crowdsolver.ui.utils.DisplayNameHelper

/**
 * A top-level reply with its thread: the card (swipe right or "Reply" to answer it, upvote,
 * reactions, and "Mark as solution" for the problem's author while unsolved), the inline input
 * while answering it, and its nested replies, which can be folded away.
 */
@Composable
internal fun ReplyTreeItem(
    replyNode: ReplyTree,
    viewModel: ProblemDetailViewModel,
    uiState: State<ProblemDetailUiState>
) {
    val state = screenState(uiState)
    val reply = replyNode.reply
    val problem = state.problem
    // A problem that is not loaded yet (null) counts as unsolved, so swiping and Reply stay
    // enabled until the problem is marked solved.
    val isProblemSolved = problem?.solved == true
    // Remembered per viewModel and uiState, so each recomposition passes the same handler
    // instances to the cards. Each handler is called with a reply id.
    val onReply = remember(viewModel, uiState) { SetReplyingToHandler(viewModel, uiState) }
    val onSelectAsSolution = remember(viewModel, uiState) { MarkAsSolutionHandler(viewModel, uiState) }
    // Remembered the same way, but keyed only on viewModel, since this lambda reads no state.
    val onUpvote = remember(viewModel) { { replyId: String -> viewModel.upvoteReply(replyId) } }
    // One inline-input content per thread. It is used both under the top-level card and, through
    // inlineReplyInput, under whichever nested reply is being answered.
    val inlineReplyContent = remember(uiState, viewModel) { InlineReplyContent(uiState, viewModel) }
    // Id-to-reply map that nested cards use to find their parent's author, rebuilt only when
    // state.replies changes. If two replies share an id, associateBy keeps the last one.
    val allReplies = remember(state.replies) { state.replies.associateBy { it.id } }
    // Keyed by reply.id and saved across configuration changes, so each thread keeps its own
    // folded or unfolded state. Every thread starts unfolded.
    var showNested by rememberSaveable(reply.id) { mutableStateOf(true) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CrowdSolveSpacing.md, vertical = 6.dp)
    ) {
        // The swipe calls the same onReply handler as the Reply button, and it is disabled once
        // the problem is solved.
        SwipeableReplyCard(onReply = { onReply(reply.id) }, enabled = !isProblemSolved) {
            // Top-level cards have no parentName. canMarkAsSolution can be true only here, and
            // only when the current user is the problem's author and the problem is unsolved.
            ReplyCard(
                reply = reply,
                problem = problem,
                parentName = null,
                isProblemSolved = isProblemSolved,
                canMarkAsSolution = state.isCurrentUserProblemAuthor && !isProblemSolved,
                onUpvote = onUpvote,
                onReply = onReply,
                onSelectAsSolution = onSelectAsSolution
            ) {
                // Reactions are passed as the card's trailing content, and each tap goes to
                // addReplyReaction with this reply's id.
                ReactionBar(
                    reactions = reply.reactions,
                    userReactions = reply.userReactions,
                    onReactionClick = { type -> viewModel.addReplyReaction(reply.id, type) }
                )
            }
        }
        // The input appears directly under this card only while it is the reply being answered;
        // ProblemDetailScreen hides the bottom input while replyingToReplyId is set.
        if (state.replyingToReplyId == reply.id) {
            inlineReplyContent()
        }
        // A thread with no nested replies gets neither the toggle nor the nested block.
        if (replyNode.nestedReplies.isNotEmpty()) {
            TextButton(
                onClick = { showNested = !showNested },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                // The folded label counts every descendant. For example, children A (which has one
                // child) and B give 2 + 1 = 3.
                Text(
                    text = if (showNested) "Hide replies" else "Show replies (${replyNode.nestedReplies.sumOf { it.size() }})",
                    fontSize = 12.sp
                )
            }
            // The value returned by NestedReplyCardAnimatedContent is invoked with this
            // AnimatedVisibility scope, so the nested block fades and resizes with showNested.
            AnimatedVisibility(visible = showNested) {
                NestedReplyCardAnimatedContent(
                    nestedReplies = replyNode.nestedReplies,
                    allReplies = allReplies,
                    onUpvote = onUpvote,
                    onReply = onReply,
                    isProblemSolved = isProblemSolved,
                    isProblemAuthor = state.isCurrentUserProblemAuthor,
                    problem = problem,
                    replyingToReplyId = state.replyingToReplyId,
                    inlineReplyInput = { inlineReplyContent() }
                ).invoke(this)
            }
        }
    }
}

/**
 * A nested reply, indented by its level, with a thread line at its left (ending halfway down for
 * the last one under its parent) and "replying to" its parent's author; then the inline input
 * while it is being answered (isExpanded), then its own nested replies one level deeper. Nested
 * replies are not chosen as the solution (their callers pass a no-op), so onSelectAsSolution is
 * only handed down.
 */
@Composable
internal fun RecursiveNestedReply(
    replyTree: ReplyTree,
    allReplies: Map<String, Reply>,
    onUpvote: (String) -> Unit,
    onSelectAsSolution: (String) -> Unit,
    onReply: (String) -> Unit,
    isProblemSolved: Boolean,
    isProblemAuthor: Boolean,
    problem: Problem?,
    indentLevel: Int,
    isLastInParent: Boolean,
    isExpanded: Boolean,
    replyingToReplyId: String?,
    inlineReplyInput: @Composable () -> Unit
) {
    val reply = replyTree.reply
    // The parent author's name for the "Replying to" line. It is null when the reply has no
    // parentReplyId or the parent is not in allReplies, and then the card leaves that line out.
    val parentName = reply.parentReplyId?.let { allReplies[it] }?.let { DisplayNameHelper.getReplyAuthorName(it, problem) }
    // Read in composition because the drawBehind lambda is not composable and cannot read
    // MaterialTheme itself.
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    // Modifier order matters here. The indentLevel × 20 dp padding sets where drawBehind draws the
    // line, at the left edge of the padded box, and the further 12 dp keeps the card off it. At
    // level 2 the line sits at 40 dp and the card starts at 52 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (indentLevel * 20).dp, top = 6.dp)
            .drawBehind {
                // Only the last child's line stops at half height; the others run the full height
                // to meet the next sibling. The height includes the inline input when it is shown.
                val end = if (isLastInParent) size.height / 2 else size.height
                drawLine(lineColor, Offset(0f, 0f), Offset(0f, end), strokeWidth = 2.dp.toPx())
            }
            .padding(start = 12.dp)
    ) {
        SwipeableReplyCard(onReply = { onReply(reply.id) }, enabled = !isProblemSolved) {
            // Nested cards never get reactions or the solution action, whatever isProblemAuthor
            // is; isProblemAuthor is only passed down the recursion.
            ReplyCard(
                reply = reply,
                problem = problem,
                parentName = parentName,
                isProblemSolved = isProblemSolved,
                canMarkAsSolution = false,
                onUpvote = onUpvote,
                onReply = onReply,
                onSelectAsSolution = onSelectAsSolution,
                reactions = null
            )
        }
        // isExpanded is true only when the caller found replyingToReplyId equal to this reply's
        // id.
        if (isExpanded) {
            inlineReplyInput()
        }
    }
    // Children are emitted after this Column, in the caller's layout, so each draws its own indent
    // and line. Depth has no limit, and the indent grows by 20 dp per level.
    replyTree.nestedReplies.forEachIndexed { index, child ->
        RecursiveNestedReply(
            replyTree = child,
            allReplies = allReplies,
            onUpvote = onUpvote,
            onSelectAsSolution = onSelectAsSolution,
            onReply = onReply,
            isProblemSolved = isProblemSolved,
            isProblemAuthor = isProblemAuthor,
            problem = problem,
            indentLevel = indentLevel + 1,
            isLastInParent = index == replyTree.nestedReplies.size - 1,
            isExpanded = replyingToReplyId == child.reply.id,
            replyingToReplyId = replyingToReplyId,
            inlineReplyInput = inlineReplyInput
        )
    }
}

/**
 * Counts a node plus all of its descendants, recursively, so a leaf counts as 1.
 */
private fun ReplyTree.size(): Int = 1 + nestedReplies.sumOf { it.size() }

/**
 * The card of one reply: author, time and solution mark, the text, optional reactions, and the
 * actions (upvote with its count; "Reply" and "Mark as solution" while the problem is unsolved).
 */
@Composable
private fun ReplyCard(
    reply: Reply,
    problem: Problem?,
    parentName: String?,
    isProblemSolved: Boolean,
    canMarkAsSolution: Boolean,
    onUpvote: (String) -> Unit,
    onReply: (String) -> Unit,
    onSelectAsSolution: (String) -> Unit,
    reactions: (@Composable () -> Unit)?
) {
    // A solution reply gets a light green fill and a green border; any other reply uses the plain
    // surface with no border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (reply.isSolution) CrowdSolveColors.Success.copy(alpha = 0.08f) else CrowdSolveColors.SurfaceVariantLight,
        border = if (reply.isSolution) BorderStroke(1.dp, CrowdSolveColors.Success.copy(alpha = 0.5f)) else null
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AuthorAvatar(DisplayNameHelper.getAvatarLetter(reply), 24)
                Text(
                    text = DisplayNameHelper.getReplyAuthorName(reply, problem),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = DateUtils.getRelativeTimeSpanString(reply.createdAt.time).toString(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (reply.isSolution) {
                    Icon(Icons.Default.CheckCircle, null, Modifier.size(14.dp), tint = CrowdSolveColors.Success)
                    Text("Solution", color = CrowdSolveColors.Success, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            if (parentName != null) {
                Text(
                    text = "Replying to $parentName",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(text = reply.content, style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
            // Nested cards pass null, so nothing is drawn here for them.
            reactions?.invoke()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The semantics label names the button "Upvote" for screen readers, because the
                // icon has no description and the visible text is only the count.
                TextButton(
                    onClick = { onUpvote(reply.id) },
                    modifier = Modifier.semantics { contentDescription = "Upvote" },
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) {
                    // A filled blue thumb when the user has upvoted, an outlined grey one
                    // otherwise.
                    Icon(
                        if (reply.isUpvoted) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (reply.isUpvoted) CrowdSolveColors.PrimaryBlue else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text("  ${reply.upvotes}", fontSize = 13.sp)
                }
                // Reply is hidden once the problem is solved, matching the disabled swipe.
                if (!isProblemSolved) {
                    TextButton(onClick = { onReply(reply.id) }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        Text("Reply", fontSize = 13.sp)
                    }
                }
                if (canMarkAsSolution) {
                    TextButton(onClick = { onSelectAsSolution(reply.id) }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        Text("Mark as solution", fontSize = 13.sp, color = CrowdSolveColors.Success)
                    }
                }
            }
        }
    }
}
