package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Outcome
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class FirestoreRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    private val problemsCollection = firestore.collection("problems")
    private val usersCollection = firestore.collection("users")

    companion object

    /**
     * Update user's FCM token
     */
    suspend fun updateUserFcmToken(userId: String, token: String?) {
        // Unlike the other methods, this one rethrows instead of returning a Result. Firestore's
        // update() fails when the user document does not exist.
        try {
            val userRef = usersCollection.document(userId)
            
            if (token != null) {
                userRef.update("fcmToken", token).await()
                android.util.Log.d("CrowdSolver", "FCM token updated for user: $userId")
            } else {
                // A null token deletes the field instead of storing null.
                userRef.update("fcmToken", FieldValue.delete()).await()
                android.util.Log.d("CrowdSolver", "FCM token removed for user: $userId")
            }
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error updating FCM token: ${e.message}", e)
            throw e
        }
    }

    /**
     * Toggle reaction (like or dislike)
     * IMPORTANT: One user can have only ONE reaction at a time
     * - If user clicks like → add to likes, remove from dislikes
     * - If user clicks dislike → add to dislikes, remove from likes
     * - If user clicks same reaction again → remove it
     */
    suspend fun addReaction(
        problemId: String,
        userId: String,
        reactionType: String
    ): Result<Unit> {
        return try {
            // Lowercasing makes "Like" and "like" the same key.
            val normalizedReactionType = reactionType.lowercase()
            Log.d("CrowdSolver", "🔥 FirestoreRepository.addReaction: type=$normalizedReactionType, problem=$problemId, user=$userId")
            
            // Validate userId
            if (userId.isBlank()) {
                // This stops a blank id from being stored as a reacting user. The catch below
                // turns it into Result.failure.
                throw Exception("User ID is blank - user not authenticated")
            }
            
            val problemRef = problemsCollection.document(problemId)
            
            // Firestore may run this block more than once when the document changes concurrently,
            // so the read, merge and write all stay inside it and the logs below can repeat. An
            // exception thrown here aborts the transaction and surfaces from await() into the
            // catch below.
            firestore.runTransaction { transaction ->
                val problemDoc = transaction.get(problemRef)
                if (!problemDoc.exists()) {
                    Log.e("CrowdSolver", "❌ Problem document does not exist: $problemId")
                    throw Exception("Problem not found: $problemId")
                }
                
                // The field maps a reaction type to the ids of users who chose it. A missing or
                // non-map field counts as no reactions yet.
                val reactions = problemDoc.get("reactions") as? Map<String, List<String>> ?: emptyMap()
                Log.d("CrowdSolver", "Current reactions from Firestore: $reactions")
                val updatedReactions = reactions.toMutableMap()
                
                // Step 1: Remove user from ALL other reactions (only one reaction per user allowed)
                // This ensures that if user clicks "like", they are removed from "dislike" and vice versa
                for (key in updatedReactions.keys.toList()) {
                    if (key != normalizedReactionType) {
                        val list = updatedReactions[key]?.toMutableList() ?: mutableListOf()
                        if (userId in list) {
                            list.remove(userId)
                            if (list.isEmpty()) {
                                updatedReactions.remove(key)
                            } else {
                                updatedReactions[key] = list
                            }
                            Log.d("CrowdSolver", "Removed user from reaction: $key")
                        }
                    }
                }
                
                // Step 2: Toggle reaction for current type
                val reactionUsers = updatedReactions[normalizedReactionType] ?: emptyList()
                Log.d("CrowdSolver", "Current users for $normalizedReactionType: $reactionUsers")
                // For example, with {like: [a], dislike: [b]}, user b sending "like" gives {like:
                // [a, b]}. Sending "like" again gives {like: [a]}.
                val newReactionUsers = if (userId in reactionUsers) {
                    // User already has this reaction - remove it (toggle off)
                    Log.d("CrowdSolver", "Removing reaction: $normalizedReactionType (user already reacted)")
                    reactionUsers.filter { it != userId }
                } else {
                    // User doesn't have this reaction - add it
                    Log.d("CrowdSolver", "Adding reaction: $normalizedReactionType (user not in list)")
                    reactionUsers + userId
                }
                
                Log.d("CrowdSolver", "New users list: $newReactionUsers")
                if (newReactionUsers.isEmpty()) {
                    updatedReactions.remove(normalizedReactionType)
                } else {
                    updatedReactions[normalizedReactionType] = newReactionUsers
                }
                Log.d("CrowdSolver", "✅ Updated reactions map: $updatedReactions")
                
                // Update Firestore
                transaction.update(problemRef, "reactions", updatedReactions)
            }.await()
            Log.d("CrowdSolver", "✅✅ Transaction completed successfully - reaction saved to Firestore")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "❌❌ Error in addReaction transaction: ${e.message}", e)
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Toggle a user's vote for an option
     */
    suspend fun vote(
        problemId: String,
        userId: String,
        option: String
    ): Result<Unit> {
        return try {
            val problemRef = problemsCollection.document(problemId)
            
            firestore.runTransaction { transaction ->
                val problemDoc = transaction.get(problemRef)
                if (!problemDoc.exists()) {
                    throw Exception("Problem not found: $problemId")
                }
                
                // Votes are keyed by user id, so a user holds at most one option. For example,
                // {u1: "A"} with u1 voting "B" gives {u1: "B"}, and voting "B" again gives {}.
                val votes = problemDoc.get("votes") as? Map<String, String> ?: emptyMap()
                val updatedVotes = votes.toMutableMap()
                
                // If user already voted for this option, remove vote
                // If user voted for different option, change vote
                // If user hasn't voted, add vote
                if (updatedVotes[userId] == option) {
                    updatedVotes.remove(userId)
                } else {
                    updatedVotes[userId] = option
                }
                
                transaction.update(problemRef, "votes", updatedVotes)
            }.await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error voting: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Share the outcome of a problem
     */
    suspend fun shareOutcome(
        problemId: String,
        outcome: Outcome
    ): Result<Unit> {
        return try {
            val problemRef = problemsCollection.document(problemId)
            
            // Convert Outcome to Map and handle Timestamp conversion
            val outcomeMap = mapOf(
                "type" to outcome.type,
                "description" to outcome.description,
                "decision" to outcome.decision,
                "createdAt" to com.google.firebase.Timestamp(outcome.createdAt),
                "authorId" to outcome.authorId
            )
            
            firestore.runTransaction { transaction ->
                val problemDoc = transaction.get(problemRef)
                if (!problemDoc.exists()) {
                    throw Exception("Problem not found: $problemId")
                }
                
                // Update outcome field
                transaction.update(problemRef, "outcome", outcomeMap)
            }.await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error sharing outcome: ${e.message}", e)
            Result.failure(e)
        }
    }

}
