package com.example.crowdsolver.ui.notifications

/**
 * Notification item model.
 */
data class NotificationItem(
    val id: String,
    val type: NotificationType,
    val title: String,
    val message: String,
    val timestamp: String,
    val isRead: Boolean = false,
    val referenceId: String? = null, // ID of the referenced item (e.g. problemId)
    val replyId: String? = null // ID of the reply, if any
)
