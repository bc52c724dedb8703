/*
 * Collects the view model's state and passes its notifications, loading flag and error to
 * PremiumNotificationsScreen, with a click handler that resolves a notification ID to its item
 * before acting.
 */
package com.example.crowdsolver.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Notifications screen: marks a clicked notification as read and forwards its
 * reference and reply IDs to [onNotificationClick].
 */
@Composable
fun NotificationsScreen(
    viewModel: NotificationsViewModel = viewModel(),
    onNotificationClick: (referenceId: String?, replyId: String?) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on the view model and callback, so the handler keeps its identity across
    // recompositions and is rebuilt only when either changes.
    val handleNotificationClick = remember(viewModel, onNotificationClick) {
        { notificationId: String ->
            val notification = uiState.notifications.find { it.id == notificationId }
            // An ID missing from the current list is ignored: nothing is marked read and the
            // callback is not invoked.
            if (notification != null) {
                if (!notification.isRead) {
                    viewModel.markAsRead(notificationId)
                }
                onNotificationClick(notification.referenceId, notification.replyId)
            }
        }
    }

    PremiumNotificationsScreen(
        notifications = uiState.notifications,
        isLoading = uiState.isLoading,
        error = uiState.error,
        onNotificationClick = handleNotificationClick,
        modifier = modifier
    )
}
