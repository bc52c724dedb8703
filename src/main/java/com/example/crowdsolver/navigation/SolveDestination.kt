package com.example.crowdsolver.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.crowdsolver.ui.main.MainScreen

/**
 * Destination of the screen of problems to solve, inside the main navigation
 */
class SolveDestination(
    private val navController: NavHostController
) {
    /**
     * Same wrapper as MainDestination, but with the solve list as the body inside MainScreen.
     */
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Main content with the navigation bar
        MainScreen(
            navController = navController,
            content = { paddingValues ->
                SolveContent(navController).Content(paddingValues)
            }
        )
    }
}
