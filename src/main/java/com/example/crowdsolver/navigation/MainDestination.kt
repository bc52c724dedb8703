package com.example.crowdsolver.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.crowdsolver.ui.main.MainScreen

/**
 * Main destination of the app, which handles the bottom bar navigation
 */
class MainDestination(
    private val navController: NavHostController
) {
    /**
     * Wraps the home content in MainScreen, which shares the bottom bar with other top-level
     * destinations.
     */
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Main content with the navigation bar
        MainScreen(
            navController = navController,
            content = { paddingValues ->
                MainScreenContent(navController).Content(paddingValues)
            }
        )
    }
}
