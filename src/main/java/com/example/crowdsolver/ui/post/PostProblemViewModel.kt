/*
 * Holds the form for posting a problem and turns it into a Problem sent to createProblem. Each
 * update method replaces the single MutableStateFlow value with a modified copy, so the UI always
 * sees one immutable snapshot. postProblem checks that snapshot at once, then in viewModelScope
 * reads the signed-in user id, builds and submits the Problem, and on success awards reputation
 * and checks badges before resetting the form. Callers learn the outcome only through the
 * onSuccess and onError callbacks; validation failures show up as state alone.
 */
package com.example.crowdsolver.ui.post

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.example.crowdsolver.domain.service.AchievementService
import com.example.crowdsolver.domain.service.ReputationService

import java.util.Date

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PostProblemViewModel(
    private val repository: FirestoreProblemRepository,
    private val authRepository: AuthRepository = AuthRepository(),
    private val firestoreRepository: FirestoreRepository = FirestoreRepository()
) : ViewModel() {
    
    /**
     * Both services are built from the same injected firestoreRepository, so replacing it in the
     * constructor also changes the instance they use.
     */
    private val reputationService = ReputationService(firestoreRepository)
    private val achievementService = AchievementService(firestoreRepository)

    
    /**
     * Only the view model writes _uiState; observers get the read-only uiState.
     */
    private val _uiState = MutableStateFlow(PostProblemUiState())
    val uiState: StateFlow<PostProblemUiState> = _uiState.asStateFlow()
    
    
    /**
     * The title error is recomputed on every edit, and a whitespace-only title counts as empty.
     */
    fun updateTitle(title: String) {
        _uiState.value = _uiState.value.copy(
            title = title,
            titleError = if (title.isBlank()) "Title cannot be empty" else null
        )
    }
    
    /**
     * The error appears only once the length goes past MAX_DESCRIPTION_LENGTH; a description of
     * exactly that length is accepted.
     */
    fun updateDescription(description: String) {
        _uiState.value = _uiState.value.copy(
            description = description,
            descriptionError = if (description.length > PostProblemUiState.MAX_DESCRIPTION_LENGTH) "Description cannot exceed 3600 characters (~600 words)" else null
        )
    }
    
    fun addImages(uris: List<String>) {
        val currentImages = _uiState.value.imageUris
        // New URIs are appended and the list is then truncated, so existing images are kept first:
        // with 4 images and 3 new ones, only the first new one is kept. Duplicates are not
        // removed.
        val newImages = (currentImages + uris).take(PostProblemUiState.MAX_IMAGES) // Max 5 images
        _uiState.value = _uiState.value.copy(imageUris = newImages)
    }

    
    /**
     * Removes every copy of the URI; an unknown URI leaves the list unchanged.
     */
    fun removeImage(uri: String) {
        _uiState.value = _uiState.value.copy(
            imageUris = _uiState.value.imageUris.filter { it != uri }
        )
    }
    
    /**
     * Picking a category clears the error that postProblem may have set.
     */
    fun updateCategory(category: String) {
        _uiState.value = _uiState.value.copy(
            category = category,
            categoryError = null
        )
    }
    
    fun toggleAnonymous() {
        _uiState.value = _uiState.value.copy(
            isAnonymous = !_uiState.value.isAnonymous
        )
    }
    
    /**
     * An existing tag is removed wherever it appears; a new one is appended, so selection order is
     * kept.
     */
    fun toggleEmotionalTag(tag: String) {
        val currentTags = _uiState.value.emotionalTags
        val newTags = if (currentTags.contains(tag)) {
            currentTags.filter { it != tag }
        } else {
            currentTags + tag
        }
        _uiState.value = _uiState.value.copy(emotionalTags = newTags)
    }

    
    fun setVotingType(type: String?) {
        _uiState.value = _uiState.value.copy(
            votingType = type,
            // Clear vote options when voting is turned off
            voteOptionA = if (type == null) "" else _uiState.value.voteOptionA,
            voteOptionB = if (type == null) "" else _uiState.value.voteOptionB
        )
    }
    
    fun updateVoteOptionA(option: String) {
        _uiState.value = _uiState.value.copy(voteOptionA = option)
    }
    
    fun updateVoteOptionB(option: String) {
        _uiState.value = _uiState.value.copy(voteOptionB = option)
    }
    
    fun postProblem(onSuccess: () -> Unit, onError: (String) -> Unit) {
        // The snapshot is read once, and the coroutine builds the Problem from it, so edits made
        // while posting are not included.
        val state = _uiState.value
        
        // Validate
        val titleError = if (state.title.isBlank()) "Title cannot be empty" else null
        val descError = if (state.description.length > PostProblemUiState.MAX_DESCRIPTION_LENGTH) "Description cannot exceed 3600 characters (~600 words)" else null
        val categoryError = if (state.category.isBlank()) "Please select a category" else null
        
        // All three errors are written together so each field shows its own message. No callback
        // runs on this path.
        if (titleError != null || descError != null || categoryError != null) {
            _uiState.value = state.copy(
                titleError = titleError,
                descriptionError = descError,
                categoryError = categoryError
            )
            return
        }
        
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isPosting = true)
            
            val authorId = authRepository.getCurrentUserId()
            // The sign-in error goes into titleError so it appears in the form.
            if (authorId == null) {
                _uiState.value = _uiState.value.copy(
                    isPosting = false,
                    titleError = "You must be signed in to post a problem"
                )
                onError("Authentication required")
                return@launch
            }
            
            // For "a_vs_b" with option A blank and option B "Cats", voteOptions becomes ["Option
            // A", "Cats"]. Any other votingType, including null, gives an empty list.
            val problem = Problem(
                id = "",
                title = state.title.trim(),
                description = state.description.trim(),
                category = state.category,
                createdAt = Date(),
                authorId = authorId,
                isAnonymous = state.isAnonymous,
                imageUrls = state.imageUris,
                votingType = state.votingType,
                voteOptions = when (state.votingType) {
                    "yes_no" -> listOf("Yes", "No")
                    "a_vs_b" -> listOf(
                        state.voteOptionA.trim().ifBlank { "Option A" },
                        state.voteOptionB.trim().ifBlank { "Option B" }
                    )
                    else -> emptyList()
                },
                emotionalTags = state.emotionalTags
            )
            
            val result = repository.createProblem(problem)
            
            // isPosting is cleared before the reputation and badge calls, so those run after the
            // posting indicator is off.
            _uiState.value = _uiState.value.copy(isPosting = false)
            
            if (result.isSuccess) {
                // Award reputation and check achievements
                val userId = authRepository.getCurrentUserId()
                if (userId != null) {
                    reputationService.awardPostProblem(userId)
                    
                    // Check for badges
                    val user = firestoreRepository.getUser(userId)
                    if (user != null) {
                        // All of the user's own problems. A failed page ends the count there
                        // rather than failing the post.
                        val problems = firestoreRepository.getAllProblemsByUser(userId)

                        // Check category expert badge
                        val categoryProblemsCount = problems
                            .count { it.category == state.category && it.authorId == userId }
                        achievementService.checkCategoryExpertBadge(userId, state.category, categoryProblemsCount)
                        
                        // Check badges
                        val userProblems = problems.count { it.authorId == userId }
                        // Only problemsPosted is a real count here; the reply, solution and upvote
                        // figures are passed as 0.
                        achievementService.checkAndAwardBadges(
                            userId = userId,
                            user = user,
                            problemsPosted = userProblems,
                            repliesGiven = 0,
                            solutionsMarked = 0,
                            totalUpvotes = 0,
                            maxUpvotesOnSingleReply = 0
                        )
                    }
                }
                // The reset happens only after the award calls return, and it also clears any
                // errors, so onSuccess sees an empty form.
                _uiState.value = PostProblemUiState() // Reset state
                onSuccess()
            } else {
                // On failure the form keeps its contents so the user can retry, and a fixed
                // message is used when the failure has no message.
                onError(result.exceptionOrNull()?.message ?: "Failed to post problem")
            }
        }
    }

}
