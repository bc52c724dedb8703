/*
 * Starts a repository refresh of problems and suspends until that refresh returns.
 */
package com.example.crowdsolver.domain.usecase

import com.example.crowdsolver.domain.repository.ProblemRepository

class RefreshProblemsUseCase(
    private val repository: ProblemRepository
) {
    suspend operator fun invoke() {
        repository.refreshProblems()
    }
}
