/*
 * Builds the scaffold body of a problem detail screen as a lambda that takes the scaffold's
 * padding and reads the shared uiState whenever it runs. It shows one of three layouts: a centered
 * spinner while loading, a centered message when no problem is loaded, or a lazy list. The list
 * stacks a header, optional voting options, the description, then either an outcome card or an
 * author-only prompt that can set showOutcomeDialog, and finally a replies header followed by an
 * empty-replies message or one row per entry in replyTree.
 */
package com.example.crowdsolver.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.crowdsolver.ui.components.OutcomeCard
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors

private val PAD_VALUES = PaddingValues(vertical = 0.dp)

/**
 * Returns the content instead of drawing it, so the caller can pass it straight to a scaffold;
 * nothing is composed until the scaffold invokes the lambda with its padding.
 */
@Composable
internal fun PremiumProblemDetailContent(
    viewModel: ProblemDetailViewModel,
    listState: LazyListState,
    uiState: State<ProblemDetailUiState>,
    showOutcomeDialog: MutableState<Boolean>
): @Composable ((PaddingValues) -> Unit) =
    { paddingValues ->
        // The outcome sharing dialog that showOutcomeDialog opens is composed by ProblemDetailScreen,
        // outside this body: the scaffold composes its content while measuring.
        if (uiState.value.isLoading) {
            // Loading is checked first, so the spinner wins even when a problem from an earlier
            // load is still in the state.
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = CrowdSolveColors.PrimaryBlue)
            }
        } else if (uiState.value.problem == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Problem not found",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            // The scaffold padding goes on the modifier, so the list stays clear of the bars;
            // contentPadding adds nothing further.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PAD_VALUES,
                verticalArrangement = Arrangement.spacedBy(0.dp),
                state = listState
            ) {
                // Header Section
                item {
                    ProblemHeader(uiState)
                }

                // Voting Interface
                uiState.value.problem?.let { problem ->
                    if (problem.votingType != null) {
                        // The problem is re-read through let because uiState.value is a property
                        // getter, which Kotlin will not smart-cast after the earlier null check.
                        item {
                            VotingOptions(problem, viewModel)
                        }
                    }

                    // Problem Description
                    item {
                        ProblemDescription(problem, viewModel)
                    }

                    // Outcome (if exists)
                    if (problem.outcome != null) {
                        // The outcome card and the share prompt exclude each other, since the
                        // prompt needs a null outcome.
                        item {
                            OutcomeCard(problem.outcome, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                        }
                    }

                    // Share outcome prompt for author (if no outcome yet)
                    if (uiState.value.isCurrentUserProblemAuthor && problem.outcome == null) {
                        item {
                            ShareOutcomePrompt(showOutcomeDialog)
                        }
                    }
                }

                // Replies Section Header
                item {
                    ReplyListHeader(uiState)
                }

                // Replies
                if (uiState.value.replyTree.isEmpty()) {
                    // An empty tree still yields one item, so the replies header is never the last
                    // thing in the list.
                    item {
                        NoRepliesMessage(viewModel, uiState)
                    }
                } else {
                    // Rows are keyed by reply id, so each row keeps its state when the tree
                    // changes; ids must be unique, as LazyColumn rejects duplicate keys.
                    itemsIndexed(
                        uiState.value.replyTree,
                        key = { _, replyNode -> replyNode.reply.id }
                    ) { index, replyNode ->
                        ReplyTreeItem(replyNode, viewModel, uiState)
                    }

                }
            }
        }
    }
