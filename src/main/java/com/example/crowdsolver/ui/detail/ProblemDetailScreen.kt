package com.example.crowdsolver.ui.detail

import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.example.crowdsolver.data.model.Outcome
import com.example.crowdsolver.ui.components.LevelUpCelebration
import com.example.crowdsolver.ui.components.OutcomeSharingDialog
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The state's current value; the detail pieces read the screen's state through this.
 */
fun screenState(uiState: State<ProblemDetailUiState>): ProblemDetailUiState = uiState.value

/**
 * A problem with its replies: a top bar with back, PremiumProblemDetailContent as the body and the
 * reply input at the bottom (hidden while answering a reply inline, and once the problem is
 * solved). With a targetReplyId the list scrolls to that reply's thread once it is loaded.
 * Errors show in a snackbar; the outcome dialog and, for a level reached while marking the
 * solution, the celebration show over the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProblemDetailScreen(
    problemId: String,
    viewModel: ProblemDetailViewModel,
    targetReplyId: String?,
    onBackClick: () -> Unit
) {
    val uiState = viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val showOutcomeDialog = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(problemId, targetReplyId) {
        if (targetReplyId != null) {
            val index = snapshotFlow { replyItemIndex(uiState.value, targetReplyId) }.filterNotNull().first()
            listState.scrollToItem(index)
        }
    }

    val error = uiState.value.error
    LaunchedEffect(error) {
        if (error != null) {
            snackbarHostState.showSnackbar(error)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Problem", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        bottomBar = {
            val state = uiState.value
            val problem = state.problem
            if (problem != null && !problem.solved && state.replyingToReplyId == null) {
                // Replies in anonymous problems are always anonymous
                InlineReplyInput(
                    onReplySubmit = { content, isAnonymous ->
                        viewModel.postReply(content, null, problem.isAnonymous || isAnonymous)
                    },
                    isPostingReply = state.isPostingReply,
                    replyError = state.replyError,
                    isAnonymous = problem.isAnonymous || state.isAnonymous,
                    onToggleAnonymous = viewModel::toggleAnonymous,
                    toggleEnabled = !problem.isAnonymous,
                    modifier = Modifier.navigationBarsPadding().imePadding()
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = PremiumProblemDetailContent(viewModel, listState, uiState, showOutcomeDialog)
    )

    // Outcome sharing dialog
    val currentProblem = uiState.value.problem
    if (showOutcomeDialog.value && currentProblem != null) {
        // Remembered per view model so the dialog gets the same lambda across recompositions
        // instead of a new one each time.
        val onShareOutcome = remember(viewModel) {
            { outcome: Outcome ->
                viewModel.shareOutcome(outcome)
            }
        }

        OutcomeSharingDialog(
            problemTitle = currentProblem.title,
            votingType = currentProblem.votingType,
            voteOptions = currentProblem.voteOptions,
            onDismiss = { showOutcomeDialog.value = false },
            onShare = onShareOutcome
        )
    }

    uiState.value.newLevel?.let { level ->
        LevelUpCelebration(newLevel = level, onDismiss = viewModel::clearLevelUp)
    }
}

/**
 * The list index of the item holding the reply's top-level thread, counted the way
 * PremiumProblemDetailContent lays the list out (header, voting, description, outcome or share
 * prompt, replies header, then one item per thread); null until the problem and the reply are in.
 */
private fun replyItemIndex(state: ProblemDetailUiState, replyId: String): Int? {
    val problem = state.problem ?: return null
    val threadIndex = state.replyTree.indexOfFirst { it.contains(replyId) }
    if (threadIndex < 0) return null
    val itemsBefore = 3 +
        (if (problem.votingType != null) 1 else 0) +
        (if (problem.outcome != null) 1 else 0) +
        (if (state.isCurrentUserProblemAuthor && problem.outcome == null) 1 else 0)
    return itemsBefore + threadIndex
}

private fun ReplyTree.contains(replyId: String): Boolean =
    reply.id == replyId || nestedReplies.any { it.contains(replyId) }
