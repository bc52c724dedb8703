package com.example.crowdsolver.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.crowdsolver.ui.notifications.NotificationsScreen
import com.example.crowdsolver.ui.notifications.NotificationsViewModel

/**
 * Content for the notifications screen
 * (inside the top-level navigation)
 */
class NotificationsContent(
    private val navController: NavHostController
) {
    /**
     * Notifications tab body; the view model is scoped to the current owner through viewModel().
     */
    @Composable
    fun Content(paddingValues: PaddingValues) {
        val viewModel: NotificationsViewModel = viewModel()
        
        // Notifications may carry no problem (level-up and badge ones have an empty referenceId);
        // a null or empty problemId makes the click only mark it read, and the tab stays.
        val onNotificationClick = remember(navController) {
            { problemId: String?, replyId: String? ->
                if (!problemId.isNullOrEmpty()) {
                    // A reply id selects the route variant that also carries replyId, which the
                    // detail destination reads as its optional target.
                    val route = if (replyId != null) {
                        Screen.ProblemDetail.WithReplyId.createRoute(problemId, replyId)
                    } else {
                        Screen.ProblemDetail.createRoute(problemId)
                    }
                    // Navigation only happens when a problem id exists, never for a reply id
                    // alone.
                    navController.navigate(route)
                }
            }
        }
        
        // Apply the received padding as a modifier
        NotificationsScreen(
            viewModel = viewModel,
            onNotificationClick = onNotificationClick,
            modifier = Modifier.padding(paddingValues)
        )
    }
}
