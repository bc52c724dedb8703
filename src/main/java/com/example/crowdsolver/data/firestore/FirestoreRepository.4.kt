package com.example.crowdsolver.data.firestore

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Every public method catches its own exceptions and returns a Result, so callers see failures as
 * values rather than throws.
 */
class FirestoreRepository(
    private val firestore: FirebaseFirestore
) {

    // Reference to the "users" collection in Firestore
    private val usersCollection = firestore.collection("users")

    // Reference to the "problems" collection in Firestore
    private val problemsCollection = firestore.collection("problems")

    // Reference to the "replies" collection in Firestore
    private val repliesCollection = firestore.collection("replies")

    companion object

    /**
     * Toggle upvote on a problem.
     * - If the user already upvoted → remove upvote.
     * - If not upvoted → add upvote.
     *
     * Uses a Firestore transaction to ensure safe concurrent updates.
     */
    suspend fun upvoteProblem(problemId: String, userId: String): Result<Unit> {
        return try {
            Log.d("CrowdSolver", "🔥 Upvoting problem: $problemId by user: $userId")

            // A blank id would otherwise be stored in upvotedBy and counted as a voter.
            if (userId.isBlank()) {
                throw Exception("User ID is blank - user not authenticated")
            }

            // Get reference to problem document
            val problemRef = problemsCollection.document(problemId)

            // Run a transaction to safely update upvote data
            firestore.runTransaction { transaction ->
                // Read current problem document
                val problemDoc = transaction.get(problemRef)

                // Throw error if problem doesn't exist
                if (!problemDoc.exists()) {
                    Log.e("CrowdSolver", "❌ Problem document does not exist: $problemId")
                    // Throwing here aborts the transaction with no writes; await() rethrows it
                    // into the catch below, so the caller gets Result.failure.
                    throw Exception("Problem not found: $problemId")
                }

                // Get current upvote count (default 0)
                val currentUpvotes = problemDoc.getLong("upvoteCount")?.toInt() ?: 0

                // Get list of users who already upvoted
                val upvotedBy = problemDoc.get("upvotedBy") as? List<String> ?: emptyList()

                Log.d("CrowdSolver", "Current upvotes: $currentUpvotes, upvotedBy: $upvotedBy")

                // If user already upvoted → remove their vote
                if (userId in upvotedBy) {
                    Log.d("CrowdSolver", "Removing upvote")

                    // Decrease upvote count
                    transaction.update(problemRef, "upvoteCount", currentUpvotes - 1)

                    // Remove user from upvotedBy list
                    transaction.update(problemRef, "upvotedBy", upvotedBy.filter { it != userId })

                } else {
                    // User has not upvoted → add upvote
                    Log.d("CrowdSolver", "Adding upvote")

                    // Increase upvote count
                    transaction.update(problemRef, "upvoteCount", currentUpvotes + 1)

                    // Add user to upvotedBy list
                    transaction.update(problemRef, "upvotedBy", upvotedBy + userId)
                }
            }.await() // Wait for transaction to complete

            Log.d("CrowdSolver", "✅✅ Upvote transaction completed successfully")

            // Reached only after the transaction has committed.
            Result.success(Unit)

        } catch (e: Exception) {

            // If something fails → log and return failure result
            Log.e("CrowdSolver", "❌❌ Error in upvoteProblem transaction: ${e.message}", e)

            e.printStackTrace()

            Result.failure(e)
        }
    }

    /**
     * Toggle upvote on a reply.
     *
     * Returns a Boolean:
     * - true  → user upvoted
     * - false → user removed upvote
     */
    suspend fun upvoteReply(replyId: String, userId: String): Result<Boolean> {
        return try {

            Log.d("CrowdSolver", "Attempting to upvote reply: $replyId by user: $userId")

            // Reference to reply document
            val replyRef = repliesCollection.document(replyId)

            // Runs inside the transaction lambda, which Firestore may rerun on contention, so the
            // returned value comes from whichever attempt finally committed.
            var wasUpvoted = false

            // Transaction to safely toggle upvote
            firestore.runTransaction { transaction ->

                // Read reply document
                val replyDoc = transaction.get(replyRef)

                // Throw error if reply does not exist
                if (!replyDoc.exists()) {
                    throw Exception("Reply not found: $replyId")
                }

                // Current upvotes (default 0)
                val currentUpvotes = replyDoc.getLong("upvotes")?.toInt() ?: 0

                // List of users who upvoted
                val upvotedBy = replyDoc.get("upvotedBy") as? List<String> ?: emptyList()

                Log.d("CrowdSolver", "Current upvotes: $currentUpvotes, upvotedBy: $upvotedBy")

                // The count and the voter list are read and written in the same transaction, so
                // they change together or not at all. For example, upvotes 3 with upvotedBy [a, b,
                // c] and user b gives 2 and [a, c].
                if (userId in upvotedBy) {

                    // Remove upvote
                    val newUpvotes = currentUpvotes - 1
                    // filter drops every copy of userId, while the count still falls by exactly
                    // one.
                    val newUpvotedBy = upvotedBy.filter { it != userId }

                    Log.d("CrowdSolver", "Removing upvote. New upvotes: $newUpvotes")

                    transaction.update(replyRef, "upvotes", newUpvotes)
                    transaction.update(replyRef, "upvotedBy", newUpvotedBy)

                    wasUpvoted = false

                } else {

                    // Add upvote
                    val newUpvotes = currentUpvotes + 1
                    // Appending is done only when userId is absent, so this branch never creates a
                    // duplicate entry.
                    val newUpvotedBy = upvotedBy + userId

                    Log.d("CrowdSolver", "Adding upvote. New upvotes: $newUpvotes")

                    transaction.update(replyRef, "upvotes", newUpvotes)
                    transaction.update(replyRef, "upvotedBy", newUpvotedBy)

                    wasUpvoted = true
                }

            }.await()

            Log.d("CrowdSolver", "Successfully upvoted/unupvoted reply: $replyId, wasUpvoted: $wasUpvoted")

            Result.success(wasUpvoted)

        } catch (e: Exception) {

            Log.e("CrowdSolver", "Error upvoting reply $replyId: ${e.message}", e)

            Result.failure(e)
        }
    }

    /**
     * Mark a reply as the accepted solution for a problem.
     */
    suspend fun markReplyAsSolution(problemId: String, replyId: String): Result<Unit> {
        return try {

            Log.d("CrowdSolver", "Starting markReplyAsSolution transaction for problemId: $problemId, replyId: $replyId")

            // Transaction updates two collections together (atomic operation)
            firestore.runTransaction { transaction ->

                // Get references
                val problemRef = problemsCollection.document(problemId)
                val replyRef = repliesCollection.document(replyId)

                // Read both documents
                val problemDoc = transaction.get(problemRef)
                // Both reads come before any write because Firestore transactions reject reads
                // issued after a write.
                val replyDoc = transaction.get(replyRef)

                // Validate documents
                if (!problemDoc.exists()) {
                    throw Exception("Problem not found: $problemId")
                }

                if (!replyDoc.exists()) {
                    throw Exception("Reply not found: $replyId")
                }

                Log.d("CrowdSolver", "Updating problem $problemId: solved=true, solvedReplyId=$replyId")

                // Update problem document
                transaction.update(problemRef, "solved", true)
                // The problem and reply updates commit atomically; if either document is missing,
                // neither is changed.
                transaction.update(problemRef, "solvedReplyId", replyId)

                Log.d("CrowdSolver", "Updating reply $replyId: isSolution=true")

                // Update reply document
                transaction.update(replyRef, "isSolution", true)

            }.await()

            Log.d("CrowdSolver", "Successfully completed markReplyAsSolution transaction")

            Result.success(Unit)

        } catch (e: Exception) {

            Log.e("CrowdSolver", "Error in markReplyAsSolution: ${e.message}", e)

            Result.failure(e)
        }
    }

    /**
     * Update user's reputation score.
     *
     * points can be positive or negative.
     */
    suspend fun updateUserReputation(userId: String, points: Int): Result<Unit> {
        return try {

            val userRef = usersCollection.document(userId)

            firestore.runTransaction { transaction ->

                val userDoc = transaction.get(userRef)

                // A missing field counts as 0. For example, no reputation field and points -5
                // store -5, since the sum is not clamped.
                val currentReputation = userDoc.getLong("reputation")?.toInt() ?: 0

                // update() requires the user document to exist, so a missing user fails the
                // transaction and yields Result.failure.
                transaction.update(userRef, "reputation", currentReputation + points)

            }.await()

            Result.success(Unit)

        } catch (e: Exception) {

            Result.failure(e)
        }
    }

}
