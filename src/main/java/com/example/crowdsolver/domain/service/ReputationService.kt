/*
 * Awards and recalculates user reputation points, with every write going through
 * FirestoreRepository. Each award method switches to Dispatchers.IO, sends one fixed point value
 * from the companion object to updateUserReputation, logs the outcome and returns that Result. Any
 * exception thrown along the way is turned into Result.failure. recalculateReputation instead
 * rebuilds a total from activity counts and writes it with updateUserReputationDirectly.
 * checkLevelUp only compares two totals through toUserLevel and never touches storage, and the
 * class holds no state besides the repository reference.
 */
package com.example.crowdsolver.domain.service

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.data.model.toUserLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service for calculating and awarding reputation points
 * Implements the CrowdSolver reputation system
 */
class ReputationService(private val firestoreRepository: FirestoreRepository) {
    
    companion object {
        // Points for different actions
        const val POINTS_POST_PROBLEM = 5
        const val POINTS_HELPFUL_REPLY = 10
        const val POINTS_SOLUTION_MARKED = 50
        const val POINTS_MARKED_SOLVED = 25
        const val POINTS_UPVOTE_RECEIVED = 2
        const val POINTS_DAILY_LOGIN = 2
        const val POINTS_WEEKLY_ACTIVE = 30
        const val POINTS_FIRST_REPLY = 15
        const val POINTS_PROBLEM_5_REPLIES = 10
        const val POINTS_PROBLEM_SOLVED = 15
        
        /**
         * With POINTS_UPVOTE_RECEIVED at 2, this cap of 20 equals the points from 10 upvotes on
         * one reply, and recalculateReputation multiplies it by the reply count.
         */
        const val MAX_UPVOTE_POINTS_PER_REPLY = 20
    }
    
    /**
     * Award points for posting a problem
     */
    suspend fun awardPostProblem(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A failure reported inside the repository's Result is passed back unchanged, while a
        // thrown exception is caught below and wrapped, so callers only ever see a Result.
        try {
            Log.d("CrowdSolver", "Awarding $POINTS_POST_PROBLEM points for posting problem to user: $userId")
            val result = firestoreRepository.updateUserReputation(userId, POINTS_POST_PROBLEM)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded points for posting problem")
            } else {
                // Among the award methods, only this one logs a failed Result; the others return
                // it without logging.
                Log.e("CrowdSolver", "Failed to award points: ${result.exceptionOrNull()?.message}")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding post problem points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points for posting a reply
     */
    suspend fun awardHelpfulReply(userId: String, isFirstReply: Boolean = false): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The first reply earns 15 points instead of the usual 10, not in addition to them,
            // and the caller decides whether a reply counts as the first one.
            val points = if (isFirstReply) POINTS_FIRST_REPLY else POINTS_HELPFUL_REPLY
            Log.d("CrowdSolver", "Awarding $points points for reply to user: $userId (first reply: $isFirstReply)")
            val result = firestoreRepository.updateUserReputation(userId, points)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded points for reply")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding reply points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points for creating a correct solution
     */
    suspend fun awardMarkedSolved(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d("CrowdSolver", "Awarding $POINTS_SOLUTION_MARKED points for solution to user: $userId")
            // The amount sent here is POINTS_SOLUTION_MARKED, which is 50.
            val result = firestoreRepository.updateUserReputation(userId, POINTS_SOLUTION_MARKED)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded points for solution")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding solution points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points for receiving an upvote on a reply
     * Includes spam prevention (max 20 points per reply)
     */
    suspend fun awardUpvote(userId: String, currentUpvotePoints: Int = 0): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Check if user has already received max points from upvotes on this reply
            if (currentUpvotePoints >= MAX_UPVOTE_POINTS_PER_REPLY) {
                Log.d("CrowdSolver", "Upvote points already capped for user: $userId")
                // Reaching the cap returns success, so callers treat it as a quiet no-op rather
                // than an error.
                return@withContext Result.success(Unit)
            }
            
            val pointsToAward = POINTS_UPVOTE_RECEIVED
            Log.d("CrowdSolver", "Awarding $pointsToAward points for upvote to user: $userId")
            val result = firestoreRepository.updateUserReputation(userId, pointsToAward)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded points for upvote")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding upvote points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points when a problem reaches 5 replies (engagement milestone)
     */
    suspend fun awardProblemEngagement(problemAuthorId: String, replyCount: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Only a count of exactly 5 pays out, so counts of 4 or 6 return success without a
            // write. Because nothing is recorded here, the once-only bonus depends on each caller
            // passing 5 only once per problem.
            if (replyCount == 5) {
                Log.d("CrowdSolver", "Awarding $POINTS_PROBLEM_5_REPLIES points for problem engagement to user: $problemAuthorId")
                val result = firestoreRepository.updateUserReputation(problemAuthorId, POINTS_PROBLEM_5_REPLIES)
                
                if (result.isSuccess) {
                    Log.d("CrowdSolver", "Successfully awarded problem engagement points")
                }
                
                result
            } else {
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding problem engagement points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points when a problem is solved (marked as resolved)
     */
    suspend fun awardProblemSolved(problemAuthorId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d("CrowdSolver", "Awarding $POINTS_PROBLEM_SOLVED points for problem solved to user: $problemAuthorId")
            // These 15 points go to the problem's author, separate from whatever the solver
            // receives.
            val result = firestoreRepository.updateUserReputation(problemAuthorId, POINTS_PROBLEM_SOLVED)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded problem solved points")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding problem solved points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points for daily login
     */
    suspend fun awardDailyLogin(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d("CrowdSolver", "Awarding $POINTS_DAILY_LOGIN points for daily login to user: $userId")
            // Nothing here checks whether today's login was already rewarded, so how often this
            // runs is up to the caller.
            val result = firestoreRepository.updateUserReputation(userId, POINTS_DAILY_LOGIN)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded daily login points")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding daily login points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Award points for weekly activity
     */
    suspend fun awardWeeklyActive(userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d("CrowdSolver", "Awarding $POINTS_WEEKLY_ACTIVE points for weekly activity to user: $userId")
            val result = firestoreRepository.updateUserReputation(userId, POINTS_WEEKLY_ACTIVE)
            
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Successfully awarded weekly active points")
            }
            
            result
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error awarding weekly active points", e)
            Result.failure(e)
        }
    }
    
    /**
     * Check if user leveled up after gaining points
     * Returns the new level if leveled up, null otherwise
     */
    fun checkLevelUp(oldReputation: Int, newReputation: Int): UserLevel? {
        // Both totals map through the same toUserLevel conversion, so equal totals always give
        // equal levels and the method returns null.
        val oldLevel = oldReputation.toUserLevel()
        val newLevel = newReputation.toUserLevel()
        
        // Comparing minReputation as well as inequality means a drop to a lower level returns
        // null; only a move to a higher threshold counts as a level-up.
        return if (newLevel != oldLevel && newLevel.minReputation > oldLevel.minReputation) {
            Log.d("CrowdSolver", "Level up detected: $oldLevel -> $newLevel")
            newLevel
        } else {
            null
        }
    }
    
    /**
     * Recalculate reputation from stored activity counts
     */
    suspend fun recalculateReputation(
        userId: String,
        problemsPosted: Int,
        repliesGiven: Int,
        solutionsMarked: Int,
        upvotesReceived: Int
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            // Only the four counts passed in feed this total. Points from first-reply bonuses,
            // engagement, solved problems, logins and weekly activity are not part of it, so the
            // direct write later replaces any of them already stored.
            var totalReputation = 0
            
            // Calculate base reputation from activity
            totalReputation += problemsPosted * POINTS_POST_PROBLEM // 5 points each
            // Every reply is counted at 10 points here, even where awardHelpfulReply gave 15 for a
            // first reply.
            totalReputation += repliesGiven * POINTS_HELPFUL_REPLY // 10 points each
            totalReputation += solutionsMarked * POINTS_SOLUTION_MARKED // 50 points each
            
            // Add capped upvote points per reply
            val maxPossibleUpvotePoints = repliesGiven * MAX_UPVOTE_POINTS_PER_REPLY
            // The upvote cap scales with the number of replies. For example, 3 replies allow at
            // most 60 points, so 40 upvotes (80 points) are cut to 60, and 0 replies means upvotes
            // add nothing.
            val upvotePoints = (upvotesReceived * POINTS_UPVOTE_RECEIVED).coerceAtMost(maxPossibleUpvotePoints)
            totalReputation += upvotePoints
            
            Log.d("CrowdSolver", "Reputation breakdown: " +
                "Problems=$problemsPosted (${problemsPosted * POINTS_POST_PROBLEM}), " +
                "Replies=$repliesGiven (${repliesGiven * POINTS_HELPFUL_REPLY}), " +
                "Solutions=$solutionsMarked (${solutionsMarked * POINTS_SOLUTION_MARKED}), " +
                "Upvotes=$upvotesReceived ($upvotePoints)")
            
            // Worked total: 2 problems (10), 3 replies (30), 1 solution (50) and 5 upvotes (10,
            // under the 60 cap) come to 100.
            Log.d("CrowdSolver", "Recalculated reputation for user $userId: $totalReputation points")
            
            // Update the user's reputation directly (not incremental)
            val updateResult = firestoreRepository.updateUserReputationDirectly(userId, totalReputation)
            
            if (updateResult.isSuccess) {
                // The computed total is returned so the caller can compare it with the old value,
                // for example through checkLevelUp.
                Result.success(totalReputation)
            } else {
                // If the failed Result carries no exception, a generic one is created so the
                // returned failure is never empty.
                Result.failure(updateResult.exceptionOrNull() ?: Exception("Failed to update reputation"))
            }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error recalculating reputation", e)
            Result.failure(e)
        }
    }
}
