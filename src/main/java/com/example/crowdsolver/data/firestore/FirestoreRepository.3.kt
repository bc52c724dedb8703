package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import javax.inject.Inject
import kotlinx.coroutines.tasks.await

class FirestoreRepository @Inject constructor(
    private val firestore: FirebaseFirestore
) {
    private val problemsCollection = firestore.collection(FirestoreConstants.PROBLEMS_COLLECTION)
    private val repliesCollection = firestore.collection(FirestoreConstants.REPLIES_COLLECTION)
    private val usersCollection = firestore.collection(FirestoreConstants.USERS_COLLECTION)

    companion object

    /**
     * Fetches multiple problems by their IDs.
     * Supports pagination with lastProblemId.
     */
    suspend fun getProblemsByIds(problemIds: List<String>, lastProblemId: String?): Result<Pair<List<Problem>, Boolean>> {
        if (problemIds.isEmpty()) {
            return Result.success(Pair(emptyList(), false))
        }
        
        try {
            // Find the starting index for pagination
            val startIndex = if (lastProblemId != null) {
                // An ID missing from problemIds restarts paging at 0 instead of failing, so a
                // stale cursor returns the first page again.
                val lastIndex = problemIds.indexOf(lastProblemId)
                if (lastIndex >= 0) lastIndex + 1 else 0
            } else {
                0
            }
            
            // Reached when lastProblemId is the final ID in the list.
            if (startIndex >= problemIds.size) {
                return Result.success(Pair(emptyList(), false))
            }
            
            // Get the slice of IDs for this page
            val endIndex = (startIndex + 20).coerceAtMost(problemIds.size)
            val idsToFetch = problemIds.subList(startIndex, endIndex)
            
            if (idsToFetch.isEmpty()) {
                return Result.success(Pair(emptyList(), false))
            }
            
            // Query whereIn in batches of 10 IDs
            val chunks = idsToFetch.chunked(10)
            // Null when nobody is signed in. It is passed to the converter either way.
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            val allProblems = mutableListOf<Problem>()
            
            // IDs with no matching document are dropped, so a page may hold fewer than 20
            // problems.
            for (chunk in chunks) {
                val snapshot = problemsCollection
                    .whereIn(FieldPath.documentId(), chunk)
                    .get()
                    .await()
                
                // A document that fails conversion is logged and skipped rather than failing the
                // whole page.
                val chunkProblems = snapshot.documents.mapNotNull { doc ->
                    try {
                        FirestoreConverters.toProblem(doc, currentUserId)
                    } catch (e: Exception) {
                        Log.e("CrowdSolver", "Error converting bookmarked problem: ${e.message}", e)
                        null
                    }
                }
                allProblems.addAll(chunkProblems)
            }
            
            // Sort by createdAt descending (newest first)
            val sortedProblems = allProblems.sortedWith(compareByDescending { it.createdAt })
            
            // Determine if there are more bookmarked problems to load
            val hasMore = endIndex < problemIds.size
            
            return Result.success(Pair(sortedProblems, hasMore))
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting problems by IDs: ${e.message}", e)
            return Result.failure(e)
        }
    }

    // User Operations
    suspend fun getUser(userId: String): User? {
        // A missing document and a read error both return null, so callers cannot tell them apart.
        try {
            val doc = usersCollection.document(userId).get().await()
            
            if (!doc.exists()) {
                Log.w("CrowdSolver", "User document does not exist for userId: $userId")
                return null
            }
            
            // Log raw document data to debug field names
            val rawData = doc.data
            // Writes the whole user document to the debug log.
            Log.d("CrowdSolver", "User document data for userId $userId: $rawData")
            
            // Try to get name field directly to debug
            val nameFromDoc = doc.getString("name")
            Log.d("CrowdSolver", "Name field value: '$nameFromDoc'")
            
            val user = FirestoreConverters.toUser(doc)
            if (user == null) {
                Log.w("CrowdSolver", "Failed to convert user document for userId: $userId")
            } else {
                Log.d("CrowdSolver", "Successfully converted user: id=${user.id}, name='${user.name}'")
                if (user.name.isBlank()) {
                    Log.w("CrowdSolver", "User document exists but name is blank for userId: $userId")
                }
            }
            return user
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error fetching user for userId: $userId", e)
            return null
        }
    }

    // Problem Operations
    suspend fun createProblem(problem: Problem): Result<String> {
        return try {
            // Convert Problem to Firestore map
            val problemMap = FirestoreConverters.toFirestoreMap(problem).toMutableMap()
            
            // Initialize reactions as a Map (not array) if missing or null
            if (!problemMap.containsKey("reactions") || problemMap["reactions"] == null) {
                problemMap["reactions"] = mapOf<String, Any>()
            }
            
            // Initialize votes as a Map (not array) if missing or null
            if (!problemMap.containsKey("votes") || problemMap["votes"] == null) {
                problemMap["votes"] = mapOf<String, Any>()
            }
            
            // Initialize emotionalTags as empty array if missing
            if (!problemMap.containsKey("emotionalTags") || problemMap["emotionalTags"] == null) {
                problemMap["emotionalTags"] = emptyList<String>()
            }
            
            // Initialize upvotedBy as empty array if missing
            if (!problemMap.containsKey("upvotedBy") || problemMap["upvotedBy"] == null) {
                problemMap["upvotedBy"] = emptyList<String>()
            }
            
            // Initialize upvoteCount to 0 if missing
            if (!problemMap.containsKey("upvoteCount") || problemMap["upvoteCount"] == null) {
                problemMap["upvoteCount"] = 0
            }
            
            // Log the payload fields for debugging
            Log.d("CrowdSolver", "Creating problem with fields: ${problemMap.keys}")
            
            // Add document to Firestore
            val docRef = problemsCollection.add(problemMap).await()
            
            Log.d("CrowdSolver", "✅ Problem created successfully with ID: ${docRef.id}")
            
            Result.success(docRef.id)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "❌ Error creating problem", e)
            Result.failure(e)
        }
    }

    suspend fun createReply(reply: Reply): Result<String> {
        return try {
            // The reply is stored before the count update. If the transaction then fails, this
            // returns failure while the reply document remains.
            val docRef = repliesCollection.add(FirestoreConverters.toFirestoreMap(reply)).await()
            // Update reply count on problem using transaction for atomicity
            firestore.runTransaction { transaction ->
                val problemRef = problemsCollection.document(reply.problemId)
                // Reading inside the transaction makes Firestore retry on concurrent writes, so
                // simultaneous replies each add one.
                val problemDoc = transaction.get(problemRef)
                // A problem with no replyCount field counts as 0. If the problem document does not
                // exist, the update throws and the result is failure.
                val currentCount = (problemDoc.getLong("replyCount") ?: 0L).toInt()
                transaction.update(problemRef, "replyCount", currentCount + 1)
            }.await()
            Result.success(docRef.id)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
