/*
 * Holds one reply to a problem with its author, votes, solution flag, threading link and emoji
 * reactions.
 */
package com.example.crowdsolver.data.model

import java.util.Date

/**
 * Only id, problemId, content, authorId and createdAt lack defaults.
 */
data class Reply(
    val id: String,
    val problemId: String,
    val content: String,
    val upvotes: Int = 0,
    val authorId: String,
    val author: User? = null,
    val createdAt: Date,
    val isUpvoted: Boolean = false,
    val isSolution: Boolean = false,
    val parentReplyId: String? = null,
    val isAnonymous: Boolean = false,
    val reactions: Map<String, List<String>> = emptyMap(), // emoji name -> list of user IDs
    val userReactions: List<String> = emptyList() // Current user's reactions
)
