/*
 * Holds one posted problem as an immutable value: its text, category, author reference, counters,
 * solved state, images, reactions, voting data, tags and outcome. Only title, description,
 * category, createdAt and authorId must be supplied; every other field has a default.
 */
package com.example.crowdsolver.data.model

import java.util.Date

/**
 * Since every field is a val, changes are made with copy(), and equality compares all constructor
 * fields, including counters and per-user flags.
 */
data class Problem(
    val id: String = "",
    val title: String,
    val description: String,
    val category: String,
    val createdAt: Date,
    val authorId: String,
    val author: User? = null,
    val replyCount: Int = 0,
    val upvoteCount: Int = 0,
    val isUpvoted: Boolean = false,
    val solved: Boolean = false,
    val solvedReplyId: String? = null,
    val isAnonymous: Boolean = false,
    val imageUrls: List<String> = emptyList(),
    val isBookmarked: Boolean = false,
    val reactions: Map<String, List<String>> = emptyMap(),
    val userReactions: List<String> = emptyList(),
    val votingType: String? = null,
    val voteOptions: List<String> = emptyList(),
    val votes: Map<String, String> = emptyMap(),
    val userVote: String? = null,
    val emotionalTags: List<String> = emptyList(),
    val outcome: Outcome?  = null
)
