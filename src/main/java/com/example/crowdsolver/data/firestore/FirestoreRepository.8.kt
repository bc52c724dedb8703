package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.OngoingConversation
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.ToneDetector
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * Repository for managing posts and replies in Firestore
 */
class FirestoreRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    // Firestore Collections
    private val problemsCollection: CollectionReference = firestore.collection("problems")

    private val repliesCollection: CollectionReference = firestore.collection("replies")

    /**
     * Build ongoing conversations from problems and their replies
     * Filters for conversations with activity in the past 48 hours
     */
    suspend fun buildOngoingConversations(
        problems: List<Problem>,
        currentUserId: String?
    ): List<OngoingConversation> {
        Log.d("CrowdSolver", "🔨 Building conversations for ${problems.size} problems...")
        
        // Calculate 48 hours ago timestamp
        val fortyEightHoursAgo = java.util.Date(System.currentTimeMillis() - (48 * 60 * 60 * 1000))
        // 48 * 60 * 60 * 1000 is 172,800,000 ms, which still fits in an Int. A conversation is
        // kept when its last activity is at or after this instant.
        Log.d("CrowdSolver", "⏰ Filtering conversations from past 48 hours (since $fortyEightHoursAgo)")
        
        val conversations = mutableListOf<OngoingConversation>()

        for (problem in problems) {
            try {
                val replies = mutableListOf<Reply>()
                
                Log.d("CrowdSolver", "Processing problem: ${problem.id} (replyCount: ${problem.replyCount})")
                
                // Get all replies for this problem
                val repliesSnapshot = repliesCollection
                    .whereEqualTo("problemId", problem.id)
                    .get()
                    .await()

                // A reply that fails to convert or converts to null is skipped, so one bad reply
                // never drops the whole problem.
                for (doc in repliesSnapshot.documents) {
                    try {
                        val reply = FirestoreConverters.toReply(doc, currentUserId)
                        if (reply != null) {
                            replies.add(reply)
                        }
                    } catch (e: Exception) {
                        Log.w("CrowdSolver", "Error converting reply ${doc.id}: ${e.message}")
                    }
                }

                // Get latest reply from the replies we just fetched (newest createdAt)
                val latestReply = replies.maxByOrNull { it.createdAt }
                
                Log.d("CrowdSolver", "Latest reply for ${problem.id}: ${latestReply?.id ?: "none"} (from ${replies.size} total replies)")

                Log.d("CrowdSolver", "Found ${replies.size} total replies for problem ${problem.id}")

                // Use latest reply's createdAt if available, otherwise the problem's createdAt
                val lastActivity = latestReply?.createdAt ?: problem.createdAt
                
                // Filter: only include conversations with activity in the past 48 hours
                if (lastActivity.before(fortyEightHoursAgo)) {
                    Log.d("CrowdSolver", "⏭️ Skipping conversation ${problem.id} - last activity $lastActivity is older than 48 hours")
                    continue
                }

                // A problem with no replies reaches here only if its own createdAt is within the
                // window.
                val tone = ToneDetector.detectTone(problem, replies)

                // replyCount comes from the problem document, not replies.size, so the two can
                // differ.
                val conversation = OngoingConversation(
                    problem = problem,
                    latestReply = latestReply,
                    replyCount = problem.replyCount,
                    lastActivity = lastActivity,
                    conversationTone = tone
                )
                
                Log.d("CrowdSolver", "✅ Built conversation for ${problem.id}: tone=${tone.label}, latestReply=${latestReply?.id}, lastActivity=$lastActivity")

                conversations.add(conversation)
            } catch (e: Exception) {
                // Any failure for one problem, including the replies query, skips only that
                // problem.
                Log.e("CrowdSolver", "❌ Error building conversation for problem ${problem.id}: ${e.message}", e)
                e.printStackTrace()
            }
        }

        // Sort by last activity (most recent first) and return only 48h filtered results
        return conversations.sortedByDescending { it.lastActivity }
    }

    /**
     * Load more ongoing conversations using pagination
     * Ordered by replyCount for "most engaged" behavior
     */
    suspend fun loadMoreOngoingConversations(lastConversation: OngoingConversation? = null): Result<Pair<List<OngoingConversation>, Boolean>> {
        // Query and conversion errors are returned as Result.failure instead of being thrown.
        return try {
            var query = problemsCollection
                .whereGreaterThan("replyCount", 0)
                .orderBy("replyCount", Query.Direction.DESCENDING)
                .orderBy("createdAt", Query.Direction.DESCENDING)

            // Later pages hold only problems with strictly fewer replies than the last one shown.
            if (lastConversation != null) {
                val lastProblem = lastConversation.problem
                // Use replyCount as the pagination cursor
                query = query.whereLessThan("replyCount", lastProblem.replyCount)
            }

            // One document beyond the page size is fetched only to learn whether another page
            // exists. For example, 21 results mean 20 are shown and hasMore is true.
            val problemsSnapshot = query
                .limit(21)
                .get()
                .await()

            val docs = problemsSnapshot.documents
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            
            // Documents that fail to convert are dropped, so a page can hold fewer than 20
            // problems.
            val problems = docs.take(20).mapNotNull { doc ->
                try {
                    FirestoreConverters.toProblem(doc, currentUserId)
                } catch (e: Exception) {
                    null
                }
            }

            val conversations = buildOngoingConversations(problems, currentUserId)
            // hasMore counts raw documents. A true value can come with a short or even empty list
            // after conversion and the 48-hour filter.
            val hasMore = docs.size > 20

            Result.success(conversations to hasMore)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error loading more ongoing conversations: ${e.message}", e)
            Result.failure(e)
        }
    }

    companion object

}
