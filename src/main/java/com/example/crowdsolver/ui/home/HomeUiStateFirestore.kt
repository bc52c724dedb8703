package com.example.crowdsolver.ui.home

import com.example.crowdsolver.data.model.Problem

/**
 * State of the home feed. isLoading starts true so the first screen is the loader; hasMore starts
 * true so the first page load is tried. selectedSort holds the tab name the UI sends.
 */
data class HomeUiStateFirestore(
    val problems: List<Problem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val isRefreshing: Boolean = false,
    val selectedSort: String = "Trending",
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val bookmarkedProblems: Set<String> = emptySet()
)
