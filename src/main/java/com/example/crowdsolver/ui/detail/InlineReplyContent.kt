package com.example.crowdsolver.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.crowdsolver.ui.utils.DisplayNameHelper

/**
 * Inline Reply Content
 * Renders the inline reply input when replying to a specific reply
 */
internal class InlineReplyContent(
    private val uiState: State<ProblemDetailUiState>,
    private val viewModel: ProblemDetailViewModel
) {
    @Composable
    operator fun invoke() {
        // The solved check sits inside the replying check, so the problem is only required while a
        // reply target is set.
        if (screenState(uiState).replyingToReplyId != null) {
            // SAFETY: Only show reply input if problem is not solved
            val currentProblem = screenState(uiState).problem!!
            if (!currentProblem.solved) {
            // Remember reply action to avoid recreating on every recomposition
            val onReplySubmit = remember(uiState, viewModel) { { content: String, isAnonymous: Boolean -> 
                val problem = screenState(uiState).problem
                // SAFETY: If problem is anonymous, reply must also be anonymous
                val finalIsAnonymous = (problem?.isAnonymous ?: false) || isAnonymous
                // The reply target is read when the lambda runs, not when it was remembered, so a
                // changed target is still used.
                viewModel.postReply(
                    content, 
                    screenState(uiState).replyingToReplyId,
                    finalIsAnonymous
                )
            } }
            
            // Name of the author of the reply being answered
            val replyingToName = screenState(uiState).replies.find { it.id == screenState(uiState).replyingToReplyId }?.let { reply ->
                DisplayNameHelper.getReplyAuthorName(reply, screenState(uiState).problem)
            }
            
            // Remember cancel action
            val onCancelReply = remember(viewModel) { { viewModel.cancelReplying() } }
            
            // Anonymous settings
            val isProblemAnonymous = screenState(uiState).problem?.isAnonymous ?: false
            // An anonymous problem forces anonymity on, whatever the user's own toggle says.
            val isAnonymous = isProblemAnonymous || (screenState(uiState).isAnonymous)
            // Guarded here as well as by toggleEnabled, so the user flag cannot flip while the
            // problem is anonymous.
            val toggleAnonymousAction = remember(uiState, viewModel) { { 
                val problem = screenState(uiState).problem
                if (!(problem?.isAnonymous ?: false)) {
                    viewModel.toggleAnonymous()
                }
                // Gives the lambda a Unit result, since the if statement yields no value on its
                // own.
                Unit
            } }
            val toggleEnabled = !(screenState(uiState).problem?.isAnonymous ?: false)
            
                InlineReplyInput(
                    onReplySubmit = onReplySubmit,
                    isPostingReply = screenState(uiState).isPostingReply,
                    replyError = screenState(uiState).replyError,
                    replyingToName = replyingToName,
                    onCancelReply = onCancelReply,
                    isAnonymous = isAnonymous,
                    onToggleAnonymous = toggleAnonymousAction,
                    toggleEnabled = toggleEnabled
                )
            }
        }
    }
}
