/*
 * Takes each emitted problem and writes it into the view model's UI state, ending loading and
 * working out again whether the signed-in user wrote it.
 */
package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.data.model.Problem
import kotlinx.coroutines.flow.FlowCollector

internal class ProblemFlowCollector(
    private val viewModel: ProblemDetailViewModel
) : FlowCollector<Problem?> {
    override suspend fun emit(value: Problem?) {
        val currentUserId = viewModel.authRepository.currentUserId
        // A null problem or no signed-in user gives false.
        val isAuthor = value != null && currentUserId != null &&
            value.authorId == currentUserId
        viewModel._uiState.value = viewModel._uiState.value.copy(
            problem = value,
            isLoading = false,
            isCurrentUserProblemAuthor = isAuthor
        )
    }
}
