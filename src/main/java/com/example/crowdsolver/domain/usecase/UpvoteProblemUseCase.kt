/*
 * Forwards an upvote for one problem id to the repository and returns its Result unchanged.
 */
package com.example.crowdsolver.domain.usecase

import com.example.crowdsolver.domain.repository.ProblemRepository

class UpvoteProblemUseCase(
    private val repository: ProblemRepository
) {
    suspend operator fun invoke(problemId: String): Result<Unit> {
        return repository.upvoteProblem(problemId)
    }
}
