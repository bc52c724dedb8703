/*
 * Runs a one-shot fallback query and sends problems with at least one reply into the caller's
 * producer channel.
 */
package com.example.crowdsolver.data.firestore

import com.example.crowdsolver.data.model.Problem
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.tasks.await

/** Loads problems with replyCount > 0, sorted by reply count descending; sends an empty list on failure. */
internal suspend fun FirestoreRepository.sendProblemsWithReplies(
    scope: ProducerScope<List<Problem>>,
    currentUserId: String?
) {
    try {
        // The server applies no limit or ordering, so every matching document is fetched at once.
        val fallbackSnapshot = problemsCollection
            .whereGreaterThan("replyCount", 0)
            .get()
            .await()
        // Sorting happens in memory after conversion, and unconvertible documents are skipped; for
        // example, reply counts 3 and 7 are emitted as [7, 3].
        val fallbackProblems = fallbackSnapshot.documents
            .mapNotNull { doc ->
                try { FirestoreConverters.toProblem(doc, currentUserId) } catch (e: Exception) { null }
            }
            .sortedByDescending { it.replyCount }
        // trySend does not suspend, and its result is ignored here.
        scope.trySend(fallbackProblems)
    } catch (e: Exception) { scope.trySend(emptyList()) }
}
