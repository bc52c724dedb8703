package com.example.crowdsolver.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.crowdsolver.ui.solve.SolveScreen

/**
 * Content shown inside the top-level navigation
 * (for the section of problems to solve)
 */
class SolveContent(
    private val navController: NavHostController
) {
    /**
     * Body of the solve tab; the click only needs a problem id to build the detail route.
     */
    @Composable
    fun Content(paddingValues: PaddingValues) {
        // Remembered per controller so SolveScreen receives a stable callback between
        // recompositions.
        val onProblemClick = remember(navController) {
            { problemId: String ->
                // Navigate to the problem detail
                navController.navigate(Screen.ProblemDetail.createRoute(problemId))
            }
        }
        
        SolveScreen(
            onProblemClick = onProblemClick,
            paddingValues = paddingValues
        )
    }
}
