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
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class FirestoreRepository(
    private val firestore: FirebaseFirestore
) {
    /**
     * SupervisorJob keeps one failed fallback launch from cancelling the others.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val usersCollection = firestore.collection("users")
    private val problemsCollection = firestore.collection("problems")
    private val repliesCollection = firestore.collection("replies")

    /**
     * Add or remove reaction from a reply
     * Uses Firestore transaction to ensure atomicity
     * 
     * @param replyId Reply ID
     * @param userId User ID
     * @param reactionType Key of the reaction in the reply's reactions map
     * @return Result with success status
     */
    suspend fun addReplyReaction(
        replyId: String,
        userId: String,
        reactionType: String
    ): Result<Unit> {
        return try {
            val replyRef = repliesCollection.document(replyId)
            // Firestore reruns this block if the reply changes between the read and the commit, so
            // each attempt toggles against the latest list. The block may run more than once, so
            // keep side effects out of it.
            firestore.runTransaction { transaction ->
                val replyDoc = transaction.get(replyRef)
                if (!replyDoc.exists()) {
                    // Throwing here aborts the transaction. The error surfaces through await() and
                    // is returned as Result.failure.
                    throw Exception("Reply not found: $replyId")
                }
                
                @Suppress("UNCHECKED_CAST")
                val reactions = replyDoc.get("reactions") as? Map<String, Any> ?: emptyMap()
                @Suppress("UNCHECKED_CAST")
                val reactionUsers = reactions[reactionType] as List<String>? ?: emptyList()
                
                // Toggle user's reaction
                val newReactionUsers = if (reactionUsers.contains(userId)) {
                    reactionUsers.filter { it != userId } // Remove reaction
                } else {
                    reactionUsers + userId // Add reaction
                }
                
                // Update reactions map
                val updatedReactions = reactions.toMutableMap()
                // Drop the key when no users remain, so the map never holds empty lists.
                if (newReactionUsers.isEmpty()) {
                    updatedReactions.remove(reactionType)
                } else {
                    updatedReactions[reactionType] = newReactionUsers
                }
                
                // This replaces the whole reactions map with the merged copy, keeping the other
                // reaction types as read in this transaction.
                transaction.update(replyRef, "reactions", updatedReactions)
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error adding reply reaction: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Bookmark a problem (add to user's bookmarkedProblems list)
     * 
     * @param problemId Problem ID
     * @param userId User ID
     * @return Result with success status
     */
    suspend fun bookmarkProblem(problemId: String, userId: String): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            firestore.runTransaction { transaction ->
                val userDoc = transaction.get(userRef)
                @Suppress("UNCHECKED_CAST")
                val currentBookmarks = userDoc.get("bookmarkedProblems") as? List<String> ?: emptyList()
                
                // Skipping the write when the problem is already listed means a repeat bookmark
                // never adds a duplicate entry.
                if (!currentBookmarks.contains(problemId)) {
                    // update() needs an existing user document. If the document is missing, the
                    // transaction fails and Result.failure is returned.
                    transaction.update(userRef, "bookmarkedProblems", currentBookmarks + problemId)
                }
            }.await()
            
            Log.d("CrowdSolver", "✅ Bookmarked problem $problemId for user $userId")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error bookmarking problem: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Unbookmark a problem (remove from user's bookmarkedProblems list)
     * 
     * @param problemId Problem ID
     * @param userId User ID
     * @return Result with success status
     */
    suspend fun unbookmarkProblem(problemId: String, userId: String): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            firestore.runTransaction { transaction ->
                val userDoc = transaction.get(userRef)
                @Suppress("UNCHECKED_CAST")
                val currentBookmarks = userDoc.get("bookmarkedProblems") as? List<String> ?: emptyList()
                
                // Writes only when the entry exists, so unbookmarking a missing problem is a
                // no-op.
                if (currentBookmarks.contains(problemId)) {
                    transaction.update(userRef, "bookmarkedProblems", currentBookmarks.filter { it != problemId })
                }
            }.await()
            
            Log.d("CrowdSolver", "✅ Unbookmarked problem $problemId for user $userId")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error unbookmarking problem: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Get stream of problems that have at least one reply
     * 
     * @return Flow of problems with replyCount > 0
     */
    fun getProblemsWithRepliesStream(): Flow<List<Problem>> = callbackFlow {
        var listener: ListenerRegistration? = null
        try {
            // The user id is read once, when collection starts. A later sign-in change is not seen
            // until the flow is collected again.
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            
            // Query problems with at least one reply
            listener = problemsCollection
                .whereGreaterThan("replyCount", 0)
                .orderBy("replyCount", Query.Direction.DESCENDING)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e("CrowdSolver", "Error loading problems with replies: ${error.message}", error)
                        // The listener callback cannot suspend, so the one-off fallback read runs
                        // in the repository scope.
                        coroutineScope.launch {
                            // Fallback: get all problems
                            try {
                                val allProblemsSnapshot = problemsCollection.get().await()
                                // Documents that fail conversion are skipped instead of failing
                                // the whole list.
                                val problems = allProblemsSnapshot.documents.mapNotNull {
                                    try {
                                        FirestoreConverters.toProblem(it, currentUserId)
                                    } catch (e: Exception) {
                                        null
                                    }
                                }.filter { it.replyCount > 0 }
                                    .sortedByDescending { it.replyCount }
                                    .sortedByDescending { it.createdAt }
                                
                                trySend(problems)
                            } catch (fallbackError: Exception) {
                                Log.e("CrowdSolver", "Error loading all problems: ${fallbackError.message}", fallbackError)
                                trySend(emptyList())
                            }
                        }
                        // After an error the snapshot is null, so the normal path is skipped.
                        return@addSnapshotListener
                    }

                    val problems = snapshot?.documents?.mapNotNull {
                        try {
                            FirestoreConverters.toProblem(it, currentUserId)
                        } catch (e: Exception) {
                            null
                        }
                    } ?: emptyList()
                    
                    Log.d("CrowdSolver", "📊 Stream update: ${problems.size} problems with replies (IDs: ${problems.map { "${it.id}(replies=${it.replyCount})" }})")
                    trySend(problems)
                }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error setting up problems with replies listener: ${e.message}", e)
            trySend(emptyList())
        } finally {
            // This keeps the flow open until the collector cancels, then removes the listener. It
            // sits in finally so it is also reached when setup throws.
            awaitClose { listener?.remove() }
        }
    }

    companion object
}
