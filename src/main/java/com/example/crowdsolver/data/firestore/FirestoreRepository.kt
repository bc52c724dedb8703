package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Notification
import com.example.crowdsolver.data.model.OngoingConversation
import com.example.crowdsolver.data.model.Outcome
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.ToneDetector
import com.example.crowdsolver.data.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Repository for managing posts and replies in Firestore
 */
class FirestoreRepository @Inject constructor(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    companion object {
        const val PROBLEMS_PAGE_SIZE = 20
        private const val PAGE_SIZE = 20
    }

    // Coroutine scope for background work on the IO dispatcher. SupervisorJob keeps one failed
    // fallback launch from cancelling the others.
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Firestore Collections
    internal val problemsCollection = firestore.collection(FirestoreConstants.PROBLEMS_COLLECTION)
    private val repliesCollection = firestore.collection(FirestoreConstants.REPLIES_COLLECTION)
    private val usersCollection = firestore.collection(FirestoreConstants.USERS_COLLECTION)
    internal val notificationsCollection = firestore.collection(FirestoreConstants.NOTIFICATIONS_COLLECTION)

    /**
     * Stream of problems, ordered by most recent
     */
    fun getProblemsStream(): Flow<List<Problem>> = callbackFlow {
        val listenerRegistration: ListenerRegistration? = try {
            // Get current user ID for the converter
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            
            problemsCollection
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(PROBLEMS_PAGE_SIZE.toLong()) // Limit initial load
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
                        FirestoreConverters.toProblem(doc, currentUserId)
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
                    // Counts tie often, so these pages continue after the cursor's own document.
                    "replyCount", "upvoteCount" -> query.startAfter(problemsCollection.document(lastProblem.id).get().await())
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
                    FirestoreConverters.toProblem(doc, currentUserId)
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
     * Every problem of the user after [lastProblem], read page by page with getProblemsByUser. A
     * failed page ends the list there.
     */
    suspend fun getAllProblemsByUser(userId: String, lastProblem: Problem? = null): List<Problem> {
        val problems = mutableListOf<Problem>()
        var last = lastProblem
        do {
            val (page, hasMore) = getProblemsByUser(userId, last).getOrNull() ?: break
            problems += page
            last = page.lastOrNull()
        } while (hasMore && last != null)
        return problems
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
            val endIndex = (startIndex + PAGE_SIZE).coerceAtMost(problemIds.size)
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
            val sortedProblems = allProblems.sortedWith(ProblemCreatedAtDescending())
            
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

    // Every user document; documents that do not convert are skipped
    suspend fun getAllUsers(): List<User> {
        return usersCollection.get().await().documents.mapNotNull { doc ->
            try {
                FirestoreConverters.toUser(doc)
            } catch (e: Exception) {
                Log.e("CrowdSolver", "Error converting user: ${e.message}", e)
                null
            }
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

    // Upvotes, solutions and reputation: every method below catches its own exceptions and
    // returns a Result, so callers see failures as values rather than throws.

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

    /**
     * Sets a user's reputation in Firestore, creating the user document if it does not exist.
     * 
     * @param userId The user's ID
     * @param reputation The new reputation value
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun updateUserReputationDirectly(userId: String, reputation: Int): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            
            // The read and the write share one transaction, so the exists check and the write see
            // the same document state. update would fail on a missing document, which is why the
            // set branch is needed.
            firestore.runTransaction { transaction ->
                val userDoc = transaction.get(userRef)
                if (!userDoc.exists()) {
                    // A new user document gets empty name and email so those fields are present.
                    transaction.set(
                        userRef,
                        mapOf("reputation" to reputation, "name" to "", "email" to "")
                    )
                } else {
                    transaction.update(userRef, "reputation", reputation)
                }
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error updating reputation directly", e)
            Result.failure(e)
        }
    }

    /**
     * Updates user badges in Firestore.
     * 
     * @param userId The user's ID
     * @param badges The list of badges to update
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun updateUserBadges(userId: String, badges: List<Badge>): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            
            firestore.runTransaction { transaction ->
                val badgeNames = badges.map { it.name }
                // This replaces the whole badges array with the given names, so an empty list
                // clears it. If the user document is missing, update throws and a failure Result
                // is returned.
                transaction.update(userRef, "badges", badgeNames)
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error updating badges for user $userId", e)
            Result.failure(e)
        }
    }

    /**
     * Updates user login streak and last login date in Firestore.
     * 
     * @param userId The user's ID
     * @param streak The new login streak value
     * @param lastLoginDate The timestamp of the last login
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun updateUserLoginStreak(userId: String, streak: Int, lastLoginDate: Long): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            
            // Both fields are written in one transaction, so they change together or not at all.
            firestore.runTransaction { transaction ->
                transaction.update(userRef, "loginStreak", streak)
                transaction.update(userRef, "lastLoginDate", lastLoginDate)
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error updating login streak for user $userId", e)
            Result.failure(e)
        }
    }

    /**
     * Creates a notification in Firestore.
     * 
     * @param notification The notification to create
     * @return Result containing the notification ID on success, or an exception on failure
     */
    suspend fun createNotification(notification: Notification): Result<String> {
        return try {
            android.util.Log.d("CrowdSolver", "Creating notification: userId=${notification.userId}, type=${notification.type}, title=${notification.title}")
            val notificationData = FirestoreConverters.toFirestoreMap(notification)
            android.util.Log.d("CrowdSolver", "Notification map: $notificationData")
            // add assigns a generated document ID, which is returned to the caller.
            val documentRef = notificationsCollection.add(notificationData).await()
            android.util.Log.d("CrowdSolver", "Notification created successfully with ID: ${documentRef.id}")
            Result.success(documentRef.id)
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error creating notification: ${e.message}", e)
            android.util.Log.e("CrowdSolver", "Exception type: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }

    /**
     * Marks a notification as read.
     * 
     * @param notificationId The notification's ID
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun markNotificationAsRead(notificationId: String): Result<Unit> {
        return try {
            notificationsCollection.document(notificationId)
                .update("read", true)
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Gets the count of unread notifications for a user.
     * 
     * @param userId The user's ID
     * @return The count of unread notifications
     */
    suspend fun getUnreadNotificationCount(userId: String): Int {
        return try {
            // Documents without a read field do not match read == false and are not counted.
            val snapshot = notificationsCollection
                .whereEqualTo("userId", userId)
                .whereEqualTo("read", false)
                .get()
                .await()
            snapshot.size()
        } catch (e: Exception) {
            // A failed query also yields 0, the same as having no unread notifications.
            0
        }
    }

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
                            // Fallback: one read of the problems with replies
                            sendProblemsWithReplies(this@callbackFlow, currentUserId)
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
                    lastActivityAt = lastActivity,
                    tone = tone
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
        return conversations.sortedWith(OngoingConversationLastActivityDescending())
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
                .limit(PAGE_SIZE + 1L)
                .get()
                .await()

            val docs = problemsSnapshot.documents
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            
            // Documents that fail to convert are dropped, so a page can hold fewer than 20
            // problems.
            val problems = docs.take(PAGE_SIZE).mapNotNull { doc ->
                try {
                    FirestoreConverters.toProblem(doc, currentUserId)
                } catch (e: Exception) {
                    null
                }
            }

            val conversations = buildOngoingConversations(problems, currentUserId)
            // hasMore counts raw documents. A true value can come with a short or even empty list
            // after conversion and the 48-hour filter.
            val hasMore = docs.size > PAGE_SIZE

            Result.success(conversations to hasMore)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error loading more ongoing conversations: ${e.message}", e)
            Result.failure(e)
        }
    }
}
