/*
 * Builds the app's navigation host and maps every Screen route to its composable. The start
 * destination is chosen once, from whether Firebase Auth already has a user. Leaving auth after
 * success and reaching auth after sign-out both clear the back stack behind them, so Back cannot
 * cross between the signed-in and signed-out parts. The Home, Solve and both problem-detail routes
 * delegate to destination objects' Content. Notifications and Profile are wrapped in MainScreen,
 * which supplies the padding for their content.
 */
package com.example.crowdsolver.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.ui.auth.AuthScreen
import com.example.crowdsolver.ui.main.MainScreen
import com.example.crowdsolver.ui.post.PostProblemScreen
import com.example.crowdsolver.ui.profile.ProfileScreen

/**
 * Every route of Screen. It starts on auth when nobody is signed in, else on home.
 */
@Composable
fun CrowdSolverNavGraph(navController: NavHostController) {
    // remember keeps one repository per composition. The same instance decides the start route and
    // is passed to both problem-detail destinations.
    val authRepository = remember { AuthRepository() }
    // Computed only on first composition. Later sign-in or sign-out does not change it; the
    // navigate calls below handle those moves.
    val startDestination = remember {
        if (authRepository.isAuthenticated()) Screen.Home.route else Screen.Auth.route
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Auth.route) {
            AuthScreen(
                onAuthSuccess = {
                    navController.navigate(Screen.Home.route) {
                        // Removing Auth itself means Back from Home leaves the app instead of
                        // returning to the sign-in form.
                        popUpTo(Screen.Auth.route) { inclusive = true }
                    }
                }
            )
        }

        composable(Screen.Home.route) { entry ->
            with(MainDestination(navController)) { Content(entry) }
        }

        composable(Screen.Solve.route) { entry ->
            with(SolveDestination(navController)) { Content(entry) }
        }

        composable(Screen.Notifications.route) {
            MainScreen(navController = navController) { paddingValues ->
                NotificationsContent(navController).Content(paddingValues)
            }
        }

        composable(Screen.PostProblem.route) {
            PostProblemScreen(
                onBackClick = { navController.popBackStack() },
                onPostSuccess = { navController.popBackStack() }
            )
        }

        composable(Screen.Profile.route) {
            MainScreen(navController = navController) { paddingValues ->
                ProfileScreen(
                    onProblemClick = { problemId ->
                        navController.navigate(Screen.ProblemDetail.createRoute(problemId))
                    },
                    onSignedOut = {
                        navController.navigate(Screen.Auth.route) {
                            // Popping up to the graph root, inclusive, empties the whole stack, so
                            // Auth is the only entry after sign-out.
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    },
                    paddingValues = paddingValues
                )
            }
        }

        // The plain detail route needs only problemId.
        composable(
            Screen.ProblemDetail.route,
            arguments = listOf(navArgument("problemId") { type = NavType.StringType })
        ) { entry ->
            with(ProblemDetailDestination(navController, authRepository)) { Content(entry) }
        }

        // The same destination under a second route that also carries a replyId string argument.
        composable(
            Screen.ProblemDetail.WithReplyId.route,
            arguments = listOf(
                navArgument("problemId") { type = NavType.StringType },
                navArgument("replyId") { type = NavType.StringType }
            )
        ) { entry ->
            with(ProblemDetailDestination(navController, authRepository)) { Content(entry) }
        }
    }
}
