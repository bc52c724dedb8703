package com.example.crowdsolver.domain.service

import com.example.crowdsolver.data.model.Problem
import java.util.Date
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * Trending algorithm for problems:
 * trending_score = (number_of_replies × weight_replies)
 *                + (unique_responders × weight_unique)
 *                + (upvotes × weight_upvotes)
 *                + (recency_bonus)
 *
 * Recency bonus: if the first reply is at most 30 minutes old, the reply
 * weight gets a bonus that shrinks linearly over that window (up to ×2).
 *
 * Old threads decay over time using a half-life of 24 hours.
 */
object TrendingService {
    
    // Weight constants
    private const val REPLY_WEIGHT = 2.0
    private const val UNIQUE_RESPONDER_BONUS = 0.5
    private const val UPVOTE_WEIGHT = 1.0
    
    // Recency bonus: window after the first reply in which replies get extra weight
    private const val FAST_REPLY_WINDOW_MINUTES = 30
    private const val FAST_REPLY_MULTIPLIER = 2.0
    
    // Half-life for decay: 24 hours
    private const val HALF_LIFE_HOURS = 24.0
    
    /**
     * Calculate trending score for a problem.
     * Higher = more trending.
     */
    fun calculateTrendingScore(
        problem: Problem,
        replyCount: Int,
        uniqueResponderCount: Int,
        upvoteCount: Int,
        firstReplyTime: Date?,
        currentTime: Date = Date()
    ): Double {
        // Base score from activity
        var score = 0.0
        
        // Replies weight
        score += replyCount * REPLY_WEIGHT
        
        // Unique responders bonus
        score += uniqueResponderCount * UNIQUE_RESPONDER_BONUS
        
        // Upvotes weight
        score += upvoteCount * UPVOTE_WEIGHT
        
        // Recency bonus: fast initial replies
        if (firstReplyTime != null) {
            // Integer division truncates to whole minutes, so 29 min 59 s counts as 29.
            val minutesSinceFirstReply = (currentTime.time - firstReplyTime.time) / (60 * 1000)
            if (minutesSinceFirstReply <= FAST_REPLY_WINDOW_MINUTES) {
                // The factor falls from 1.0 at minute 0 to 0.0 at minute 30. At 12 minutes it is
                // 0.6, so 5 replies add 5 × 2 × 0.6 = 6.
                val bonusFactor = (FAST_REPLY_WINDOW_MINUTES - minutesSinceFirstReply) / FAST_REPLY_WINDOW_MINUTES.toDouble()
                score += replyCount * REPLY_WEIGHT * bonusFactor
            }
        }
        
        // Apply time decay
        val ageHours = (currentTime.time - problem.createdAt.time) / (1000.0 * 3600.0)
        // Equal to 2^(-age/24). The factor is 0.5 at 24 h and 0.25 at 48 h.
        val decayFactor = exp(-(ln(2.0) * ageHours) / HALF_LIFE_HOURS)
        score *= decayFactor
        
        // Small boost if problem is solved
        if (problem.solved) {
            // Applied after decay, so it scales the decayed score.
            score *= 1.1
        }
        
        return max(0.0, score)
    }
    
    /**
     * Get trending status for a problem.
     * Returns HOT, ACTIVE, NEW or NORMAL.
     */
    fun getTrendingStatus(score: Double, hoursSinceCreation: Double): TrendingStatus {
        return when {
            // Checked in order, so a score of 60 at 2 hours is ACTIVE.
            score > 50.0 && hoursSinceCreation < 1.0 -> TrendingStatus.HOT
            score > 30.0 && hoursSinceCreation < 6.0 -> TrendingStatus.ACTIVE
            score > 15.0 && hoursSinceCreation < 24.0 -> TrendingStatus.NEW
            else -> TrendingStatus.NORMAL
        }
    }
    
    /**
     * Sort problems by trending score (descending).
     */
    fun sortByTrending(
        problems: List<Problem>,
        getReplyCount: (String) -> Int,
        getUniqueResponderCount: (String) -> Int,
        getUpvoteCount: (String) -> Int,
        getFirstReplyTime: (String) -> Date?
    ): List<Problem> {
        // One shared instant for every problem keeps scores comparable within a sort.
        val currentTime = Date()
        // The selector runs on each comparison, so the getters may be called more than once per
        // problem.
        return problems.sortedByDescending { problem ->
            calculateTrendingScore(
                problem = problem,
                replyCount = getReplyCount(problem.id),
                uniqueResponderCount = getUniqueResponderCount(problem.id),
                upvoteCount = getUpvoteCount(problem.id),
                firstReplyTime = getFirstReplyTime(problem.id),
                currentTime = currentTime
            )
        }
    }
}
