/*
 * Builds the home tab body: HomeScreen's problem and post clicks become navigation calls on the
 * shared controller, and the bar's padding is passed through as contentPadding.
 */
package com.example.crowdsolver.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.crowdsolver.ui.home.HomeScreen

/**
 * Content shown inside the top-level navigation
 */
class MainScreenContent(
    private val navController: NavHostController
) {
    @Composable
    fun Content(paddingValues: PaddingValues) {
        // Keying remember on navController keeps the same lambda across recompositions until the
        // controller changes, so HomeScreen gets a stable callback.
        val onProblemClick = remember(navController) {
            { problemId: String ->
                navController.navigate(Screen.ProblemDetail.createRoute(problemId))
            }
        }
        
        val onPostProblem = remember(navController) {
            {
                navController.navigate(Screen.PostProblem.route)
            }
        }
        
        HomeScreen(
            onProblemClick = onProblemClick,
            onPostClick = onPostProblem,
            contentPadding = paddingValues
        )
    }
}
