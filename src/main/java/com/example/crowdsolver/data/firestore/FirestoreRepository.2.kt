package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreRepository(
    private val problemsCollection: CollectionReference,
    private val repliesCollection: CollectionReference
) {
    companion object {
        private const val PAGE_SIZE = 20
    }
    
    /**
     * Get a flow of the current state of a problem
     */
    fun getProblemStream(problemId: String): Flow<Problem?> = callbackFlow {
        var listenerRegistration: ListenerRegistration? = null
        try {
            // The uid is read once per subscription, so a later sign-in or sign-out does not reach
            // this stream until it is collected again.
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            listenerRegistration = problemsCollection.document(problemId)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("CrowdSolver", "Error loading problem: ${error.message}", error)
                        // Errors are sent as null instead of closing the flow, so collectors keep
                        // listening.
                        trySend(null)
                        return@addSnapshotListener
                    }
                    
                    val problem = snapshot?.let { FirestoreConverters.toProblem(it, currentUserId) }
                    trySend(problem)
                }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error setting up problem listener: ${e.message}", e)
            trySend(null)
        } finally {
            // awaitClose runs in finally, so the flow stays open until the collector cancels, even
            // after a setup failure, and the listener is removed on cancel.
            awaitClose {
                listenerRegistration?.remove()
            }
        }
    }
    
    /**
     * Get a flow of replies for a problem, sorted by upvotes
     */
    fun getRepliesStream(problemId: String): Flow<List<Reply>> = callbackFlow {
        var listenerRegistration: ListenerRegistration? = null
        try {
            // Filtering on problemId while ordering by upvotes needs a Firestore composite index.
            listenerRegistration = repliesCollection
                .whereEqualTo("problemId", problemId)
                .orderBy("upvotes", Query.Direction.DESCENDING)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("CrowdSolver", "Error loading replies: ${error.message}", error)
                        trySend(emptyList())
                        return@addSnapshotListener
                    }
                    
                    // Unlike the problem stream, the uid is read again on every snapshot.
                    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
                    // A reply that fails to convert is logged and dropped; the rest of the
                    // snapshot is still sent.
                    val replies = snapshot?.documents?.mapNotNull { doc ->
                        try {
                            FirestoreConverters.toReply(doc, currentUserId)
                        } catch (e: Exception) {
                            Log.e("CrowdSolver", "Error converting reply: ${e.message}", e)
                            null
                        }
                    } ?: emptyList()
                    trySend(replies)
                }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error setting up replies listener: ${e.message}", e)
            trySend(emptyList())
        } finally {
            awaitClose {
                listenerRegistration?.remove()
            }
        }
    }

    /**
     * Get all replies by a specific user
     */
    suspend fun getRepliesByUser(userId: String): List<Reply> {
        return try {
            val querySnapshot = repliesCollection
                .whereEqualTo("authorId", userId)
                .get()
                .await()
            
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            querySnapshot.documents.mapNotNull { doc ->
                try {
                    FirestoreConverters.toReply(doc, currentUserId)
                } catch (e: Exception) {
                    Log.e("CrowdSolver", "Error converting reply: ${e.message}", e)
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting replies by user: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Get problems by a specific user
     */
    suspend fun getProblemsByUser(userId: String, lastProblem: Problem? = null): Result<Pair<List<Problem>, Boolean>> {
        // Query failures come back as Result.failure, while getRepliesByUser returns an empty list
        // instead.
        return try {
            var query = problemsCollection
                .whereEqualTo("authorId", userId)
                .orderBy("createdAt", Query.Direction.DESCENDING)
            
            if (lastProblem != null) {
                // The next page starts strictly below the last returned createdAt.
                query = query.whereLessThan("createdAt", lastProblem.createdAt)
            }
            
            // One extra document is fetched to tell whether another page exists
            val querySnapshot = query.limit(PAGE_SIZE.toLong() + 1).get().await()
            val documents = querySnapshot.documents
            
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            val problems = documents.take(PAGE_SIZE).mapNotNull { doc ->
                try {
                    FirestoreConverters.toProblem(doc, currentUserId)
                } catch (e: Exception) {
                    Log.e("CrowdSolver", "Error converting problem: ${e.message}", e)
                    null
                }
            }
            
            // With 21 documents fetched, 20 are returned and hasMore is true. Dropped conversions
            // can make a page shorter than PAGE_SIZE while hasMore is still true.
            val hasMore = documents.size > PAGE_SIZE
            Result.success(Pair(problems, hasMore))
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting problems by user: ${e.message}", e)
            Result.failure(e)
        }
    }
}
