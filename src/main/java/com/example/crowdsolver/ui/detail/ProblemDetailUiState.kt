package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.UserLevel

/**
 * UI state for problem detail screen
 */
data class ProblemDetailUiState(
    val problem: Problem? = null,
    val replies: List<Reply> = emptyList(),
    val replyTree: List<ReplyTree> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val isPostingReply: Boolean = false,
    val replyError: String? = null,
    val isCurrentUserProblemAuthor: Boolean = false,
    val replyingToReplyId: String? = null,
    val isAnonymous: Boolean = false,
    val isMarkingSolution: Boolean = false,
    val markingSolutionReplyId: String? = null,
    val isGeneratingAIResponse: Boolean = false,
    val aiError: String? = null,
    val isAIConfigured: Boolean = false,
    // A level reached by the solution's author while marking it; shown as a celebration
    val newLevel: UserLevel? = null
)
