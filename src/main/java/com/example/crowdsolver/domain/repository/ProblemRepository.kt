/*
 * Contract for observing a problem list, refreshing it, and toggling an upvote that returns a
 * Result.
 */
package com.example.crowdsolver.domain.repository

import com.example.crowdsolver.data.model.Problem
import kotlinx.coroutines.flow.Flow

interface ProblemRepository {
    fun getProblems(): Flow<List<Problem>>
    suspend fun refreshProblems()
    suspend fun upvoteProblem(problemId: String): Result<Unit>
}
