/*
 * Defines the reputation tiers with their display names, minimum reputation and colour, plus a
 * mapping from a reputation number to its tier.
 */
package com.example.crowdsolver.data.model

enum class UserLevel(val displayName: String, val minReputation: Int, val color: Long) {
    BRONZE("Bronze", 0, 0xFFFF6B35),
    SILVER("Silver", 100, 0xFFC0C0C0),
    GOLD("Gold", 500, 0xFFFFD700),
    PLATINUM("Platinum", 1000, 0xFFE5E4E2),
    DIAMOND("Diamond", 2000, 0xFFB9F2FF),
    EXPERT("Expert", 5000, 0xFF9B59B6)
}

/**
 * Tests thresholds from highest down, so 750 yields GOLD and any negative value BRONZE.
 */
fun Int.toUserLevel(): UserLevel = when {
    this >= UserLevel.EXPERT.minReputation -> UserLevel.EXPERT
    this >= UserLevel.DIAMOND.minReputation -> UserLevel.DIAMOND
    this >= UserLevel.PLATINUM.minReputation -> UserLevel.PLATINUM
    this >= UserLevel.GOLD.minReputation -> UserLevel.GOLD
    this >= UserLevel.SILVER.minReputation -> UserLevel.SILVER
    else -> UserLevel.BRONZE
}
