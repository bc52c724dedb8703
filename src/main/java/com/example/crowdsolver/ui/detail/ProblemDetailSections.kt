/*
 * Builds the fixed sections above a problem's reply list, plus the round avatar that reply cards
 * also use. Sections that need the whole screen state take the State and read it through
 * screenState, so they read its value in their own composition and recompose when it changes.
 * Sections that need only the problem take the loaded Problem and the view model. User actions go
 * to the view model (vote, addReaction, generateAIResponse, clearAIError), except the outcome
 * prompt, which sets the MutableState that ProblemDetailScreen owns and watches. The image
 * viewer's open page is kept in a remembered value inside the description.
 */
package com.example.crowdsolver.ui.detail

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.components.FullScreenImageViewer
import com.example.crowdsolver.ui.components.PromptCard
import com.example.crowdsolver.ui.components.ReactionBar
import com.example.crowdsolver.ui.components.VotingCard
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing
import com.example.crowdsolver.ui.theme.interFontFamily
import com.example.crowdsolver.ui.utils.DisplayNameHelper

/**
 * Category, solved mark, title, and the author with the time of posting.
 */
@Composable
internal fun ProblemHeader(uiState: State<ProblemDetailUiState>) {
    // Returns without drawing anything while the problem is still null, so the header only appears
    // once the problem is loaded.
    val problem = screenState(uiState).problem ?: return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Category chip: the brand blue at 10% alpha behind text in full brand blue, so the
            // chip stays in the theme color at a lighter shade.
            Surface(shape = RoundedCornerShape(8.dp), color = CrowdSolveColors.PrimaryBlue.copy(alpha = 0.1f)) {
                Text(
                    text = problem.category,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = CrowdSolveColors.PrimaryBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The solved badge is drawn only when problem.solved is true; an unsolved problem
            // shows the category chip alone in this row.
            if (problem.solved) {
                Surface(shape = RoundedCornerShape(8.dp), color = CrowdSolveColors.Success.copy(alpha = 0.12f)) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.CheckCircle, null, Modifier.size(14.dp), tint = CrowdSolveColors.Success)
                        Text("Solved", color = CrowdSolveColors.Success, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        Text(
            text = problem.title,
            style = MaterialTheme.typography.headlineSmall,
            fontFamily = interFontFamily,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Avatar at 28 dp, so AuthorAvatar draws its letter at 28 × 0.45 = 12.6 sp.
            AuthorAvatar(DisplayNameHelper.getAvatarLetter(problem), 28)
            Text(
                text = DisplayNameHelper.getProblemAuthorName(problem),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold
            )
            // getRelativeTimeSpanString compares createdAt's epoch milliseconds with the current
            // time and gives text such as "5 minutes ago". It is worked out again only when this
            // header recomposes.
            Text(
                text = DateUtils.getRelativeTimeSpanString(problem.createdAt.time).toString(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * The problem's quick vote; a tap stores the user's vote.
 */
@Composable
internal fun VotingOptions(problem: Problem, viewModel: ProblemDetailViewModel) {
    // All vote data comes straight from the Problem passed in and no local copy is kept. The
    // highlighted userVote therefore changes only when a new Problem reaches this call.
    VotingCard(
        votingType = problem.votingType,
        voteOptions = problem.voteOptions,
        votes = problem.votes,
        userVote = problem.userVote,
        onVote = { option -> viewModel.vote(option) },
        modifier = Modifier.padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.sm)
    )
}

/**
 * The description, the images (a tap opens them full screen at that image) and the reactions.
 */
@Composable
internal fun ProblemDescription(problem: Problem, viewModel: ProblemDetailViewModel) {
    // Index of the image the full-screen viewer opens at, where null means the viewer is closed.
    // It uses remember, not rememberSaveable, so it is lost whenever this composable leaves
    // composition.
    var viewerPage by remember { mutableStateOf<Int?>(null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.md)
    ) {
        Text(
            text = problem.description,
            style = MaterialTheme.typography.bodyLarge,
            lineHeight = 24.sp
        )
        // With no image URLs the strip is skipped entirely, so no empty scroll row takes up space.
        if (problem.imageUrls.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
            ) {
                // Each thumbnail is a 120 dp cropped square. The label uses index + 1, so index 0
                // reads "Image 1", while the tap stores the 0-based index that the viewer takes as
                // initialPage.
                problem.imageUrls.forEachIndexed { index, url ->
                    AsyncImage(
                        model = url,
                        contentDescription = "Image ${index + 1}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { viewerPage = index }
                    )
                }
            }
        }
        // showHint = true is passed only here; the ReactionBar on reply cards is called without
        // it.
        ReactionBar(
            reactions = problem.reactions,
            userReactions = problem.userReactions,
            onReactionClick = { type -> viewModel.addReaction(type) },
            showHint = true
        )
    }
    // The viewer sits after the Column, outside its layout, and shows only while viewerPage holds
    // an index. Its onDismiss resets the index to null, which removes the viewer.
    viewerPage?.let { page ->
        FullScreenImageViewer(imageUrls = problem.imageUrls, initialPage = page, onDismiss = { viewerPage = null })
    }
}

/**
 * Asks the author, while no outcome is shared, to tell what happened; opens the sharing dialog.
 */
@Composable
internal fun ShareOutcomePrompt(showOutcomeDialog: MutableState<Boolean>) {
    // The prompt only sets the flag. ProblemDetailScreen reads the same MutableState, shows
    // OutcomeSharingDialog while it is true, and sets it back to false on dismiss.
    Box(Modifier.padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.sm)) {
        PromptCard(
            title = "How did it turn out?",
            description = "Share what happened so others can learn from it.",
            actionLabel = "Share outcome",
            onActionClick = { showOutcomeDialog.value = true }
        )
    }
}

/**
 * "Replies" with the number of replies.
 */
@Composable
internal fun ReplyListHeader(uiState: State<ProblemDetailUiState>) {
    // Counts the flat replies list, not the number of top-level threads in replyTree.
    val count = screenState(uiState).replies.size
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Replies", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A count of zero shows no badge, leaving only the "Replies" title.
        if (count > 0) {
            Text(
                text = "$count",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(CrowdSolveColors.PrimaryBlue.copy(alpha = 0.1f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = CrowdSolveColors.PrimaryBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Shown while the problem has no replies, with the AI helper button: it shows progress while the
 * helper's reply is generated and the AI error until dismissed.
 */
@Composable
internal fun NoRepliesMessage(viewModel: ProblemDetailViewModel, uiState: State<ProblemDetailUiState>) {
    // One snapshot per composition, so the button state, its label and the error row all come from
    // the same values.
    val state = screenState(uiState)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CrowdSolveSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
    ) {
        Icon(
            Icons.Outlined.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
        Text("No replies yet", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            text = "Be the first to help, or ask the AI helper for a first suggestion.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // Disabled while isGeneratingAIResponse is true, so repeated taps do not call
        // generateAIResponse again until that flag clears.
        OutlinedButton(
            onClick = { viewModel.generateAIResponse() },
            enabled = !state.isGeneratingAIResponse
        ) {
            // The two leading spaces in each label put a gap between the spinner or icon and the
            // text.
            if (state.isGeneratingAIResponse) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("  Asking the AI helper…")
            } else {
                Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
                Text("  Ask the AI helper")
            }
        }
        // The error row stays until Dismiss calls clearAIError. It is shown whenever aiError is
        // set, whether or not generation is still running.
        state.aiError?.let { aiError ->
            Surface(shape = RoundedCornerShape(8.dp), color = CrowdSolveColors.Error.copy(alpha = 0.1f)) {
                Row(
                    modifier = Modifier.padding(start = CrowdSolveSpacing.md),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text the remaining width, so a long message wraps and
                    // Dismiss keeps its place at the end.
                    Text(aiError, modifier = Modifier.weight(1f), color = CrowdSolveColors.Error, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { viewModel.clearAIError() }) { Text("Dismiss") }
                }
            }
        }
    }
}

/**
 * A round avatar with the author's initial on the brand gradient.
 */
@Composable
internal fun AuthorAvatar(letter: String, sizeDp: Int) {
    // clip comes before background, so the gradient is painted only inside the circle; the size is
    // given in whole dp.
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(CrowdSolveColors.PrimaryGradientStart, CrowdSolveColors.PrimaryGradientEnd)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The letter scales with the avatar at 0.45 × sizeDp in sp, for example 24 gives 10.8 sp
        // and 28 gives 12.6 sp.
        Text(letter, color = Color.White, fontWeight = FontWeight.Bold, fontSize = (sizeDp * 0.45f).sp)
    }
}
