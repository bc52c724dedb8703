/*
 * Keeps the ProblemCard name for callers and hands all drawing to PremiumProblemCard, passing the
 * problem, both callbacks and the modifier through unchanged.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.crowdsolver.data.model.Problem

/**
 * The list card of AnimatedProblemCard: the upvote-column PremiumProblemCard.
 */
@Composable
fun ProblemCard(
    problem: Problem,
    onUpvote: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    PremiumProblemCard(
        problem = problem,
        onUpvote = onUpvote,
        onClick = onClick,
        modifier = modifier
    )
}
