/*
 * Enumerates the five kinds of notification a NotificationItem can carry.
 */
package com.example.crowdsolver.ui.notifications

/**
 * Types of notifications.
 */
enum class NotificationType {
    REPLY,
    UPVOTE,
    SOLUTION,
    BADGE,
    LEVEL_UP
}
