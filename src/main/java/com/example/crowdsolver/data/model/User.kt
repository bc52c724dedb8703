/*
 * Models a user profile and derives level progress from reputation alone: displayLevel maps
 * reputation to a tier, nextLevelReputation gives the next tier's threshold, and
 * progressToNextLevel places reputation between the two.
 */
package com.example.crowdsolver.data.model

import kotlin.ranges.coerceIn

data class User(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val reputation: Int = 0,
    val level: UserLevel = UserLevel.BRONZE,
    val badges: List<Badge> = emptyList(),
    val loginStreak: Int = 0,
    val lastLoginDate: Long? = null,
    val fcmToken: String? = null,
    val bookmarkedProblems: List<String> = emptyList()
) {
    /**
     * Computed from reputation, so it can differ from the stored level field.
     */
    val displayLevel: UserLevel
        get() = reputation.toUserLevel()
    
    val nextLevelReputation: Int
        get() = when (displayLevel) {
            UserLevel.BRONZE -> UserLevel.SILVER.minReputation
            UserLevel.SILVER -> UserLevel.GOLD.minReputation
            UserLevel.GOLD -> UserLevel.PLATINUM.minReputation
            UserLevel.PLATINUM -> UserLevel.DIAMOND.minReputation
            UserLevel.DIAMOND -> UserLevel.EXPERT.minReputation
            // The top tier has no successor, so progress stays near zero.
            UserLevel.EXPERT -> Int.MAX_VALUE
        }
    
    val progressToNextLevel: Float
        get() {
            val currentMin = displayLevel.minReputation
            val nextMin = nextLevelReputation
            val range = nextMin - currentMin
            if (range == 0) return 1f
            // Example: reputation 300 is SILVER, so (300-100)/(500-100) gives 0.5.
            return ((reputation - currentMin).toFloat() / range).coerceIn(0f, 1f)
        }
}
