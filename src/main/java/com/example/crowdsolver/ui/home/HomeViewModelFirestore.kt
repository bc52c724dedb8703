package com.example.crowdsolver.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModelFirestore(
    private val repository: FirestoreProblemRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiStateFirestore())
    val uiState: StateFlow<HomeUiStateFirestore> = _uiState.asStateFlow()

    // Track locally updated upvotes to prevent flickering
    private val pendingUpvotes = mutableMapOf<String, Boolean>() // problemId -> isUpvoted
    private val pendingUpvoteCounts = mutableMapOf<String, Int>() // problemId -> count change
    
    // Track locally updated reactions to prevent flickering
    private val pendingReactions = mutableMapOf<String, Map<String, List<String>>>() // problemId -> reactions
    private val pendingUserReactions = mutableMapOf<String, List<String>>() // problemId -> userReactions

    init {
        // Both loads run as concurrent coroutines, so their order of completion is not fixed.
        loadProblems()
        loadBookmarks()
    }
    
    private fun loadBookmarks() {
        viewModelScope.launch {
            // Load user's bookmarked problems
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
            val user = repository.getUser(currentUserId)
            if (user != null) {
                val bookmarked = user.bookmarkedProblems.toSet()
                // Problems that arrived first are marked here.
                _uiState.value = _uiState.value.copy(
                    bookmarkedProblems = bookmarked,
                    problems = _uiState.value.problems.map { it.copy(isBookmarked = it.id in bookmarked) }
                )
            }
        }
    }

    private fun loadProblems() {
        viewModelScope.launch {
            repository.getProblems().collect { problems ->
                val bookmarked = _uiState.value.bookmarkedProblems
                // Every emission from the listener runs through this merge, so optimistic upvotes
                // and reactions survive snapshots that arrive before the server write lands.
                val mergedProblems = problems.map { problem ->
                    var updated = problem.copy(
                        isBookmarked = bookmarked.contains(problem.id)
                    )
                    
                    // Check if we have pending upvote for this problem
                    if (pendingUpvotes.containsKey(problem.id)) {
                        val expectedUpvote = pendingUpvotes[problem.id] ?: problem.isUpvoted
                        // Pending stores a delta, not a target, and it is added to whatever count
                        // Firestore reports. Example: Firestore 4, delta +1 gives 5; once
                        // Firestore itself reports 5, the delta must be cleared or the next
                        // emission would show 6.
                        val expectedCount = problem.upvoteCount + (pendingUpvoteCounts[problem.id] ?: 0)
                        val adjustedCount = maxOf(0, expectedCount)
                        
                        // The upvote is confirmed once Firestore reports the user's new upvote
                        // state: its count then already includes the vote, so the delta is dropped.
                        val hasFirestoreUpdated = expectedUpvote == problem.isUpvoted
                        android.util.Log.d("CrowdSolver", "Merging upvote for problem ${problem.id}: Firestore=${problem.upvoteCount}, Expected=$adjustedCount, Match=$hasFirestoreUpdated")
                        
                        // Firestore has updated - trust it and clear pending updates
                        updated = if (hasFirestoreUpdated) {
                            pendingUpvotes.remove(problem.id)
                            pendingUpvoteCounts.remove(problem.id)
                            android.util.Log.d("CrowdSolver", "✅ Upvote confirmed by Firestore for problem: ${problem.id}")
                            updated.copy(
                                isUpvoted = problem.isUpvoted,
                                upvoteCount = problem.upvoteCount
                            )
                        } else {
                            // Firestore hasn't updated yet - use our optimistic update
                            android.util.Log.d("CrowdSolver", "⏳ Using pending upvote for problem: ${problem.id} (Firestore: ${problem.upvoteCount}, Expected: $adjustedCount)")
                            updated.copy(
                                isUpvoted = expectedUpvote,
                                upvoteCount = adjustedCount
                            )
                        }
                    }
                    
                    // Merge with pending reactions if any
                    if (pendingReactions.containsKey(problem.id)) {
                        // These locals shadow the class maps, so the removals below must name them
                        // through this@HomeViewModelFirestore.
                        val pendingReactions = pendingReactions[problem.id]!!
                        val pendingUserReactions = pendingUserReactions[problem.id] ?: emptyList()
                        
                        // Check if Firestore already has the reaction data
                        val firestoreHasReactions = problem.reactions == pendingReactions
                        // Confirmation here needs the whole reaction map to match exactly,
                        // including list order. Any other user's reaction arriving at the same
                        // time keeps this false until the timeout; the merge below still shows it.
                        if (firestoreHasReactions) {
                            // Firestore confirmed - clear pending and trust Firestore data
                            this@HomeViewModelFirestore.pendingReactions.remove(problem.id)
                            this@HomeViewModelFirestore.pendingUserReactions.remove(problem.id)
                            android.util.Log.d("CrowdSolver", "Reactions confirmed by Firestore for problem: ${problem.id}")
                        }
                        
                        // Firestore's reactions with this user's pending choice applied, so other
                        // users' reactions show while it is pending
                        val uid = FirebaseAuth.getInstance().currentUser?.uid
                        updated = updated.copy(
                            reactions = (problem.reactions.mapValues { (_, ids) -> ids.filter { it != uid } } +
                                pendingUserReactions.associateWith { type -> problem.reactions[type].orEmpty().filter { it != uid } + listOfNotNull(uid) })
                                .filterValues { it.isNotEmpty() },
                            userReactions = pendingUserReactions
                        )
                    }
                    
                    updated
                }
                _uiState.value = _uiState.value.copy(
                    // Pages from loadMoreProblems lie past the listener's window (older than its
                    // last problem); they stay below it instead of being dropped.
                    problems = mergedProblems + _uiState.value.problems.filter { old ->
                        mergedProblems.lastOrNull()?.let { old.createdAt < it.createdAt } == true
                    },
                    isLoading = false,
                    errorMessage = if (mergedProblems.isEmpty() && !_uiState.value.isLoading) {
                        "No problems found. Make sure Firebase is configured and Firestore has data."
                    } else null
                )
            }
        }
    }

    fun refreshProblems() {
        viewModelScope.launch {
            // Clearing pending state makes the next listener emission show raw Firestore values.
            // Even in-flight optimistic votes can flicker back.
            _uiState.value = _uiState.value.copy(isRefreshing = true)
            // Clear pending updates on refresh
            pendingUpvotes.clear()
            pendingUpvoteCounts.clear()
            pendingReactions.clear()
            pendingUserReactions.clear()
            // The collect will update the state
            kotlinx.coroutines.delay(500)
            _uiState.value = _uiState.value.copy(isRefreshing = false)
        }
    }

    fun upvoteProblem(problemId: String) {
        viewModelScope.launch {
            android.util.Log.d("CrowdSolver", "🔥 Upvote clicked for problem: $problemId")
            
            // Get current problem to see if already upvoted
            val currentProblem = _uiState.value.problems.find { it.id == problemId }
            if (currentProblem == null) {
                android.util.Log.e("CrowdSolver", "❌ Problem not found: $problemId")
                return@launch
            }
            
            val currentUpvoted = currentProblem.isUpvoted
            // The toggle is based on the currently displayed state, which may already include an
            // earlier optimistic flip.
            val newUpvoted = !currentUpvoted
            val countChange = if (newUpvoted) 1 else -1
            
            android.util.Log.d("CrowdSolver", "Upvote state: wasUpvoted=$currentUpvoted, newIsUpvoted=$newUpvoted, countChange=$countChange, currentCount=${currentProblem.upvoteCount}")
            
            // Track pending update
            pendingUpvotes[problemId] = newUpvoted
            // This overwrites any earlier delta. Two quick taps leave -1 recorded, not 0: the delta
            // is applied only to a count whose upvote state is the opposite of the pending one.
            pendingUpvoteCounts[problemId] = countChange
            android.util.Log.d("CrowdSolver", "Pending upvotes: $pendingUpvotes")
            
            // Optimistic update - update UI immediately
            val updatedProblems = _uiState.value.problems.map { problem ->
                if (problem.id == problemId) {
                    // The count is clamped at 0 so an unvote on stale data never shows a negative
                    // count.
                    val newUpvoteCount = maxOf(0, problem.upvoteCount + countChange)
                    android.util.Log.d("CrowdSolver", "✅ Updating problem ${problem.id}: count ${problem.upvoteCount} -> $newUpvoteCount, isUpvoted ${problem.isUpvoted} -> $newUpvoted")
                    problem.copy(
                        isUpvoted = newUpvoted,
                        upvoteCount = newUpvoteCount
                    )
                } else {
                    problem
                }
            }
            _uiState.value = _uiState.value.copy(problems = updatedProblems)
            
            // Update in Firestore
            android.util.Log.d("CrowdSolver", "💾 Saving upvote to Firebase: problem=$problemId, wasUpvoted=$currentUpvoted, newIsUpvoted=$newUpvoted")
            // The repository call takes no direction. The server side is expected to decide
            // between upvote and unvote on its own.
            repository.upvoteProblem(problemId).fold(
                onSuccess = {
                    android.util.Log.d("CrowdSolver", "✅ Upvote saved successfully to Firebase for problem: $problemId")
                    
                    // Keep pending update for longer - let Firestore listener confirm it
                    // Only clear after a delay to ensure Firestore has synced
                    viewModelScope.launch {
                        // The 10-second timeout is a fallback for when the listener never confirms.
                        // It clears only the state of this tap, so a newer opposite tap within that
                        // window keeps its pending state.
                        kotlinx.coroutines.delay(10000) // Wait 10 seconds for Firestore to sync
                        if (pendingUpvotes[problemId] == newUpvoted) {
                            android.util.Log.w("CrowdSolver", "⚠️ Clearing pending upvote after timeout for problem: $problemId - Firestore may not have synced")
                            pendingUpvotes.remove(problemId)
                            pendingUpvoteCounts.remove(problemId)
                        }
                    }
                },
                onFailure = { error ->
                    // Revert optimistic update on error
                    pendingUpvotes.remove(problemId)
                    pendingUpvoteCounts.remove(problemId)
                    val revertedProblems = _uiState.value.problems.map { problem ->
                        if (problem.id == problemId) {
                            // The revert subtracts the same delta from whatever count is shown
                            // now, rather than restoring a snapshot.
                            problem.copy(
                                isUpvoted = currentUpvoted,
                                upvoteCount = maxOf(0, problem.upvoteCount - countChange)
                            )
                        } else {
                            problem
                        }
                    }
                    _uiState.value = _uiState.value.copy(
                        problems = revertedProblems,
                        errorMessage = error.message
                    )
                }
            )
        }
    }

    fun setSelectedSort(sort: String) {
        // Clear pending updates when sorting changes
        pendingUpvotes.clear()
        pendingUpvoteCounts.clear()
        
        // Changing the sort only resets the paging flags. Nothing here re-queries by the new sort.
        _uiState.value = _uiState.value.copy(
            selectedSort = sort,
            isLoadingMore = false,
            hasMore = true
        )
    }
    
    fun loadMoreProblems() {
        val currentState = _uiState.value
        // A guard against overlapping page loads and loading past the end. It also skips loading
        // when the list is empty, because there is no cursor to page from.
        if (currentState.isLoadingMore || !currentState.hasMore || currentState.problems.isEmpty()) return
        
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingMore = true)
            
            // Get the last problem to use as pagination cursor
            val lastProblem = currentState.problems.lastOrNull()
            
            // Load more problems based on sort
            val (sortBy, direction) = when (currentState.selectedSort) {
                "Hot" -> "replyCount" to Query.Direction.DESCENDING
                "New", "Recent" -> "createdAt" to Query.Direction.DESCENDING
                "Top" -> "upvoteCount" to Query.Direction.DESCENDING
                "Trending" -> "createdAt" to Query.Direction.DESCENDING
                else -> "createdAt" to Query.Direction.DESCENDING
            }
            
            repository.loadMoreProblems(
                lastProblem = lastProblem,
                sortBy = sortBy,
                sortDirection = direction
            ).fold(
                onSuccess = { (newProblems, hasMore) ->
                    // Apply optimistic updates to new problems (same as initial load)
                    val bookmarked = _uiState.value.bookmarkedProblems
                    val mergedNewProblems = newProblems.map { it.copy(isBookmarked = it.id in bookmarked) }.map { problem ->
                        if (pendingUpvotes.containsKey(problem.id)) {
                            val expectedUpvote = pendingUpvotes[problem.id] ?: problem.isUpvoted
                            // A page that already has the user's new upvote state already counts it.
                            val delta = if (expectedUpvote == problem.isUpvoted) 0 else (pendingUpvoteCounts[problem.id] ?: 0)
                            val adjustedCount = maxOf(0, problem.upvoteCount + delta)
                            
                            problem.copy(
                                isUpvoted = expectedUpvote,
                                upvoteCount = adjustedCount
                            )
                        } else {
                            problem
                        }
                    }
                    
                    // Built on the current state, so changes made while the page loaded are kept.
                    _uiState.value = _uiState.value.copy(
                        problems = _uiState.value.problems + mergedNewProblems,
                        isLoadingMore = false,
                        hasMore = hasMore
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingMore = false,
                        errorMessage = error.message
                    )
                }
            )
        }
    }

    fun addReaction(problemId: String, reactionType: String) {
        viewModelScope.launch {
            val currentUserId = FirebaseAuth.getInstance().currentUser?.uid ?: run {
                android.util.Log.e("CrowdSolver", "Cannot add reaction: user not authenticated")
                return@launch
            }
            val problem = _uiState.value.problems.find { it.id == problemId } ?: run {
                android.util.Log.e("CrowdSolver", "Cannot add reaction: problem not found: $problemId")
                return@launch
            }
            
            // Check if user already has a reaction
            val currentReactions = problem.reactions.toMutableMap()
            
            // Remove user from all other reaction types
            currentReactions.keys.toList().forEach { type ->
                if (type != reactionType) {
                    val users = currentReactions[type]?.toMutableList() ?: mutableListOf()
                    if (users.contains(currentUserId)) {
                        users.remove(currentUserId)
                        if (users.isEmpty()) {
                            currentReactions.remove(type)
                        } else {
                            currentReactions[type] = users
                        }
                    }
                }
            }
            
            // Toggle current reaction
            val users = currentReactions[reactionType]?.toMutableList() ?: mutableListOf()
            val wasReacted = users.contains(currentUserId)
            
            if (wasReacted) {
                // Remove reaction
                users.remove(currentUserId)
                if (users.isEmpty()) {
                    currentReactions.remove(reactionType)
                } else {
                    currentReactions[reactionType] = users
                }
            } else {
                // Add reaction
                users.add(currentUserId)
                currentReactions[reactionType] = users
            }
            
            // The user's own reaction list ends up with at most one entry: empty after toggling
            // off, otherwise only the chosen type.
            val updatedUserReactions = if (wasReacted) emptyList<String>() else listOf(reactionType)
            
            // Track pending update
            pendingReactions[problemId] = currentReactions
            pendingUserReactions[problemId] = updatedUserReactions
            
            // Optimistic UI update
            val updatedProblems = _uiState.value.problems.map { p ->
                if (p.id == problemId) {
                    p.copy(
                        reactions = currentReactions,
                        userReactions = updatedUserReactions
                    )
                } else {
                    p
                }
            }
            _uiState.value = _uiState.value.copy(problems = updatedProblems)
            
            android.util.Log.d("CrowdSolver", "Optimistic update: reaction=$reactionType, wasReacted=$wasReacted, newCount=${currentReactions[reactionType]?.size ?: 0}, problemAuthor=${problem.authorId}, currentUser=$currentUserId")
            
            // Save to Firebase
            android.util.Log.d("CrowdSolver", "💾 Saving reaction to Firebase: type=$reactionType, problem=$problemId, user=$currentUserId, isOwnProblem=${problem.authorId == currentUserId}")
            // The repository is given only the type. The local single-reaction and toggle rules
            // are assumed to match what it does.
            repository.addReaction(problemId, reactionType).fold(
                onSuccess = {
                    android.util.Log.d("CrowdSolver", "Reaction saved successfully to Firebase: $reactionType for problem: $problemId")
                    android.util.Log.d("CrowdSolver", "Pending reactions: ${pendingReactions[problemId]}")
                    // Keep pending update for longer - let Firestore listener confirm it
                    viewModelScope.launch {
                        kotlinx.coroutines.delay(10000) // Wait 10 seconds for Firestore to sync
                        if (pendingReactions.containsKey(problemId)) {
                            android.util.Log.w("CrowdSolver", "Clearing pending reactions after timeout for problem: $problemId - Firestore may not have synced")
                            pendingReactions.remove(problemId)
                            pendingUserReactions.remove(problemId)
                        }
                    }
                },
                onFailure = { error ->
                    android.util.Log.e("CrowdSolver", "Error saving reaction to Firebase: ${error.message}", error)
                    error.printStackTrace()
                    // Revert optimistic update on error
                    pendingReactions.remove(problemId)
                    pendingUserReactions.remove(problemId)
                    val revertedProblems = _uiState.value.problems.map { p ->
                        if (p.id == problemId) problem else p
                    }
                    _uiState.value = _uiState.value.copy(
                        problems = revertedProblems,
                        errorMessage = "Failed to save reaction: ${error.message}"
                    )
                }
            )
        }
    }

    fun vote(problemId: String, option: String) {
        viewModelScope.launch {
            repository.vote(problemId, option).fold(
                onSuccess = {
                    // Vote updated - state will update via Flow
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.message
                    )
                }
            )
        }
    }
    
    fun bookmarkProblem(problemId: String) {
        viewModelScope.launch {
            val currentBookmarks = _uiState.value.bookmarkedProblems
            // Calling this again for an already-bookmarked problem does nothing, so repeated taps
            // don't send duplicate writes.
            if (currentBookmarks.contains(problemId)) return@launch
            
            // Optimistic update
            val newBookmarks = currentBookmarks + problemId
            val updatedProblems = _uiState.value.problems.map { problem ->
                if (problem.id == problemId) {
                    problem.copy(isBookmarked = true)
                } else {
                    problem
                }
            }
            _uiState.value = _uiState.value.copy(
                problems = updatedProblems,
                bookmarkedProblems = newBookmarks
            )
            
            // Save to Firebase
            repository.bookmarkProblem(problemId).fold(
                onSuccess = {
                    // Bookmark saved - state already updated optimistically
                },
                onFailure = { error ->
                    // Revert optimistic update
                    val revertedProblems = _uiState.value.problems.map { problem ->
                        if (problem.id == problemId) {
                            problem.copy(isBookmarked = false)
                        } else {
                            problem
                        }
                    }
                    _uiState.value = _uiState.value.copy(
                        problems = revertedProblems,
                        errorMessage = "Failed to bookmark: ${error.message}",
                        bookmarkedProblems = currentBookmarks
                    )
                }
            )
        }
    }
    
    fun unbookmarkProblem(problemId: String) {
        viewModelScope.launch {
            val currentBookmarks = _uiState.value.bookmarkedProblems
            // Does nothing if the problem is not bookmarked.
            if (!currentBookmarks.contains(problemId)) return@launch
            
            // Optimistic update
            val newBookmarks = currentBookmarks - problemId
            val updatedProblems = _uiState.value.problems.map { problem ->
                if (problem.id == problemId) {
                    problem.copy(isBookmarked = false)
                } else {
                    problem
                }
            }
            _uiState.value = _uiState.value.copy(
                problems = updatedProblems,
                bookmarkedProblems = newBookmarks
            )
            
            // Save to Firebase
            repository.unbookmarkProblem(problemId).fold(
                onSuccess = {
                    // Unbookmark saved - state already updated optimistically
                },
                onFailure = { error ->
                    // Revert optimistic update
                    val revertedProblems = _uiState.value.problems.map { problem ->
                        if (problem.id == problemId) {
                            problem.copy(isBookmarked = true)
                        } else {
                            problem
                        }
                    }
                    _uiState.value = _uiState.value.copy(
                        problems = revertedProblems,
                        errorMessage = "Failed to unbookmark: ${error.message}",
                        bookmarkedProblems = currentBookmarks
                    )
                }
            )
        }
    }
}
