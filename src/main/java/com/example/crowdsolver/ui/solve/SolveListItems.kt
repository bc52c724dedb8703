/*
 * Supplies the pieces of a paged problem list: one row per problem, a spinner while a page is in
 * flight, and a closing footer. A row stacks an optional tone badge, the shared problem card and a
 * divider in one full-width column. The card's no-argument callbacks become the caller's id
 * callbacks by capturing problem.id. The spinner and footer are centred boxes with no state of
 * their own.
 */
package com.example.crowdsolver.ui.solve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.ConversationTone
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing
import com.example.crowdsolver.ui.home.PremiumProblemCard

/**
 * One row of the Solve list: the feed's problem card, with the conversation's tone above it when
 * one is known. The screen's id callbacks are bound to this problem here.
 */
@Composable
fun ProblemItem(
    problem: Problem,
    onClick: (String) -> Unit,
    onUpvoteClick: (String) -> Unit,
    tone: ConversationTone? = null
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        if (tone != null) {
            // The background sits between the two paddings, so the outer padding acts as a margin
            // and the inner one lies inside the tinted pill. The pill is the tone's colour at 12%
            // alpha, behind text in the full colour.
            Row(
                modifier = Modifier
                    .padding(start = 56.dp, top = CrowdSolveSpacing.sm)
                    .background(tone.color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = tone.emoji, fontSize = 12.sp)
                Text(
                    text = tone.label,
                    color = tone.color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Each lambda captures this row's problem, so a click or an upvote reports problem.id back
        // to the screen.
        PremiumProblemCard(
            problem = problem,
            onUpvote = { onUpvoteClick(problem.id) },
            onClick = { onClick(problem.id) }
        )
        // This is a literal grey rather than a theme colour, so the divider looks the same in
        // light and dark schemes.
        HorizontalDivider(color = Color(0xFFF3F4F6))
    }
}

/**
 * Spinner shown while a page of the list is loading.
 */
@Composable
fun LoadingIndicator() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CrowdSolveSpacing.md),
        contentAlignment = Alignment.Center
    ) {
        // It uses CrowdSolveColors.PrimaryBlue directly rather than MaterialTheme's primary, so it
        // does not change in dark theme, where primary is PrimaryGradientStart.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = CrowdSolveColors.PrimaryBlue,
            strokeWidth = 3.dp
        )
    }
}

/**
 * Footer shown once the last page has been loaded.
 */
@Composable
fun EndOfList() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CrowdSolveSpacing.lg),
        contentAlignment = Alignment.Center
    ) {
        // Style and colour come from MaterialTheme, so unlike the divider and spinner this text
        // follows the light or dark scheme.
        Text(
            text = "You're all caught up",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
