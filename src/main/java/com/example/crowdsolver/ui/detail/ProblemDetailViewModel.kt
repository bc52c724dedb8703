package com.example.crowdsolver.ui.detail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.data.ai.AIConfig
import com.example.crowdsolver.data.ai.OpenAIService
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreConstants
import com.example.crowdsolver.data.firestore.FirestoreConverters
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Outcome
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.User
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.example.crowdsolver.domain.service.AchievementService
import com.example.crowdsolver.domain.service.NotificationService
import com.example.crowdsolver.domain.service.ReputationService
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ProblemDetailViewModel(
    internal val repository: FirestoreProblemRepository = FirestoreProblemRepository(FirestoreRepository()),
    internal val problemId: String,
    internal val authRepository: AuthRepository = AuthRepository(),
    internal val firestoreRepository: FirestoreRepository = FirestoreRepository()
) : ViewModel() {
    
    internal val _uiState = MutableStateFlow(ProblemDetailUiState())
    val uiState: StateFlow<ProblemDetailUiState> = _uiState.asStateFlow()
    
    internal val notificationService = NotificationService(firestoreRepository)
    internal val reputationService = ReputationService(firestoreRepository)
    internal val achievementService = AchievementService(firestoreRepository)
    private val openAIService = OpenAIService()
    
    /**
     * These calls are not ordered by data. Both loads launch coroutines, and their emissions may
     * arrive in either order.
     */
    init {
        loadProblem()
        loadReplies()
        checkAIConfiguration()
    }
    
    private fun checkAIConfiguration() {
        _uiState.value = _uiState.value.copy(
            isAIConfigured = AIConfig.isConfigured()
        )
    }
    
    private fun loadProblem() {
        viewModelScope.launch {
            // Every emission recomputes whether the signed-in user is the problem's author.
            repository.getProblem(problemId).collect(ProblemFlowCollector(this@ProblemDetailViewModel))
        }
    }
    
    private fun loadReplies() {
        viewModelScope.launch {
            try {
                // The exception is caught only if the flow itself throws. Once it fails,
                // collection stops and replies are no longer updated.
                repository.getReplies(problemId).collect(RepliesFlowCollector(this@ProblemDetailViewModel))
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = "Failed to load replies: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Organize flat list of replies into a tree structure
     * Parent replies are sorted by highest total upvotes (including nested replies)
     */
    internal fun organizeRepliesIntoTree(replies: List<Reply>): List<ReplyTree> {
        val allRepliesMap = replies.associateBy { it.id }
        
        // Build the tree structure
        fun buildTree(replyId: String): ReplyTree {
            // Unreachable in practice: buildTree is only called with ids taken from the same list
            // that built allRepliesMap. If it were reached, first() would throw
            // NoSuchElementException rather than return null.
            val reply = allRepliesMap[replyId] ?: return ReplyTree(
                reply = replies.first { it.id == replyId },
                nestedReplies = emptyList()
            )
            // Children are found by scanning the whole list at every node, so building the tree is
            // quadratic in the reply count. A reply whose parentReplyId points to no reply in the
            // list never appears in any tree.
            val children = replies
                .filter { it.parentReplyId == replyId }
                .sortedByDescending { it.upvotes } // Sort nested replies by highest upvotes
                .map { buildTree(it.id) }
            
            return ReplyTree(
                reply = reply,
                nestedReplies = children
            )
        }
        
        // Calculate total upvotes for a reply tree (reply + all nested replies)
        fun calculateTotalUpvotes(replyTree: ReplyTree): Int {
            // Totals are summed recursively over the whole subtree. For example, a root with 3
            // upvotes, a child with 2 and a grandchild with 5 scores 10 for ordering.
            val ownUpvotes = replyTree.reply.upvotes
            val nestedUpvotes = replyTree.nestedReplies.sumOf { calculateTotalUpvotes(it) }
            return ownUpvotes + nestedUpvotes
        }
        
        // Get top-level parent replies (parentReplyId == null) and build trees
        val topLevelReplies = replies.filter { it.parentReplyId == null }
        // Only replies with a null parentReplyId become roots. Each nested reply is placed under
        // its parent by the recursive search.
        val replyTrees = topLevelReplies.map { buildTree(it.id) }
        
        // Sort parent replies by highest total upvotes (including nested replies)
        return replyTrees.sortedWith(ReplyTreeUpvotesComparator(::calculateTotalUpvotes))
    }
    
    /**
     * Upvote a reply and award reputation to the reply author.
     */
    fun upvoteReply(replyId: String) {
        val currentUserId = authRepository.getCurrentUserId()
        // The sign-in check runs before launching, so signed-out users get the error without a
        // repository call.
        if (currentUserId == null) {
            _uiState.value = _uiState.value.copy(
                error = "You must be logged in to upvote replies"
            )
            return
        }
        
        viewModelScope.launch {
            // Get reply author ID before upvoting
            val reply = _uiState.value.replies.find { it.id == replyId }
            val replyAuthorId = reply?.authorId
            
            // Call upvote
            val result = firestoreRepository.upvoteReply(replyId, currentUserId)
            
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                _uiState.value = _uiState.value.copy(
                    error = "Failed to upvote reply: ${error?.message}"
                )
                return@launch
            }
            
            // A success carrying true means an upvote was added. False, or a null value, is
            // treated as a removal.
            val wasUpvoted = result.getOrNull() ?: false
            
            // Only send notification and award reputation points if upvote was actually added (not removed)
            if (wasUpvoted && replyAuthorId != null) {
                // Don't notify if user upvoted their own reply
                if (replyAuthorId != currentUserId) {
                    Log.d("CrowdSolver", "Upvote successful, creating notification for reply author: $replyAuthorId")
                    
                    // Award reputation points to reply author for receiving upvote
                    val replyAuthor = firestoreRepository.getUser(replyAuthorId)
                    // This is the count before this upvote. If the reply was not found in state,
                    // it defaults to 0 and points are still awarded.
                    val currentUpvotes = reply?.upvotes ?: 0
                    
                    // Award upvote points (the service caps the points earned on one reply)
                    if (currentUpvotes < 20) {
                        reputationService.awardUpvote(replyAuthorId, currentUpvotes * ReputationService.POINTS_UPVOTE_RECEIVED)
                    }
                    
                    // Check for upvote badges if author reached 10+ upvotes (needs the author's
                    // profile; without it the notification below is still sent)
                    if (reply != null && replyAuthor != null) {
                        // The new count is assumed to be the old count plus one, based on state
                        // that may be stale.
                        val newUpvoteCount = reply.upvotes + 1
                        if (newUpvoteCount >= 10) {
                            achievementService.checkAndAwardBadges(
                                userId = replyAuthorId,
                                user = replyAuthor,
                                problemsPosted = 0,
                                repliesGiven = 0,
                                solutionsMarked = 0,
                                totalUpvotes = newUpvoteCount,
                                maxUpvotesOnSingleReply = newUpvoteCount
                            )
                        }
                    }
                    
                    val upvoter = firestoreRepository.getUser(currentUserId)
                    val upvoterName = upvoter?.name ?: "Someone"
                    notificationService.notifyReplyAuthorOnUpvote(
                        replyAuthorId = replyAuthorId,
                        upvoterName = upvoterName,
                        problemId = _uiState.value.problem?.id ?: problemId,
                        replyId = replyId,
                        replyContent = reply?.content ?: ""
                    )
                } else {
                    Log.d("CrowdSolver", "User upvoted their own reply, skipping notification")
                }
            } else {
                Log.d("CrowdSolver", "Un-upvote, skipping notification")
            }
        }
    }
    
    /**
     * Post a new reply to the problem.
     * @param content The reply content
     * @param replyToReplyId Optional ID of the reply being replied to (for nested replies)
     * @param isAnonymous Whether the reply should be anonymous
     */
    fun postReply(content: String, replyToReplyId: String? = null, isAnonymous: Boolean = false) {
        if (content.isBlank()) {
            _uiState.value = _uiState.value.copy(
                replyError = "Reply cannot be empty"
            )
            return
        }
        
        val currentUser = authRepository.getCurrentUser()
        if (currentUser == null) {
            _uiState.value = _uiState.value.copy(
                replyError = "You must be logged in to post a reply"
            )
            return
        }
        
        // Check if problem is already solved - prevent new comments
        val problem = _uiState.value.problem
        // This uses the last collected problem. If it has not loaded yet (null), replies are not
        // blocked by the solved check or the self-reply check.
        if (problem != null && problem.solved) {
            _uiState.value = _uiState.value.copy(
                replyError = "This problem has been solved. No new replies are allowed, but you can still upvote existing replies."
            )
            return
        }
        
        // Prevent problem authors from replying to themselves unless it's a nested reply
        // Nested replies (replyToReplyId != null) are allowed even for problem authors
        if (problem != null && replyToReplyId == null && currentUser.uid == problem.authorId) {
            _uiState.value = _uiState.value.copy(
                replyError = "You cannot reply to your own problem. Reply to comments instead."
            )
            return
        }
        
        // Replies in anonymous problems are always anonymous
        val actualIsAnonymous = if (problem != null && problem.isAnonymous) {
            true // Always anonymous for anonymous problems
        } else {
            isAnonymous
        }
        
        // The posting flag is set inside the coroutine, so a second quick call before it runs is
        // not blocked by it.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isPostingReply = true,
                replyError = null
            )
            
            val reply = Reply(
                id = "",
                problemId = problemId,
                content = content.trim(),
                upvotes = 0,
                authorId = currentUser.uid,
                parentReplyId = replyToReplyId,
                isAnonymous = actualIsAnonymous,
                createdAt = Date()
            )
            
            val result = repository.createReply(reply)
            
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                _uiState.value = _uiState.value.copy(
                    isPostingReply = false,
                    replyError = error?.message ?: "Failed to post reply"
                )
                return@launch
            }
            
            // Send notifications
            val currentProblem = _uiState.value.problem
            Log.d("CrowdSolver", "Reply created successfully, creating notifications...")
            val currentUserDoc = firestoreRepository.getUser(currentUser.uid)
            val currentUserName = currentUserDoc?.name ?: "Someone"
            Log.d("CrowdSolver", "Current user: ${currentUser.uid}, name: $currentUserName")
            
            if (currentProblem != null) {
                Log.d("CrowdSolver", "Problem author: ${currentProblem.authorId}, replyToReplyId: $replyToReplyId")
                
                if (replyToReplyId != null) {
                    // User is replying to another reply - notify that reply's author
                    val parentReply = _uiState.value.replies.find { it.id == replyToReplyId }
                    // No one is notified when the user replies to their own reply, or when the
                    // parent reply is not in state.
                    if (parentReply != null && currentUser.uid != parentReply.authorId) {
                        Log.d("CrowdSolver", "Notifying reply author: ${parentReply.authorId}")
                        notificationService.notifyReplyAuthorOnNestedReply(
                            replyAuthorId = parentReply.authorId,
                            nestedReplyAuthorName = currentUserName,
                            problemId = problemId,
                            replyId = replyToReplyId,
                            replyContent = parentReply.content
                        )
                    } else {
                        Log.d("CrowdSolver", "Skipping notification - user is replying to own comment or parent reply not found")
                    }
                } else {
                    // User is replying to the problem - notify problem author
                    // BUT don't notify if the person replying is the problem author
                    if (currentUser.uid != currentProblem.authorId) {
                        Log.d("CrowdSolver", "Notifying problem author: ${currentProblem.authorId}")
                        notificationService.notifyProblemAuthorOnReply(
                            problemAuthorId = currentProblem.authorId,
                            replyAuthorName = currentUserName,
                            problemId = problemId,
                            problemTitle = currentProblem.title,
                            replyId = result.getOrNull() ?: ""
                        )
                    } else {
                        Log.d("CrowdSolver", "Skipping notification - user is replying to own problem")
                    }
                }
            } else {
                Log.w("CrowdSolver", "Problem is null, cannot create notification")
            }
            
            _uiState.value = _uiState.value.copy(
                isPostingReply = false,
                replyError = null,
                replyingToReplyId = null
            )
        }
    }
    
    fun setReplyingTo(replyId: String?) {
        _uiState.value = _uiState.value.copy(replyingToReplyId = replyId)
    }
    
    fun cancelReplying() {
        _uiState.value = _uiState.value.copy(replyingToReplyId = null)
    }
    
    fun toggleAnonymous() {
        _uiState.value = _uiState.value.copy(isAnonymous = !_uiState.value.isAnonymous)
    }
    
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }
    
    /**
     * Clears the AI error.
     */
    fun clearAIError() {
        _uiState.value = _uiState.value.copy(aiError = null)
    }
    
    /**
     * Ends the level-up celebration.
     */
    fun clearLevelUp() {
        _uiState.value = _uiState.value.copy(newLevel = null)
    }
    
    /**
     * Generates an AI helper response and posts it as a reply.
     * Shows loading indicator while generating.
     */
    fun generateAIResponse() {
        // Nothing happens, and no error is shown, while the problem has not loaded.
        val problem = _uiState.value.problem ?: return
        
        // Check if AI is configured
        if (!AIConfig.isConfigured()) {
            _uiState.value = _uiState.value.copy(
                aiError = "AI is not configured. Please add your OpenAI API key."
            )
            return
        }
        
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isGeneratingAIResponse = true,
                aiError = null
            )
            
            try {
                // Get existing replies for context
                val replies = _uiState.value.replies
                // Only the text of top-level replies is sent as context. Nested replies are left
                // out.
                val context = replies.filter { it.parentReplyId == null }.map { it.content }
                
                // Generate AI response
                val result = openAIService.generateResponse(
                    apiKey = AIConfig.OPENAI_API_KEY,
                    problemTitle = problem.title,
                    problemDescription = problem.description,
                    problemCategory = problem.category,
                    existingReplies = context
                )
                
                if (result.isFailure) {
                    val error = result.exceptionOrNull()
                    Log.e("CrowdSolver", "AI generation failed", error)
                    _uiState.value = _uiState.value.copy(
                        isGeneratingAIResponse = false,
                        aiError = error?.message ?: "Failed to generate AI response"
                    )
                    return@launch
                }
                
                val aiResponse = result.getOrThrow()
                
                // Generate unique guest ID and create user from AI response
                val guestId = "ai_helper_${aiResponse.authorName.replace(" ", "_").lowercase()}"
                val aiUser = com.example.crowdsolver.data.model.User(
                    id = guestId,
                    name = aiResponse.authorName
                )
                // The helper has no account: its user document holds the name that the reply's
                // author lookup shows
                if (firestoreRepository.getUser(guestId) == null) {
                    FirebaseFirestore.getInstance().collection(FirestoreConstants.USERS_COLLECTION)
                        .document(guestId).set(FirestoreConverters.toFirestoreMap(aiUser)).await()
                }
                
                // Create AI reply
                val aiReply = Reply(
                    id = "",
                    problemId = problemId,
                    authorId = guestId, // Use unique guest ID
                    content = aiResponse.content,
                    upvotes = 0,
                    author = aiUser,
                    createdAt = Date(),
                    parentReplyId = null
                )
                
                val postResult = repository.createReply(aiReply)
                
                if (postResult.isSuccess) {
                    Log.d("CrowdSolver", "AI response posted successfully as ${aiResponse.authorName}")
                    _uiState.value = _uiState.value.copy(
                        isGeneratingAIResponse = false,
                        aiError = null
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isGeneratingAIResponse = false,
                        aiError = "Failed to post AI response"
                    )
                }
                
            } catch (e: Exception) {
                Log.e("CrowdSolver", "AI error", e)
                _uiState.value = _uiState.value.copy(
                    isGeneratingAIResponse = false,
                    aiError = e.message ?: "Unknown error"
                )
            }
        }
    }
    
    /**
     * Add, toggle, switch, or remove a specific reaction type.
     * Only one reaction per user allowed.
     * Updates UI instantly, then saves to Firestore in background.
     * 
     * @param reactionType The reaction type
     */
    fun addReaction(reactionType: String) {
        viewModelScope.launch {
            val currentProblem = _uiState.value.problem
            val currentUserId = authRepository.getCurrentUserId()
            
            // Optimistic update: Calculate new reactions map
            if (currentProblem != null && currentUserId != null) {
                // This works on a mutable copy, so the problem held in state is not mutated in
                // place.
                val currentReactions = currentProblem.reactions.toMutableMap()
                
                // Remove user from all other reaction types first
                for (type in currentReactions.keys.toList()) {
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
                
                // Get current users for the reaction type
                val currentUsers = currentReactions[reactionType]?.toMutableList() ?: mutableListOf()
                val hasReacted = currentUsers.contains(currentUserId)
                
                // Tapping the same type again toggles it off. Any other type is replaced, so each
                // user holds at most one reaction.
                if (hasReacted) {
                    // User has this reaction - remove it
                    currentUsers.remove(currentUserId)
                    if (currentUsers.isEmpty()) {
                        currentReactions.remove(reactionType)
                    } else {
                        currentReactions[reactionType] = currentUsers
                    }
                } else {
                    // User doesn't have this reaction - add it
                    currentUsers.add(currentUserId)
                    currentReactions[reactionType] = currentUsers
                }
                
                // Update UI immediately - update the actual problem object
                val updatedProblem = currentProblem.copy(
                    reactions = currentReactions,
                    userReactions = if (hasReacted) emptyList() else listOf(reactionType)
                )
                
                _uiState.value = _uiState.value.copy(
                    problem = updatedProblem
                )
            }
            
            // Save to Firestore in background
            val result = repository.addReaction(problemId, reactionType)
            
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                Log.e("CrowdSolver", "Error saving reaction: ${error?.message}", error)
                // Revert optimistic update on error
                if (currentProblem != null && currentUserId != null) {
                    // On failure this restores the problem captured before the change, discarding
                    // any newer emission that arrived meanwhile. It also surfaces the error.
                    _uiState.value = _uiState.value.copy(
                        problem = currentProblem,
                        error = error?.message
                    )
                }
            } else {
                Log.d("CrowdSolver", "Reaction saved: $reactionType")
            }
        }
    }
    
    /**
     * Vote on a Quick Vote option.
     * 
     * @param option The vote option
     */
    fun vote(option: String) {
        viewModelScope.launch {
            val result = repository.vote(problemId, option)
            // Only failures change state. Success relies on the problem flow to show the new vote.
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    error = result.exceptionOrNull()?.message
                )
            }
        }
    }
    
    /**
     * Share the outcome of the problem.
     * 
     * @param outcome The outcome
     */
    fun shareOutcome(outcome: Outcome) {
        viewModelScope.launch {
            val result = repository.shareOutcome(problemId, outcome)
            // Like vote, success is expected to arrive through the problem flow. Only errors are
            // written here.
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    error = result.exceptionOrNull()?.message
                )
            }
        }
    }
    
    /**
     * Add, toggle, switch, or remove a specific reaction type to a reply.
     * 
     * @param replyId The reply ID
     * @param reactionType The reaction type
     */
    fun addReplyReaction(replyId: String, reactionType: String) {
        viewModelScope.launch {
            // Reply reactions have no optimistic update. The change shows when the replies flow
            // emits again.
            val result = repository.addReplyReaction(replyId, reactionType)
            if (result.isFailure) {
                _uiState.value = _uiState.value.copy(
                    error = result.exceptionOrNull()?.message
                )
            }
        }
    }
}
