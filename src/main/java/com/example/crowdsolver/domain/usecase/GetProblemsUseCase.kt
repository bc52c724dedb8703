/*
 * Hands callers the repository's problem Flow unchanged, so collectors receive each list the
 * repository emits.
 */
package com.example.crowdsolver.domain.usecase

import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.domain.repository.ProblemRepository
import kotlinx.coroutines.flow.Flow

class GetProblemsUseCase(
    private val repository: ProblemRepository
) {
    operator fun invoke(): Flow<List<Problem>> {
        return repository.getProblems()
    }
}
