package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Problem
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    companion object {
        const val PROBLEMS_PAGE_SIZE = 20
    }

    // Coroutine scope for background work on the IO dispatcher
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val problemsCollection = firestore.collection("problems")
    private val repliesCollection = firestore.collection("replies")
    private val usersCollection = firestore.collection("users")
    internal val notificationsCollection = firestore.collection("notifications")

    /**
     * Stream of problems, ordered by most recent
     */
    fun getProblemsStream(): Flow<List<Problem>> = callbackFlow {
        val listenerRegistration: ListenerRegistration? = try {
            // Get current user ID for the converter
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            
            problemsCollection
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(20) // Limit initial load
                .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Emit empty list on error instead of closing
                    trySend(emptyList())
                    return@addSnapshotListener
                }

                val problems = snapshot?.documents?.mapNotNull { doc ->
                    try {
                        // currentUserId is read once when collection starts, so a later sign-in or
                        // sign-out shows up only after the flow is collected again.
                        with(FirestoreConverters) { doc.toProblem(currentUserId) }
                    } catch (e: Exception) {
                        null
                    }
                } ?: emptyList()
                
                trySend(problems)
            }
        } catch (e: Exception) {
            // If the listener cannot be attached, collectors get one empty list and awaitClose has
            // nothing to remove.
            trySend(emptyList())
            null
        }
        
        // Keeps the flow open until the collector cancels, then detaches the snapshot listener.
        awaitClose { listenerRegistration?.remove() }
    }
    
    /**
     * Load more problems for pagination (cursor-based)
     */
    suspend fun loadMoreProblems(
        lastProblem: Problem? = null,
        sortBy: String = "createdAt",
        sortDirection: Query.Direction = Query.Direction.DESCENDING
    ): Result<Pair<List<Problem>, Boolean>> {
        return try {
            // Count sorts break ties by newest first; Firestore needs a composite index for each
            // two-field ordering.
            var query = when (sortBy) {
                "replyCount" -> problemsCollection.orderBy("replyCount", sortDirection)
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                "upvoteCount" -> problemsCollection.orderBy("upvoteCount", sortDirection)
                    .orderBy("createdAt", Query.Direction.DESCENDING)
                else -> problemsCollection.orderBy("createdAt", sortDirection)
            }
            
            // Apply cursor if we have a last problem
            if (lastProblem != null) {
                query = when (sortBy) {
                    "createdAt" -> {
                        if (sortDirection == Query.Direction.DESCENDING) {
                            // The strict comparison excludes the cursor problem itself from the
                            // next page.
                            query.whereLessThan("createdAt", lastProblem.createdAt)
                        } else {
                            query.whereGreaterThan("createdAt", lastProblem.createdAt)
                        }
                    }
                    "replyCount" -> {
                        if (sortDirection == Query.Direction.DESCENDING) {
                            query.whereLessThan("replyCount", lastProblem.replyCount)
                        } else {
                            query.whereGreaterThan("replyCount", lastProblem.replyCount)
                        }
                    }
                    "upvoteCount" -> {
                        if (sortDirection == Query.Direction.DESCENDING) {
                            query.whereLessThan("upvoteCount", lastProblem.upvoteCount)
                        } else {
                            query.whereGreaterThan("upvoteCount", lastProblem.upvoteCount)
                        }
                    }
                    else -> query.whereLessThan("createdAt", lastProblem.createdAt)
                }
            }
            
            // Fetch PROBLEMS_PAGE_SIZE + 1 to check if there are more items
            val snapshot = query.limit(PROBLEMS_PAGE_SIZE + 1L).get().await()
            val documents = snapshot.documents
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            
            // Trimming happens before conversion, so unreadable documents shrink the page below 20
            // without changing hasMore.
            val problems = documents.take(PROBLEMS_PAGE_SIZE).mapNotNull { doc ->
                try {
                    with(FirestoreConverters) { doc.toProblem(currentUserId) }
                } catch (e: Exception) {
                    Log.e("CrowdSolver", "Error converting problem: ${e.message}", e)
                    null
                }
            }
            
            // One document beyond PROBLEMS_PAGE_SIZE is fetched: 21 returned means another page
            // exists, and only the first 20 are kept.
            val hasMore = documents.size > PROBLEMS_PAGE_SIZE
            Result.success(Pair(problems, hasMore))
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error loading more problems: ${e.message}", e)
            // Failures come back as Result.failure rather than being thrown to the caller.
            Result.failure(e)
        }
    }

}
