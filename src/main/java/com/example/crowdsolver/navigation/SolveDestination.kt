package com.example.crowdsolver.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.crowdsolver.ui.main.MainScreen

/**
 * Destino de la pantalla de problemas por resolver dentro de la navegación principal
 */
class SolveDestination(
    private val navController: NavHostController
) {
    /**
     * Same wrapper as MainDestination, but with the solve list as the body inside MainScreen.
     */
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Contenido principal con la barra de navegación
        MainScreen(
            navController = navController,
            content = { paddingValues ->
                SolveContent(navController).Content(paddingValues)
            }
        )
    }
}
