/*
 * Marks a reply as the accepted solution for the view model's problem, then runs the follow-on
 * rewards. It reads the reply and problem from the current UI state and calls the repository in a
 * coroutine. Only on success does it award reputation, check for a level-up and badges, and notify
 * the reply author. The success path, the failure path and any thrown exception all end by
 * clearing isMarkingSolution and markingSolutionReplyId in _uiState.
 */
package com.example.crowdsolver.ui.detail

import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.domain.service.ReputationService
import java.util.Date
import kotlinx.coroutines.launch

internal fun ProblemDetailViewModel.markAsSolution(replyId: String) {
    // The state is read once here, so the problem title and author come from this snapshot, while
    // the reply stats and the final flag reset read _uiState.value again.
    val currentState = _uiState.value
    // Get the reply to find the author
    val reply = currentState.replies.find { it.id == replyId } ?: return
    viewModelScope.launch {
        try {
            android.util.Log.d("CrowdSolver", "Marking reply $replyId as solution for problem $problemId")
            
            val replyAuthorId = reply.authorId
            val problemTitle = currentState.problem?.title ?: "Problem"
            
            android.util.Log.d("CrowdSolver", "Reply author ID: $replyAuthorId, Problem title: $problemTitle")
            
            // fold runs exactly one branch, and because it is inline, exceptions thrown inside
            // either lambda, including from the reward and notification calls, reach the catch
            // block below.
            repository.markReplyAsSolution(problemId, replyId).fold(
                onSuccess = {
                    android.util.Log.d("CrowdSolver", "Successfully marked reply as solution")
                    
                    // Award reputation for marked as solved (+50)
                    val problem = currentState.problem
                    reputationService.awardMarkedSolved(replyAuthorId)
                    // Also award problem solved bonus to problem author if different
                    if (problem != null && problem.authorId != replyAuthorId) {
                        // The problem author gets a separate award only when someone else wrote
                        // the reply, so self-answers earn just the marked-solved points.
                        reputationService.awardProblemSolved(problem.authorId)
                    }
                    
                    // Check for level up
                    val replyAuthor = firestoreRepository.getUser(replyAuthorId)
                    replyAuthor?.let { user ->
                        // The +50 for marked as solved is already stored, so it is in this reputation
                        val newReputation = user.reputation
                        // Subtracting the solution points gives back the value before the award,
                        // so a stored 120 with a 50-point constant gives 70, and checkLevelUp
                        // compares the two.
                        val oldReputation = newReputation - ReputationService.POINTS_SOLUTION_MARKED
                        val newLevel = reputationService.checkLevelUp(oldReputation, newReputation)
                        // A non-null result is both sent as a notification and kept in the UI
                        // state.
                        if (newLevel != null) {
                            notificationService.notifyLevelUp(replyAuthorId, newLevel)
                            _uiState.value = _uiState.value.copy(newLevel = newLevel)
                        }
                        
                        // Check and award new badges
                        // Calculate stats from current state
                        val problemsPosted = 0
                        // These counts cover only the replies loaded for this problem; two replies
                        // by the author with 3 and 7 upvotes, none marked yet, give 2 replies, 1
                        // solution, 10 total upvotes and a maximum of 7.
                        val repliesPosted = _uiState.value.replies.count { it.authorId == replyAuthorId }
                        val solutionsMarked = _uiState.value.replies.count { it.authorId == replyAuthorId && it.isSolution } + 1 // +1 for current one
                        val replyAuthorReplies = _uiState.value.replies.filter { it.authorId == replyAuthorId }
                        val totalUpvotes = replyAuthorReplies.sumOf { it.upvotes }
                        val maxUpvotesOnSingleReply = replyAuthorReplies.maxOfOrNull { it.upvotes } ?: 0
                        
                        val newBadges = achievementService.checkAndAwardBadges(
                            userId = replyAuthorId,
                            user = user,
                            problemsPosted = problemsPosted,
                            repliesGiven = repliesPosted,
                            solutionsMarked = solutionsMarked,
                            totalUpvotes = totalUpvotes,
                            maxUpvotesOnSingleReply = maxUpvotesOnSingleReply
                        )
                        
                        // Check Fast Solver badge if problem exists
                        problem?.let { prob ->
                            val firstReplyTime = Date() // Current time
                            // The span checked runs from the problem's creation to the moment of
                            // marking.
                            achievementService.checkFastSolverBadge(replyAuthorId, prob.createdAt, firstReplyTime)
                        }
                        
                        // Notify about new badges
                        newBadges.forEach { badge ->
                            notificationService.notifyBadgeUnlocked(replyAuthorId, badge)
                        }
                    }
                    
                    // Check Popular Problem badge for problem author
                    problem?.let { prob ->
                        val replyCount = _uiState.value.replies.size // The marked reply is one of them
                        achievementService.checkPopularProblemBadge(prob.authorId, replyCount)
                    }
                    
                    // Send notification to reply author
                    if (replyAuthorId.isNotBlank()) {
                        android.util.Log.d("CrowdSolver", "Sending notification to reply author: $replyAuthorId")
                        notificationService.notifyReplyAuthorOnSolution(replyAuthorId, problemId, problemTitle, replyId)
                    } else {
                        android.util.Log.w("CrowdSolver", "Reply author ID is blank, skipping notification")
                    }
                    
                    _uiState.value = _uiState.value.copy(
                        isMarkingSolution = false,
                        markingSolutionReplyId = null
                    )
                },
                onFailure = { exception ->
                    android.util.Log.e("CrowdSolver", "Failed to mark reply as solution: ${exception.message}", exception)
                    _uiState.value = _uiState.value.copy(
                        error = exception.message ?: "Failed to mark reply as solution",
                        isMarkingSolution = false,
                        markingSolutionReplyId = null
                    )
                }
            )
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Exception marking reply as solution", e)
            e.printStackTrace()
            _uiState.value = _uiState.value.copy(
                error = "An error occurred: ${e.message}",
                isMarkingSolution = false,
                markingSolutionReplyId = null
            )
        }
    }
}
