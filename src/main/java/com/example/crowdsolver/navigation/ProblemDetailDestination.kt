/*
 * Reads problemId and an optional replyId from the back stack entry, builds a
 * ProblemDetailViewModel through an inline factory that injects the auth repository, and shows
 * ProblemDetailScreen, whose back action pops the stack.
 */
package com.example.crowdsolver.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.ui.detail.ProblemDetailScreen
import com.example.crowdsolver.ui.detail.ProblemDetailViewModel

/**
 * Problem detail destination.
 */
class ProblemDetailDestination(
    private val navController: NavHostController,
    private val authRepository: AuthRepository
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // A missing argument bundle or problemId becomes an empty string, which is then handed to
        // both the ViewModel and the screen.
        val problemId = backStackEntry.arguments?.getString("problemId") ?: ""
        // replyId stays null when absent and reaches the screen as targetReplyId.
        val replyId = backStackEntry.arguments?.getString("replyId")
        
        // Create the ViewModel with a custom factory
        val viewModel: ProblemDetailViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always returns a ProblemDetailViewModel; the
                // cast holds because this viewModel call asks for that type.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ProblemDetailViewModel(problemId = problemId, authRepository = authRepository) as T
            }
        )
        
        ProblemDetailScreen(
            problemId = problemId,
            viewModel = viewModel,
            targetReplyId = replyId,
            onBackClick = { navController.popBackStack() }
        )
    }
}
