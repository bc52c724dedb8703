/*
 * Takes each emitted reply list, builds its tree through the view model and stores both in the UI
 * state.
 */
package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.data.model.Reply
import kotlinx.coroutines.flow.FlowCollector

internal class RepliesFlowCollector(
    private val viewModel: ProblemDetailViewModel
) : FlowCollector<List<Reply>> {
    override suspend fun emit(value: List<Reply>) {
        val replyTree = viewModel.organizeRepliesIntoTree(value)
        // Each emission clears any earlier error.
        viewModel._uiState.value = viewModel._uiState.value.copy(
            replies = value,
            replyTree = replyTree,
            error = null
        )
    }
}
