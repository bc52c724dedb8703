package com.example.crowdsolver.ui.utils

import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.User

/**
 * Helper object to handle preprocessing for display names
 */
object DisplayNameHelper {

    /**
     * Get the display name for a problem author
     *
     * @param problem The problem with author information
     * @return Display name for the problem author
     */
    fun getProblemAuthorName(problem: Problem): String {
        // Anonymity is checked first, so an anonymous problem never shows its author's name even
        // when one is present.
        return when {
            problem.isAnonymous -> "Anonymous"
            // The smart cast on author.name works only because the null check sits in the same
            // branch condition.
            problem.author?.name != null -> problem.author.name
            else -> "Unknown"
        }
    }

    /**
     * Get the display name for a reply author
     *
     * @param reply The reply with author information
     * @param problem Optional problem for context (to identify if reply is from problem author)
     * @return Display name for the reply author
     */
    fun getReplyAuthorName(reply: Reply, problem: Problem? = null): String {
        return when {
            // An anonymous reply only gets the "(Author)" marker when a problem is passed and its
            // authorId matches the reply's authorId.
            reply.isAnonymous -> {
                // Check if reply is from problem author
                if (problem != null && reply.authorId == problem.authorId) {
                    "Anonymous (Author)"
                } else {
                    "Anonymous"
                }
            }
            reply.author?.name != null -> reply.author.name
            else -> "Unknown"
        }
    }

    /**
     * Get avatar letter from author name
     *
     * @param problem The problem with author information
     * @return First letter of author name or "A" for anonymous
     */
    fun getAvatarLetter(problem: Problem): String {
        return when {
            problem.isAnonymous -> "A"
            // An empty name passes the null check, and take(1) then yields "", so the avatar is
            // blank rather than "?".
            problem.author?.name != null -> problem.author.name.take(1).uppercase()
            else -> "?"
        }
    }

    /**
     * Get avatar letter from reply author
     *
     * @param reply The reply with author information
     * @return First letter of author name or "A" for anonymous
     */
    fun getAvatarLetter(reply: Reply): String {
        return when {
            reply.isAnonymous -> "A"
            reply.author?.name != null -> reply.author.name.take(1).uppercase()
            else -> "?"
        }
    }
}
