/*
 * Renders a reply's descendant replies as one flat column inside an animated visibility block. The
 * reply trees are walked depth first, parent before its children, and the resulting list is cached
 * until the nestedReplies list changes. Each reply is then handed to RecursiveNestedReply wrapped
 * in a childless tree at indent level one, so no deeper nesting is drawn.
 */
package com.example.crowdsolver.ui.detail

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply

/**
 * Content of the AnimatedVisibility that shows the nested replies of a reply.
 * All nested replies are flattened and shown at the same level.
 */
class NestedReplyCardAnimatedContent(
    private val nestedReplies: List<ReplyTree>,
    private val allReplies: Map<String, Reply>,
    private val onUpvote: (String) -> Unit,
    private val onReply: (String) -> Unit,
    private val isProblemSolved: Boolean,
    private val isProblemAuthor: Boolean,
    private val problem: Problem?,
    private val replyingToReplyId: String?,
    private val inlineReplyInput: @Composable () -> Unit
) {
    /**
     * Called with the scope from the enclosing AnimatedVisibility; the scope parameter itself is
     * not read here.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Flatten all nested replies to same level - don't show parent hierarchy
            val flattenedReplies = remember(nestedReplies) { 
                flattenReplies(nestedReplies)
            }
            
            // Only the final reply gets isLastInParent true; for three replies that is index 2. A
            // reply is expanded when its id matches replyingToReplyId.
            flattenedReplies.forEachIndexed { index, reply ->
                val replyTree = ReplyTree(reply, emptyList()) // Show flat, no tree structure
                RecursiveNestedReply(
                    replyTree = replyTree,
                    allReplies = allReplies,
                    onUpvote = onUpvote,
                    onSelectAsSolution = { },
                    onReply = onReply,
                    isProblemSolved = isProblemSolved,
                    isProblemAuthor = isProblemAuthor,
                    problem = problem,
                    indentLevel = 1,
                    isLastInParent = index == flattenedReplies.size - 1,
                    isExpanded = replyingToReplyId == reply.id,
                    replyingToReplyId = replyingToReplyId,
                    inlineReplyInput = inlineReplyInput
                )
            }
        }
    }
    
    /**
     * Pre-order recursion: for A with children B (which has child C) and D, the result is A, B, C,
     * D. Empty input yields an empty list.
     */
    private fun flattenReplies(trees: List<ReplyTree>): List<Reply> {
        val result = mutableListOf<Reply>()
        trees.forEach { tree ->
            result.addAll(listOf(tree.reply) + flattenReplies(tree.nestedReplies))
        }
        return result
    }
}
