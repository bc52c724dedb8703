/*
 * Works out which badges a user has newly earned and saves the longer badge list through the
 * repository. Every public check runs on the IO dispatcher, skips a badge the user already holds,
 * and appends the new one to the existing list. That list goes to the private updateUserBadges,
 * which rethrows storage failures. Each public method's catch then logs the failure and returns an
 * empty list or null, so callers never see an exception. checkAndAwardBadges works from the User
 * the caller passes in, while the single-badge checks read the user fresh from the repository.
 */
package com.example.crowdsolver.domain.service

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.User
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Service class for managing user achievements and badges
 */
class AchievementService(
    private val firestoreRepository: FirestoreRepository
) {

    /**
     * Check and award badges for user based on activity
     */
    suspend fun checkAndAwardBadges(
        userId: String,
        user: User,
        problemsPosted: Int,
        repliesGiven: Int,
        solutionsMarked: Int,
        totalUpvotes: Int,
        maxUpvotesOnSingleReply: Int
    ): List<Badge> = withContext(Dispatchers.IO) {
        try {
            val newBadges = mutableListOf<Badge>()
            // The set is only for membership tests. A badge the user already holds never lands in
            // newBadges, so one call cannot append a held badge again.
            val currentBadges = user.badges.toSet()

            // Check for First Steps badge
            if (problemsPosted >= 1 && !currentBadges.contains(Badge.FIRST_STEPS)) {
                newBadges.add(Badge.FIRST_STEPS)
            }

            // Check for Helpful badge - 10 replies given
            if (repliesGiven >= 10 && !currentBadges.contains(Badge.HELPFUL)) {
                newBadges.add(Badge.HELPFUL)
            }

            // Check for Problem Solver badge - 5 marked as solutions
            if (solutionsMarked >= 5 && !currentBadges.contains(Badge.PROBLEM_SOLVER)) {
                newBadges.add(Badge.PROBLEM_SOLVER)
            }
            // Check for Community Builder badge - 20 problems posted
            if (problemsPosted >= 20 && !currentBadges.contains(Badge.COMMUNITY_BUILDER)) {
                newBadges.add(Badge.COMMUNITY_BUILDER)
            }

            // Check for Top Contributor badge - 1000 reputation points
            if (user.reputation >= 1000 && !currentBadges.contains(Badge.TOP_CONTRIBUTOR)) {
                newBadges.add(Badge.TOP_CONTRIBUTOR)
            }
            // Check for Expert Solver badge - 20 solutions marked
            if (solutionsMarked >= 20 && !currentBadges.contains(Badge.EXPERT_SOLVER)) {
                newBadges.add(Badge.EXPERT_SOLVER)
            }

            // Check for Quality Helper badge - single reply with 10 upvotes
            if (maxUpvotesOnSingleReply >= 10 && !currentBadges.contains(Badge.QUALITY_HELPER)) {
                newBadges.add(Badge.QUALITY_HELPER)
            }

            // Check for Consistent Helper badge - 7 days login streak
            if (user.loginStreak >= 7 && !currentBadges.contains(Badge.CONSISTENT_HELPER)) {
                newBadges.add(Badge.CONSISTENT_HELPER)
            }

            // Update user badges if new ones were earned
            if (newBadges.isNotEmpty()) {
                Log.d("CrowdSolver", "Awarding ${newBadges.size} new badges to user $userId: ${newBadges.map { it.displayName }}")

                // The new list is built from the caller's User snapshot, not a fresh read.
                // Existing badges keep their order and new ones are appended after them.
                val updatedBadges = user.badges + newBadges
                updateUserBadges(userId, updatedBadges)
            }

            // Only the badges awarded by this call are returned, not the full set. The list is
            // empty when nothing new was earned.
            return@withContext newBadges

        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking badges", e)
            // A failed write also ends here, so an empty result can mean either that nothing was
            // earned or that saving failed.
            return@withContext emptyList()
        }
    }

    /**
     * Check category expert badge
     * 10+ problems in the category
     */
    suspend fun checkCategoryExpertBadge(
        userId: String,
        category: String,
        problemsInCategory: Int
    ): Badge? = withContext(Dispatchers.IO) {
        try {
            // The user is read before the threshold is tested, so a repository read happens even
            // when problemsInCategory is below 10.
            val user = firestoreRepository.getUser(userId)
            if (user == null || user.badges.contains(Badge.CATEGORY_EXPERT)) {
                return@withContext null
            }

            // The threshold is inclusive: 10 awards the badge and 9 returns null.
            if (problemsInCategory >= 10) {
                val updatedBadges = user.badges + Badge.CATEGORY_EXPERT
                updateUserBadges(userId, updatedBadges)
                return@withContext Badge.CATEGORY_EXPERT
            }

            return@withContext null
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking category expert badge", e)
            return@withContext null
        }
    }

    /**
     * Check popular problem badge
     * A problem with 20+ replies
     */
    suspend fun checkPopularProblemBadge(
        problemAuthorId: String,
        replyCount: Int
    ): Badge? = withContext(Dispatchers.IO) {
        try {
            // The threshold is checked before any read, so counts below 20 return null without
            // touching the repository.
            if (replyCount >= 20) {
                val user = firestoreRepository.getUser(problemAuthorId)
                if (user == null || user.badges.contains(Badge.POPULAR_PROBLEM)) {
                    return@withContext null
                }

                val updatedBadges = user.badges + Badge.POPULAR_PROBLEM
                updateUserBadges(problemAuthorId, updatedBadges)
                return@withContext Badge.POPULAR_PROBLEM
            }

            return@withContext null
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking popular problem badge", e)
            return@withContext null
        }
    }

    /**
     * Check fast solver badge
     * Solution within 24 hours of problem posting
     */
    suspend fun checkFastSolverBadge(
        replyAuthorId: String,
        problemCreatedAt: Date,
        solutionMarkedAt: Date
    ): Badge? = withContext(Dispatchers.IO) {
        try {
            // The gap between the two dates is converted from milliseconds to fractional hours.
            // For example, 86,400,000 ms gives 24.0 and qualifies through the inclusive test
            // below, while 90,000,000 ms gives 25.0 and does not. A solution marked before the
            // creation time gives a negative value, which also passes.
            val hoursDiff = (solutionMarkedAt.time - problemCreatedAt.time) / (1000.0 * 60 * 60)

            if (hoursDiff <= 24) {
                val user = firestoreRepository.getUser(replyAuthorId)
                if (user == null || user.badges.contains(Badge.FAST_SOLVER)) {
                    return@withContext null
                }

                val updatedBadges = user.badges + Badge.FAST_SOLVER
                updateUserBadges(replyAuthorId, updatedBadges)
                return@withContext Badge.FAST_SOLVER
            }

            return@withContext null
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking fast solver badge", e)
            return@withContext null
        }
    }

    /**
     * Check anonymous helper badge
     * 10+ anonymous replies
     */
    suspend fun checkAnonymousHelperBadge(
        userId: String,
        anonymousReplyCount: Int
    ): Badge? = withContext(Dispatchers.IO) {
        try {
            // The threshold is inclusive: 10 anonymous replies qualify. Below that the method
            // returns null without reading the user.
            if (anonymousReplyCount >= 10) {
                val user = firestoreRepository.getUser(userId)
                if (user == null || user.badges.contains(Badge.ANONYMOUS_HELPER)) {
                    return@withContext null
                }

                val updatedBadges = user.badges + Badge.ANONYMOUS_HELPER
                updateUserBadges(userId, updatedBadges)
                return@withContext Badge.ANONYMOUS_HELPER
            }

            return@withContext null
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking anonymous helper badge", e)
            return@withContext null
        }
    }

    /**
     * Check mentor badge
     */
    suspend fun checkMentorBadge(
        userId: String
    ): Badge? = withContext(Dispatchers.IO) {
        try {
            // The method returns null when the user is missing or already holds MENTOR. No path of
            // this method returns MENTOR or writes badges.
            val user = firestoreRepository.getUser(userId)
            if (user == null) {
                return@withContext null
            }

            if (user.badges.contains(Badge.MENTOR)) {
                return@withContext null
            }

            // Time one week ago
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val oneWeekAgo = calendar.timeInMillis


            return@withContext null
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking mentor badge", e)
            return@withContext null
        }
    }

    /**
     * Update user badges in database
     */
    private suspend fun updateUserBadges(userId: String, badges: List<Badge>) {
        try {
            // The write receives the whole badge list the caller built, existing badges included.
            val result = firestoreRepository.updateUserBadges(userId, badges)
            // A failed Result is logged and thrown on like an exception from the call, so the
            // caller reports no badge that was not stored.
            if (result.isSuccess) {
                Log.d("CrowdSolver", "Updated badges for user $userId: ${badges.map { it.displayName }}")
            } else {
                Log.e("CrowdSolver", "Failed to update badges: ${result.exceptionOrNull()?.message}")
                result.getOrThrow()
            }
        } catch (e: Exception) {
            // The exception is logged here and then rethrown, so the calling check logs it a
            // second time and returns its empty or null result.
            Log.e("CrowdSolver", "Error updating badges", e)
            throw e
        }
    }
}
