package com.example.crowdsolver.ui.notifications

/**
 * UI state for Notifications.
 */
data class NotificationsUiState(
    val notifications: List<NotificationItem> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val unreadCount: Int = 0
)
