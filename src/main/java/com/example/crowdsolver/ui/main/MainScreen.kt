/*
 * Wraps each screen in a Scaffold whose bottom bar follows the nav controller's current route and
 * shows the unread notification count as a badge. The route is read from the current back stack
 * entry and checked by shouldShowBottomNav to decide whether the bar is drawn. Tab taps go back to
 * the nav controller; most tabs clear their own earlier entry first. The Scaffold's padding is
 * passed on to the given content.
 */
package com.example.crowdsolver.ui.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.example.crowdsolver.ui.components.BottomNavItem
import com.example.crowdsolver.ui.components.CrowdSolveBottomNavigation
import com.example.crowdsolver.ui.notifications.NotificationsViewModel

@Composable
fun MainScreen(
    navController: NavHostController,
    content: @Composable (PaddingValues) -> Unit
) {
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Until a back stack entry exists, the route is treated as "home", so the bar is shown before
    // the first destination resolves.
    val currentRoute = navBackStackEntry?.destination?.route ?: "home"

    // collectAsState recomposes the bar whenever the view model's state changes, which keeps the
    // badge count current.
    val notificationsViewModel: NotificationsViewModel = viewModel()
    val notificationsState by notificationsViewModel.uiState.collectAsState()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            if (shouldShowBottomNav(currentRoute)) {
                val unreadCount = notificationsState.unreadCount

                CrowdSolveBottomNavigation(
                    currentRoute = currentRoute,
                    onNavigate = { route ->
                        when (route) {
                            BottomNavItem.Home.route -> {
                                navController.navigate(route) {
                                    // Pops this route's existing entry and everything above it
                                    // before pushing a new one, so Home → Profile → Home leaves a
                                    // single Home entry; if the route is not on the back stack,
                                    // nothing is popped.
                                    popUpTo(BottomNavItem.Home.route) {
                                        inclusive = true
                                    }
                                }
                            }

                            BottomNavItem.Solve.route -> {
                                navController.navigate(route) {
                                    popUpTo(BottomNavItem.Solve.route) {
                                        inclusive = true
                                    }
                                }
                            }

                            BottomNavItem.Post.route -> {
                                // Opens "post_problem" rather than the item's route, with no pop
                                // options, so each tap pushes another entry.
                                navController.navigate("post_problem") {
                                }
                            }

                            BottomNavItem.Notifications.route -> {
                                navController.navigate(route) {
                                    popUpTo(BottomNavItem.Notifications.route) {
                                        inclusive = true
                                    }
                                }
                            }

                            BottomNavItem.Profile.route -> {
                                navController.navigate(route) {
                                    popUpTo(BottomNavItem.Profile.route) {
                                        inclusive = true
                                    }
                                }
                            }
                        }
                    },
                    notificationBadgeCount = unreadCount,
                    solveBadgeCount = 0
                )
            }
        }
    ) { paddingValues ->
        content(paddingValues)
    }
}

/**
 * "problem_detail/42" or "auth" gives false; "home" gives true.
 */
private fun shouldShowBottomNav(route: String?): Boolean {
    return route != null &&
            route != "auth" &&
            !route.startsWith("problem_detail")
}
