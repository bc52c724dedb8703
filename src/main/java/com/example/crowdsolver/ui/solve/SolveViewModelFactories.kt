package com.example.crowdsolver.ui.solve

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository

/**
 * SolveViewModel needs a FirestoreProblemRepository, so viewModel() gets this factory.
 */
class SolveViewModelFactory(
    private val repository: FirestoreProblemRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SolveViewModel(repository) as T
}

/**
 * OngoingConversationsViewModel needs a FirestoreProblemRepository, so viewModel() gets this
 * factory.
 */
class OngoingConversationsViewModelFactory(
    private val repository: FirestoreProblemRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        OngoingConversationsViewModel(repository) as T
}
