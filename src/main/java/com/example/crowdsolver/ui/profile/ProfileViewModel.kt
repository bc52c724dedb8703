/*
 * Builds the signed-in user's profile screen state from Firestore and exposes it as one immutable
 * snapshot in a StateFlow. The full load runs once on construction and again on refresh. It
 * fetches the user document, creating a basic one if it is missing, then the first pages of the
 * user's problems and bookmarks and all of the user's replies. From these it derives counters and
 * compares the stored reputation with one rebuilt from those counters. Pagination and upvote
 * toggles then patch the latest snapshot through copy(), so fields they don't touch are kept.
 */
package com.example.crowdsolver.ui.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.User
import com.example.crowdsolver.data.model.toUserLevel
import com.example.crowdsolver.domain.service.AchievementService
import com.example.crowdsolver.domain.service.ReputationService
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

/**
 * Both repositories default to fresh instances, so the screen can build it with no arguments while
 * a caller can still pass its own repositories; the reputation service below shares the same
 * Firestore repository.
 */
class ProfileViewModel(
    private val authRepository: AuthRepository = AuthRepository(),
    private val firestoreRepository: FirestoreRepository = FirestoreRepository()
) : ViewModel() {

    /**
     * Every update goes through copy() on the current value, so each writer changes only the
     * fields it names and leaves the rest as they were.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()
    /**
     * Built from the injected repository rather than its own, so recalculated reputation is
     * written through the same data source the profile reads from.
     */
    private val reputationService = ReputationService(firestoreRepository)

    /**
     * Loading starts as soon as the ViewModel exists, so the first collector of uiState already
     * sees isLoading set.
     */
    init {
        loadProfileData()
    }

    /**
     * Runs the whole pipeline in one coroutine: user, then problems, then the problem count,
     * bookmarks, replies and stats, then an optional reputation repair and one final state write.
     * Any exception not caught by an inner block lands in the outer catch and turns into an error
     * message.
     */
    private fun loadProfileData() {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

                // A null id stops the load with an error, before any Firestore read is made.
                val userId = authRepository.getCurrentUserId()
                if (userId == null) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Not authenticated"
                    )
                    return@launch
                }

                // Load user
                var user = firestoreRepository.getUser(userId)
                // A missing user document is created here rather than reported, so a signed-in
                // account with no profile record still gets a profile.
                if (user == null) {
                    // User document doesn't exist - create it
                    Log.d("CrowdSolver", "User document not found, creating it for userId: $userId")
                    // With no Firebase user, nothing is created and the null check below reports
                    // the failure.
                    val firebaseUser = authRepository.getCurrentUser()
                    if (firebaseUser != null) {
                        // Name fallback order is display name, then the part of the email before
                        // the at sign with its first letter upper-cased, then User; an email whose
                        // local part is sam gives Sam.
                        val displayName = firebaseUser.displayName 
                            ?: firebaseUser.email?.split("@")?.firstOrNull()?.replaceFirstChar { it.uppercaseChar() }
                            ?: "User"
                        // A missing email is stored as an empty string rather than left out of the
                        // document.
                        val email = firebaseUser.email ?: ""

                        // Try to create user document with basic info
                        try {
                            // Create user document directly using Firestore
                            val firestore = FirebaseFirestore.getInstance()
                            // Written straight to the users collection under the auth uid with
                            // reputation and streak at zero, then read back through the repository
                            // so the result is parsed the same way as an existing user.
                            val userDoc = firestore.collection("users").document(userId)
                            userDoc.set(mapOf(
                                "name" to displayName,
                                "email" to email,
                                "reputation" to 0,
                                "badges" to emptyList<String>(),
                                "loginStreak" to 0,
                                "lastLoginDate" to Timestamp.now()
                            )).await()
                            
                            Log.d("CrowdSolver", "Created user document for userId: $userId")
                            // Reload user
                            user = firestoreRepository.getUser(userId)
                        } catch (e: Exception) {
                            Log.e("CrowdSolver", "Error creating user document", e)
                        }
                    }
                    
                    // Reached when the Firebase user was null, the write threw, or the reread
                    // still found nothing; all three cases end the load here.
                    if (user == null) {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            errorMessage = "Failed to create user document"
                        )
                        return@launch
                    }
                }

                // User is now guaranteed to be non-null at this point
                // Make it clearly non-null for Kotlin's type system
                val finalUser: User = user

                // Load user's problems
                val (userProblems, hasMoreUserProblems) = firestoreRepository.getProblemsByUser(userId, null).getOrNull() ?: Pair(emptyList(), false)
                // The first page is requested with a null cursor; a failed query is treated like
                // an empty page with no more pages.
                Log.d("CrowdSolver", "Profile: Loaded ${userProblems.size} problems for userId: $userId, hasMore: $hasMoreUserProblems")
                
                // If no problems found, try fallback method
                val finalUserProblems: List<Problem> = if (userProblems.isEmpty()) {
                    // Only an empty first page triggers the fallback, so a user with even one
                    // problem found by the direct query skips all of this.
                    Log.d("CrowdSolver", "Direct query returned empty, trying fallback method...")
                    try {
                        // Takes just the first emission of the problem stream and gives up after
                        // 5000 ms, in which case the list is empty and so are the fallback
                        // results.
                        val allProblemsFlow = firestoreRepository.getProblemsStream()
                        val allProblems = withTimeoutOrNull(5000) {
                            allProblemsFlow.first()
                        } ?: emptyList()
                        // Filter by userId
                        val fallbackProblems: List<Problem> = allProblems.filter { it.authorId == userId }
                        
                        Log.d("CrowdSolver", "Fallback method found ${fallbackProblems.size} problems for userId: $userId (from ${allProblems.size} total problems)")
                        
                        // Email matching is only tried when the stream returned something; an
                        // empty stream yields the authorId filter result, which is then empty too.
                        if (allProblems.isNotEmpty()) {
                            val allAuthorIds = allProblems.map { it.authorId }.distinct()
                            Log.d("CrowdSolver", "All unique authorIds in problems: $allAuthorIds")
                            Log.d("CrowdSolver", "Looking for userId: $userId")
                            Log.d("CrowdSolver", "UserId matches any authorId: ${allAuthorIds.contains(userId)}")
                            
                            // Try alternative matching - by email
                            val currentUserEmail = authRepository.getCurrentUser()?.email
                            Log.d("CrowdSolver", "Current user email: $currentUserEmail")
                            
                            // A null or blank email skips matching and keeps the authorId filter
                            // result.
                            val matchedOrFallback: List<Problem> = if (currentUserEmail != null && currentUserEmail.isNotBlank()) {
                                Log.d("CrowdSolver", "Attempting to match problems by author email...")
                                
                                // Try matching by finding authors with same email
                                try {
                                    // Each distinct author costs two reads: a repository lookup
                                    // and a raw document fetch whose email field is compared with
                                    // the signed-in user's email.
                                    val authorIds = allProblems.map { it.authorId }.distinct()
                                    val matchedProblems = mutableListOf<Problem>()
                                    for (authorId in authorIds) {
                                        // Check if this author has the same email
                                        try {
                                            // An author with no user document is skipped, and an
                                            // exception for one author is logged without stopping
                                            // the loop over the others.
                                            val authorDoc = firestoreRepository.getUser(authorId)
                                            if (authorDoc != null) {
                                                // Try to get author's email from Firestore
                                                val authorFirestoreDoc = FirebaseFirestore
                                                    .getInstance()
                                                    .collection("users")
                                                    .document(authorId)
                                                    .get()
                                                    .await()
                                                
                                                val authorEmail = if (authorFirestoreDoc.exists()) {
                                                    authorFirestoreDoc.getString("email")
                                                } else null
                                                
                                                // Problems from every author whose stored email
                                                // equals the current one are gathered, so several
                                                // accounts sharing an email all contribute.
                                                if (authorEmail == currentUserEmail) {
                                                    Log.d("CrowdSolver", "Found matching email for authorId: $authorId (email: $authorEmail)")
                                                    matchedProblems.addAll(allProblems.filter { it.authorId == authorId })
                                                }
                                            }
                                        } catch (e: Exception) {
                                            Log.e("CrowdSolver", "Error checking email for authorId $authorId", e)
                                        }
                                    }
                                    
                                    if (matchedProblems.isNotEmpty()) {
                                        Log.d("CrowdSolver", "Found ${matchedProblems.size} problems by matching email: $currentUserEmail")
                                        // Sorted newest first by createdAt, because problems from
                                        // different authors are appended one author at a time.
                                        matchedProblems.sortedByDescending { it.createdAt }
                                    } else {
                                        Log.d("CrowdSolver", "No problems found by email matching either")
                                        fallbackProblems
                                    }
                                } catch (e: Exception) {
                                    Log.e("CrowdSolver", "Error matching problems by email", e)
                                    fallbackProblems
                                }
                            } else {
                                fallbackProblems
                            }

                            // If still no problems found, log a helpful message
                            if (matchedOrFallback.isEmpty()) {
                                // The list returned is the email matches if any, otherwise the
                                // authorId filter result.
                                Log.d("CrowdSolver", "NOTE: Problems not found by authorId or email. If you created problems with a different account, they won't appear here.")
                            }
                            matchedOrFallback
                        } else {
                            fallbackProblems
                        }
                    } catch (e: Exception) {
                        Log.e("CrowdSolver", "Fallback method also failed", e)
                        emptyList()
                    }
                } else {
                    userProblems
                }

                // The first page holds at most 20; the rest of the user's problems are counted page
                // by page, since the count feeds the reputation recalculation below.
                val problemsPosted = finalUserProblems.size + if (hasMoreUserProblems && finalUserProblems.isNotEmpty()) {
                    // The cursor is the last problem of the first page. Say the first page holds
                    // 20 and 7 more remain: problemsPosted is 27, while userProblems still shows
                    // only the 20. When hasMore is false, or the list is empty, nothing is added.
                    firestoreRepository.getAllProblemsByUser(userId, finalUserProblems.last()).size
                } else 0

                // Load bookmarked problems
                val bookmarkedProblemIds = finalUser.bookmarkedProblems
                // Bookmarks are fetched by id with a null cursor for the first page; with no ids
                // no query is made, and a failed query gives an empty list with no more pages.
                val bookmarkedResult = if (bookmarkedProblemIds.isNotEmpty()) {
                    firestoreRepository.getProblemsByIds(bookmarkedProblemIds, null)
                } else {
                    Result.success(Pair(emptyList<Problem>(), false))
                }
                val bookmarkedProblems = bookmarkedResult.getOrNull()?.first ?: emptyList()
                val hasMoreBookmarks = bookmarkedResult.getOrNull()?.second ?: false

                // Load user's replies to calculate stats
                val userReplies = firestoreRepository.getRepliesByUser(userId)
                
                // Calculate stats
                val totalReplies = userReplies.size
                // Replies are not paged, so these counts cover every reply the repository returns
                // for the user.
                val totalSolutions = userReplies.count { it.isSolution }
                
                // Calculate total upvotes received (sum of upvotes on user's replies + problems)
                val upvotesOnReplies = userReplies.sumOf { it.upvotes }
                // Problem upvotes count toward the upvotesReceived figure shown on the screen but
                // are left out of the expected reputation below, which uses reply upvotes only.
                val upvotesOnProblems = finalUserProblems.sumOf { it.upvoteCount }
                // If no problems were found, this is just the sum of upvotes on replies.
                val upvotesReceived = upvotesOnProblems + upvotesOnReplies

                Log.d("CrowdSolver", "Profile stats: problems=$problemsPosted, replies=$totalReplies, solutions=$totalSolutions, upvotes=$upvotesReceived")

                // Check if reputation needs to be recalculated
                // Expected reputation: (problems * 5) + (replies * 10) + (solutions * 50) + (upvotes * 2, capped)
                val expectedReputation = (problemsPosted * ReputationService.POINTS_POST_PROBLEM) +
                    (totalReplies * ReputationService.POINTS_HELPFUL_REPLY) +
                    (totalSolutions * ReputationService.POINTS_SOLUTION_MARKED) +
                    minOf(upvotesOnReplies * ReputationService.POINTS_UPVOTE_RECEIVED, totalReplies * ReputationService.MAX_UPVOTE_POINTS_PER_REPLY)
                
                // A user with no problems, replies or solutions is never recalculated. Otherwise a
                // stored 0 always triggers it, and any other value must differ from the expected
                // one by more than 5: stored 100 against 104 is kept, against 106 it is
                // recalculated.
                val needsReputationRecalc = (problemsPosted > 0 || totalReplies > 0 || totalSolutions > 0) &&
                    (finalUser.reputation == 0 || abs(finalUser.reputation - expectedReputation) > 5)

                // The upvote term is capped across all replies together, not per reply: with 3
                // replies it can be at most 3 times MAX_UPVOTE_POINTS_PER_REPLY however many
                // upvotes one reply has.
                val userToDisplay = if (needsReputationRecalc) {
                    Log.d("CrowdSolver", "User reputation mismatch detected. Current: ${finalUser.reputation}, Expected: $expectedReputation. Recalculating...")
                    // Passes the same four counts used for the expected value, so the stored
                    // result and the local estimate come from the same inputs.
                    val result = reputationService.recalculateReputation(
                        userId, problemsPosted, totalReplies, totalSolutions, upvotesOnReplies
                    )
                    if (result.isSuccess) {
                        // A success with a null value falls back to the locally computed expected
                        // reputation.
                        val newReputation = result.getOrNull() ?: expectedReputation
                        Log.d("CrowdSolver", "Reputation recalculated successfully: $newReputation")
                        // The level is derived again from the new reputation so the two fields
                        // shown stay consistent.
                        val updatedUser = finalUser.copy(reputation = newReputation, level = newReputation.toUserLevel())
                        
                        // Check and award missed badges after recalculation
                        val achievementService = AchievementService(firestoreRepository)
                        // Badges are only checked after a successful recalculation, using the
                        // updated user; an empty reply list gives a maximum of 0.
                        val maxUpvotesOnSingleReply = userReplies.maxOfOrNull { it.upvotes } ?: 0
                        val newBadges = achievementService.checkAndAwardBadges(
                            userId = userId,
                            user = updatedUser,
                            problemsPosted = problemsPosted,
                            repliesGiven = totalReplies,
                            solutionsMarked = totalSolutions,
                            totalUpvotes = upvotesOnReplies,
                            maxUpvotesOnSingleReply = maxUpvotesOnSingleReply
                        )
                        // The awarded badges show at once, not only after the next load.
                        updatedUser.copy(badges = updatedUser.badges + newBadges)
                    } else {
                        // On failure the screen still shows the expected reputation and its level,
                        // though the stored value is left unchanged.
                        Log.e("CrowdSolver", "Failed to recalculate reputation: ${result.exceptionOrNull()?.message}")
                        // Update UI with expected reputation even if save failed
                        finalUser.copy(reputation = expectedReputation, level = expectedReputation.toUserLevel())
                    }
                } else {
                    finalUser
                }

                // One write publishes everything and clears both the loading flag and any earlier
                // error; the load-more flags are not touched.
                _uiState.value = _uiState.value.copy(
                    user = userToDisplay,
                    problemsPosted = problemsPosted,
                    repliesGiven = totalReplies,
                    solutionsMarked = totalSolutions,
                    upvotesReceived = upvotesReceived,
                    userProblems = finalUserProblems,
                    bookmarkedProblems = bookmarkedProblems,
                    isLoading = false,
                    hasMoreUserProblems = hasMoreUserProblems,
                    hasMoreBookmarks = hasMoreBookmarks,
                    errorMessage = null
                )
            } catch (e: Exception) {
                // The message includes the exception text, which may be null and then appears as
                // such.
                Log.e("CrowdSolver", "Error loading profile data", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to load profile: ${e.message}"
                )
            }
        }
    }

    /**
     * Runs the full load again from the first page, so pages added by loadMore calls are replaced
     * by a fresh first page.
     */
    fun refresh() {
        loadProfileData()
    }

    /**
     * Returns without doing anything when nobody is signed in; the repository call is assumed to
     * toggle the upvote, as the local patch below mirrors that.
     */
    fun upvoteProblem(problemId: String) {
        val userId = authRepository.getCurrentUser()?.uid ?: return
        viewModelScope.launch {
            val result = firestoreRepository.upvoteProblem(problemId, userId)
            if (result.isSuccess) {
                // Reflect the toggled upvote in local state
                val updatedProblems = _uiState.value.userProblems.toMutableList()
                // Only the user's own problem list is patched; a problem not in it leaves the
                // state as it was, and on a failed call nothing changes.
                val index = updatedProblems.indexOfFirst { it.id == problemId }
                if (index != -1) {
                    val problem = updatedProblems[index]
                    // The toggle is computed from the state at the moment the call returns: a
                    // problem with 4 upvotes that was not upvoted becomes upvoted with 5, and the
                    // reverse gives 3.
                    val newIsUpvoted = !problem.isUpvoted
                    val newUpvoteCount = if (newIsUpvoted) {
                        problem.upvoteCount + 1
                    } else {
                        problem.upvoteCount - 1
                    }
                    updatedProblems[index] = problem.copy(
                        isUpvoted = newIsUpvoted,
                        upvoteCount = newUpvoteCount
                    )
                    // Replaces only userProblems, so a concurrent page merge that already wrote to
                    // the state is kept.
                    _uiState.value = _uiState.value.copy(userProblems = updatedProblems)
                }
            }
        }
    }

    /**
     * Appends the next page of the user's problems after the last one shown.
     */
    fun loadMoreUserProblems() {
        val currentState = _uiState.value
        // The guard reads state before launching; because viewModelScope runs on the main
        // dispatcher immediately, the loading flag is normally set before a second call from the
        // main thread can get past this check.
        if (currentState.isLoadingMoreUserProblems || !currentState.hasMoreUserProblems) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingMoreUserProblems = true)
            val userId = authRepository.getCurrentUserId() ?: return@launch
            // The cursor comes from the snapshot taken before launch, so it is the last problem
            // that was shown when the call was made.
            val lastProblem = currentState.userProblems.lastOrNull()

            val result = firestoreRepository.getProblemsByUser(userId, lastProblem)
            if (result.isSuccess) {
                val (newProblems, hasMore) = result.getOrThrow()
                // New problems are appended with no check for duplicates.
                val updatedProblems = _uiState.value.userProblems + newProblems
                // Results are merged into the latest state, so changes made in the meantime, such
                // as an upvote toggle, are kept.
                _uiState.value = _uiState.value.copy(
                    userProblems = updatedProblems,
                    isLoadingMoreUserProblems = false,
                    hasMoreUserProblems = hasMore
                )
            } else {
                // On failure hasMoreUserProblems keeps its value, so a later call can try the same
                // page again.
                _uiState.value = _uiState.value.copy(
                    isLoadingMoreUserProblems = false,
                    errorMessage = "Failed to load more problems: ${result.exceptionOrNull()?.message}"
                )
            }
        }
    }

    /**
     * Appends the next slice of bookmarks, using the id list stored on the user shown in the
     * snapshot.
     */
    fun loadMoreBookmarks() {
        val currentState = _uiState.value
        // Same guard as for user problems, using the bookmark flags.
        if (currentState.isLoadingMoreBookmarks || !currentState.hasMoreBookmarks) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingMoreBookmarks = true)
            // The id list comes from the displayed user, so bookmarks added since the last full
            // load are not in it.
            val user = currentState.user ?: return@launch
            val bookmarkedProblemIds = user.bookmarkedProblems
            
            // With no ids there is nothing to page, so both the loading flag and hasMoreBookmarks
            // are cleared.
            if (bookmarkedProblemIds.isEmpty()) {
                _uiState.value = _uiState.value.copy(isLoadingMoreBookmarks = false, hasMoreBookmarks = false)
                return@launch
            }

            // Pages are slices of the id list, each re-sorted by date, so the cursor is the
            // shown bookmark that stands last in the id list, not the last one displayed.
            val lastBookmark = currentState.bookmarkedProblems.maxByOrNull { bookmarkedProblemIds.indexOf(it.id) }
            
            // For ids a, b, c, d with c and a shown, their positions are 2 and 0, so c is the
            // cursor; with nothing shown the cursor is null and the first slice is requested
            // again.
            val result = firestoreRepository.getProblemsByIds(
                bookmarkedProblemIds,
                lastBookmark?.id
            )
            if (result.isSuccess) {
                val (newBookmarks, hasMore) = result.getOrThrow()
                // As with problems, new bookmarks are appended with no check for duplicates.
                val updatedBookmarks = _uiState.value.bookmarkedProblems + newBookmarks
                // The merge uses the latest state, the same as for user problems.
                _uiState.value = _uiState.value.copy(
                    bookmarkedProblems = updatedBookmarks,
                    isLoadingMoreBookmarks = false,
                    hasMoreBookmarks = hasMore
                )
            } else {
                // On failure hasMoreBookmarks keeps its value, so the same slice can be requested
                // again.
                _uiState.value = _uiState.value.copy(
                    isLoadingMoreBookmarks = false,
                    errorMessage = "Failed to load more bookmarks: ${result.exceptionOrNull()?.message}"
                )
            }
        }
    }
}
