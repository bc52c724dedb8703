/*
 * Supplies ready-made call-to-action composables that differ only in their fixed text: each one
 * hands a hard-coded title, description and action label to PromptCard and forwards its caller's
 * onClick unchanged as onActionClick, so callers choose a prompt by function and supply just the
 * click behavior.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.runtime.Composable

/**
 * Predefined prompt cards for calls-to-action in different states
 */
object PromptCards {

    @Composable
    fun HelpDecidePrompt(
        onClick: () -> Unit
    ) {
        // The wording is held in these string literals rather than in resources, so text changes
        // are made here.
        PromptCard(
            title = "Help someone decide",
            description = "People are split on this problem. Your perspective could help!",
            actionLabel = "Share your take",
            onActionClick = onClick
        )
    }

    @Composable
    fun QuickVotePrompt(
        onClick: () -> Unit
    ) {
        PromptCard(
            title = "Quick question",
            description = "This person needs your opinion. Just one tap!",
            actionLabel = "Cast your vote",
            onActionClick = onClick
        )
    }

    @Composable
    fun SeeOutcomePrompt(
        onClick: () -> Unit
    ) {
        PromptCard(
            title = "See what happened",
            description = "Check out how this problem was resolved.",
            actionLabel = "View outcome",
            onActionClick = onClick
        )
    }
}
