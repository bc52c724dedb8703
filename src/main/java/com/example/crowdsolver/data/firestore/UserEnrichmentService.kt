/*
 * Fills in the author of problems and replies by looking up each author ID through
 * FirestoreRepository.getUser. The list methods collect the distinct IDs, fetch them concurrently
 * inside a coroutineScope, build an ID-to-user map and copy each item with its matched user. The
 * single-problem method does one direct lookup. Reply enrichment also logs lookups that return
 * null.
 */
package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class UserEnrichmentService(
    private val firestoreRepository: FirestoreRepository
) {
    suspend fun enrichProblemsWithUsers(problems: List<Problem>): List<Problem> {
        // An empty list is returned as is, with no repository calls.
        if (problems.isEmpty()) return problems
        return coroutineScope {
            // Removing duplicates means three problems by authors A, A and B trigger only two
            // getUser calls.
            val authorIds = problems.mapNotNull { it.authorId }.distinct()
            // If any lookup throws, coroutineScope cancels the other fetches and rethrows the
            // exception to the caller.
            val userMap = authorIds.map { authorId ->
                async {
                    val user = firestoreRepository.getUser(authorId)
                    authorId to user
                }
            }.awaitAll().toMap()
            problems.map { problem ->
                problem.copy(author = problem.authorId?.let { userMap[it] })
            }
        }
    }

    suspend fun enrichProblemWithUser(problem: Problem?): Problem? {
        // A null problem or a blank author ID skips the lookup and is returned unchanged.
        if (problem == null || problem.authorId.isBlank()) return problem
        val user = firestoreRepository.getUser(problem.authorId)
        return problem.copy(author = user)
    }

    suspend fun enrichRepliesWithUsers(replies: List<Reply>): List<Reply> {
        if (replies.isEmpty()) return replies
        return coroutineScope {
            val authorIds = replies.mapNotNull { it.authorId }.distinct()
            Log.d("CrowdSolver", "Enriching ${replies.size} replies with ${authorIds.size} unique author IDs: $authorIds")
            val userMap = authorIds.map { authorId ->
                async {
                    val user = firestoreRepository.getUser(authorId)
                    if (user == null) {
                        Log.w("CrowdSolver", "User not found for authorId: $authorId")
                    } else {
                        Log.d("CrowdSolver", "Found user for authorId: $authorId, name: ${user.name}")
                    }
                    authorId to user
                }
            }.awaitAll().toMap()
            val result = replies.map { reply ->
                val user = reply.authorId?.let { userMap[it] }
                if (user == null) {
                    Log.w("CrowdSolver", "Reply ${reply.id} has authorId ${reply.authorId} but user is null")
                }
                // When no user was found, author is set to null, replacing any value the reply
                // already had.
                reply.copy(author = user)
            }
            // Counts only the map entries whose lookup returned a user.
            Log.d("CrowdSolver", "Enriched ${result.size} replies. Users found: ${userMap.values.count { it != null }}")
            result
        }
    }
}
