package com.example.crowdsolver.data.model

import java.util.Date

/**
 * Tracks engagement, tone, and last activity time of a problem's conversation.
 */
data class OngoingConversation(
    val problem: Problem,
    val latestReply: Reply? = null,
    val replyCount: Int = 0,
    val lastActivityAt: Date = problem.createdAt,
    val tone: ConversationTone = ConversationTone.CALM
)
