/*
 * Creates the home feed view model by hand so the repository can be passed to its constructor,
 * which the provider cannot do by default for a constructor with arguments.
 */
package com.example.crowdsolver.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository

/**
 * Builds HomeViewModelFirestore, whose constructor needs the repository.
 */
class HomeViewModelFirestoreFactory(
    private val repository: FirestoreProblemRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a request for a supertype of HomeViewModelFirestore. Every
        // other class falls through to the exception.
        if (modelClass.isAssignableFrom(HomeViewModelFirestore::class.java)) {
            return HomeViewModelFirestore(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
