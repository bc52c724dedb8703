/*
 * Wraps FirestoreRepository for the problem feature: read paths (live problem list, single
 * problem, replies, problems with replies, paged problems) pass each Firestore result through a
 * UserEnrichmentService before callers see it, while writes are forwarded unchanged. Actions tied
 * to the signed-in user read the uid from FirebaseAuth at call time and return a failed Result
 * without touching Firestore when nobody is signed in. Paging calls return the page together with
 * a hasMore flag. Apart from the two collaborators, no state is kept between calls.
 */
package com.example.crowdsolver.domain.repository

import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.firestore.UserEnrichmentService
import com.example.crowdsolver.data.model.OngoingConversation
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Firestore-based implementation of ProblemRepository
 * Handles both Firestore operations and user enrichment using the UserEnrichmentService
 */
class FirestoreProblemRepository(
    private val firestoreRepository: FirestoreRepository
) : ProblemRepository {

    /**
     * Built over the same repository instance, so user lookups for enrichment go through the same
     * Firestore access as the problem data.
     */
    private val userEnrichmentService = UserEnrichmentService(firestoreRepository)

    override fun getProblems(): Flow<List<Problem>> {
        // Enrichment runs once for every list the stream emits, so collectors only ever receive
        // enriched problems, never the raw list.
        return firestoreRepository.getProblemsStream()
            .map { problems -> 
                userEnrichmentService.enrichProblemsWithUsers(problems)
            }
    }

    /**
     * Updated lists reach callers only through the stream returned by getProblems.
     */
    override suspend fun refreshProblems() {
        // No-op
    }

    /**
     * Pagination support for loading more problems
     */
    suspend fun loadMoreProblems(
        lastProblem: Problem? = null,
        sortBy: String = "createdAt",
        sortDirection: Query.Direction = Query.Direction.DESCENDING
    ): Result<Pair<List<Problem>, Boolean>> {
        // Result.map runs the lambda only on success, so a Firestore failure is returned
        // unchanged; an exception thrown inside enrichment is not caught by map and escapes this
        // suspend call. With no arguments, the first page is requested sorted by createdAt, newest
        // first.
        return firestoreRepository.loadMoreProblems(lastProblem, sortBy, sortDirection).map { (problems, hasMore) ->
            val enrichedProblems = userEnrichmentService.enrichProblemsWithUsers(problems)
            // The hasMore flag is passed on as received.
            Pair(enrichedProblems, hasMore)
        }
    }

    override suspend fun upvoteProblem(problemId: String): Result<Unit> {
        // The uid is read on every call rather than cached, so a sign-out takes effect on the next
        // action; with no user, the failure is returned before Firestore is called.
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("User not authenticated"))

        return firestoreRepository.upvoteProblem(problemId, currentUserId)
    }

    /**
     * Get a single problem by ID
     */
    suspend fun getProblem(problemId: String): Flow<Problem?> {
        // A null problem from the stream is also passed to enrichProblemWithUser, so the value
        // emitted for a missing problem is whatever that service returns for null.
        return firestoreRepository.getProblemStream(problemId).map { problem ->
            userEnrichmentService.enrichProblemWithUser(problem)
        }
    }

    /**
     * Get replies for a problem (enriched with user data)
     */
    fun getReplies(problemId: String): Flow<List<Reply>> = flow {
        // Collection of the upstream and the enrichment both run on Dispatchers.IO because of
        // flowOn below, while the downstream collector keeps its own context.
        firestoreRepository.getRepliesStream(problemId).collect { replies ->
            val enrichedReplies = userEnrichmentService.enrichRepliesWithUsers(replies)
            emit(enrichedReplies)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Create a new problem
     */
    suspend fun createProblem(problem: Problem): Result<String> {
        // No sign-in check is made here, unlike votes and reactions; the problem is stored with
        // whatever author data the caller set on it.
        return firestoreRepository.createProblem(problem)
    }

    /**
     * Create a reply
     */
    suspend fun createReply(reply: Reply): Result<String> {
        return firestoreRepository.createReply(reply)
    }

    /**
     * Mark a reply as the solution
     */
    suspend fun markReplyAsSolution(problemId: String, replyId: String): Result<Unit> {
        return firestoreRepository.markReplyAsSolution(problemId, replyId)
    }

    /**
     * Get user details by ID
     */
    suspend fun getUser(userId: String): User? {
        return firestoreRepository.getUser(userId)
    }

    /**
     * Add reaction to a problem
     */
    suspend fun addReaction(problemId: String, reactionType: String): Result<Unit> {
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("User not authenticated"))
        // Same guard as in upvoteProblem: the reaction is recorded under the uid of the user who
        // is signed in at the time of the call.
        return firestoreRepository.addReaction(problemId, currentUserId, reactionType)
    }

    /**
     * Vote on a problem
     */
    suspend fun vote(problemId: String, option: String): Result<Unit> {
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("User not authenticated"))
        return firestoreRepository.vote(problemId, currentUserId, option)
    }

    /**
     * Share outcome for a problem
     */
    suspend fun shareOutcome(problemId: String, outcome: com.example.crowdsolver.data.model.Outcome): Result<Unit> {
        return firestoreRepository.shareOutcome(problemId, outcome)
    }

    /**
     * Add reaction to a reply
     */
    suspend fun addReplyReaction(replyId: String, reactionType: String): Result<Unit> {
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("User not authenticated"))
        return firestoreRepository.addReplyReaction(replyId, currentUserId, reactionType)
    }

    /**
     * Bookmark a problem
     */
    suspend fun bookmarkProblem(problemId: String): Result<Unit> {
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("User not authenticated"))
        return firestoreRepository.bookmarkProblem(problemId, currentUserId)
    }

    /**
     * Remove bookmark from a problem
     */
    suspend fun unbookmarkProblem(problemId: String): Result<Unit> {
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid
            ?: return Result.failure(Exception("User not authenticated"))
        return firestoreRepository.unbookmarkProblem(problemId, currentUserId)
    }

    
    /**
     * Get problems with replies (enriched with user data)
     */
    fun getProblemsWithReplies(): Flow<List<Problem>> {
        return firestoreRepository.getProblemsWithRepliesStream().map { problems ->
            userEnrichmentService.enrichProblemsWithUsers(problems)
        }
    }
    
    /**
     * Build ongoing conversations for current user
     */
    suspend fun buildOngoingConversations(problems: List<Problem>): List<OngoingConversation> {
        val currentUser = FirebaseAuth.getInstance().currentUser
        // A missing user does not fail here: a null uid is passed down, and handling it is left to
        // buildOngoingConversations.
        return firestoreRepository.buildOngoingConversations(problems, currentUser?.uid)
    }
    
    /**
     * Load more ongoing conversations with pagination
     */
    suspend fun loadMoreOngoingConversations(lastConversation: OngoingConversation?): Result<Pair<List<OngoingConversation>, Boolean>> {
        // Unlike loadMoreProblems, this page is returned without user enrichment.
        return firestoreRepository.loadMoreOngoingConversations(lastConversation)
    }
}
