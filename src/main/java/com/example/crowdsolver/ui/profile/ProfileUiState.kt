package com.example.crowdsolver.ui.profile

import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.User

/**
 * UI state for the Profile screen
 */
data class ProfileUiState(
    val user: User? = null,
    val problemsPosted: Int = 0,
    val repliesGiven: Int = 0,
    val solutionsMarked: Int = 0,
    val upvotesReceived: Int = 0,
    val userProblems: List<Problem> = emptyList(),
    val bookmarkedProblems: List<Problem> = emptyList(),
    val isLoading: Boolean = true,
    val isLoadingMoreUserProblems: Boolean = false,
    val isLoadingMoreBookmarks: Boolean = false,
    val hasMoreUserProblems: Boolean = true,
    val hasMoreBookmarks: Boolean = true,
    val errorMessage: String? = null
)
