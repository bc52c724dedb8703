/*
 * Immutable leaderboard row holding a user's identity, reputation, level, activity counts and rank
 * position.
 */
package com.example.crowdsolver.domain.service

import com.example.crowdsolver.data.model.UserLevel

data class LeaderboardEntry(
    val userId: String,
    val userName: String,
    val reputation: Int,
    val level: UserLevel,
    val problemsPosted: Int,
    val repliesGiven: Int,
    val solutionsMarked: Int,
    val rank: Int
)
