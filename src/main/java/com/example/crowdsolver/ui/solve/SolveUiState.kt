package com.example.crowdsolver.ui.solve

import com.example.crowdsolver.data.model.Problem

/**
 * State of SolveViewModel. isLoading starts true because init begins collecting at once; hasMore
 * starts true until a page says otherwise; hasLoadedMore marks that pages were appended, so stream
 * emissions merge into them instead of replacing them.
 */
data class SolveUiState(
    val problems: List<Problem> = emptyList(),
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val hasMore: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasLoadedMore: Boolean = false
)
