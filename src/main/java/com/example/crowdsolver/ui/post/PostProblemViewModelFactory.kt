/*
 * Builds PostProblemViewModel from the repository it was given. create ignores modelClass and
 * casts the result, so it must only be asked for PostProblemViewModel.
 */
package com.example.crowdsolver.ui.post

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository

/**
 * PostProblemViewModel needs a FirestoreProblemRepository, so viewModel() gets this factory.
 */
class PostProblemViewModelFactory(
    private val repository: FirestoreProblemRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PostProblemViewModel(repository) as T
}
