/*
 * Classifies a discussion's tone from the emoji reactions on its replies, comparing the shares of
 * disagreeing and supportive reactions against fixed thresholds.
 */
package com.example.crowdsolver.data.model

object ToneDetector {
    fun detectTone(problem: Problem, replies: List<Reply>): ConversationTone {
        if (replies.isEmpty()) return ConversationTone.CALM
        
        var supportiveCount = 0
        var disagreeCount = 0
        var totalReactions = 0
        
        replies.forEach { reply ->
            reply.reactions.forEach { (emoji, users) ->
                totalReactions += users.size
                // Matching ignores case, and any other emoji still counts toward totalReactions,
                // diluting both shares.
                when (emoji.lowercase()) {
                    "support", "agree", "helpful" -> supportiveCount += users.size
                    "disagree" -> disagreeCount += users.size
                }
            }
        }
        
        // Simple heuristic for tone
        return when {
            // Checked first, so 4 disagree of 10 (0.4) gives HEATED even when the other 6 are
            // supportive.
            totalReactions > 0 && disagreeCount.toFloat() / totalReactions > 0.3f -> ConversationTone.HEATED
            totalReactions > 0 && supportiveCount.toFloat() / totalReactions > 0.5f -> ConversationTone.SUPPORTIVE
            replies.size >= 3 && totalReactions >= 5 -> ConversationTone.THOUGHTFUL
            else -> ConversationTone.CALM
        }
    }
}
