package com.example.crowdsolver.ui.detail

import androidx.compose.runtime.State

/**
 * Mark As Solution Handler
 * Handles marking reply as solution
 */
internal class MarkAsSolutionHandler(
    private val viewModel: ProblemDetailViewModel,
    private val uiState: State<ProblemDetailUiState>
) : (String) -> Unit {
    /**
     * Throws if the screen state has no problem loaded, so this must only be wired up once the
     * problem is present.
     */
    override fun invoke(replyId: String) {
        // SAFETY: Only allow solution marking if problem is not solved
        val currentProblem = screenState(uiState).problem!!
        // A solved problem ignores further marking, so only the first accepted solution takes
        // effect.
        if (!currentProblem.solved) {
            viewModel.markAsSolution(replyId)
        }
    }
}
