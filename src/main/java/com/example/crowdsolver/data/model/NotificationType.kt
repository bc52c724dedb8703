/*
 * Names the kinds of event a Notification can report.
 */
package com.example.crowdsolver.data.model

enum class NotificationType {
    REPLY_TO_PROBLEM,
    REPLY_MARKED_SOLVED,
    LEVEL_UP,
    MENTION,
    BADGE_UNLOCKED,
    UPVOTE
}
