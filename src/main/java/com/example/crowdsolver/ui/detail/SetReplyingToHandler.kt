package com.example.crowdsolver.ui.detail

import android.util.Log
import androidx.compose.runtime.State

/**
 * Set Replying To Handler
 * Handles setting the reply context
 */
internal class SetReplyingToHandler(
    private val viewModel: ProblemDetailViewModel,
    private val uiState: State<ProblemDetailUiState>
) : (String) -> Unit {
    /**
     * Like marking a solution, this fails fast with a null problem rather than silently doing
     * nothing.
     */
    override fun invoke(replyId: String) {
        // SAFETY: Only allow replying if problem is not solved
        val currentProblem = screenState(uiState).problem!!
        if (!currentProblem.solved) {
            // Logged before the state change so the requested id shows up even if the view model
            // rejects it.
            Log.d("CrowdSolver", "Setting replyingTo to: $replyId")
            viewModel.setReplyingTo(replyId)
        }
    }
}
