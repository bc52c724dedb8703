/*
 * Shows a header above either a placeholder message or a lazily built list of problems, chosen by
 * whether the problem list is empty. All data, paging flags and click callbacks come from the
 * caller, and the screen keeps no state besides the scroll state it may remember. Each row is
 * drawn by ProblemItem with the tone looked up by the problem's id. After the rows, the paging
 * flags decide whether a loading row, an end marker, or both are added.
 */
package com.example.crowdsolver.ui.solve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.crowdsolver.data.model.ConversationTone
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.components.AppHeader
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * The scroll state can be passed in so the caller decides how long the scroll position is kept; of
 * contentPadding, only the bottom value is used.
 */
@Composable
fun PremiumSolveScreen(
    problems: List<Problem> = emptyList(),
    tones: Map<String, ConversationTone> = emptyMap(),
    isLoadingMore: Boolean = false,
    hasMore: Boolean = true,
    onProblemClick: (String) -> Unit = {},
    onUpvote: (String) -> Unit = {},
    onLoadMore: () -> Unit = {},
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues()
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppHeader()

        // With no problems the placeholder is shown even while isLoadingMore is true, because the
        // loading row exists only inside the list.
        if (problems.isEmpty()) {
            EmptySolveState()
        } else {
            // The bottom padding is the caller's bottom inset plus 16dp, so an inset of 56dp gives
            // 72dp and the last row can scroll clear of anything drawn over it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = CrowdSolveSpacing.md,
                    top = CrowdSolveSpacing.sm,
                    end = CrowdSolveSpacing.md,
                    bottom = contentPadding.calculateBottomPadding() + 16.dp
                ),
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                // Rows are keyed by problem id, so ids must be unique because LazyColumn rejects
                // duplicate keys; a problem with no entry in tones gets a null tone.
                itemsIndexed(
                    items = problems,
                    key = { _, problem -> problem.id }
                ) { _, problem ->
                    ProblemItem(problem = problem, onClick = onProblemClick, onUpvoteClick = onUpvote, tone = tones[problem.id])
                }

                if (isLoadingMore) {
                    item { LoadingIndicator() }
                }

                // The end marker depends only on hasMore being false, so it can appear together
                // with the loading row if both flags are set.
                if (!hasMore && problems.isNotEmpty()) {
                    item { EndOfList() }
                }
            }
        }
    }
}

/**
 * Fills the space under the header and centres an icon and two lines of text in it.
 */
@Composable
private fun EmptySolveState() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(CrowdSolveSpacing.xxl),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.md)
        ) {
            // A null contentDescription lets accessibility services skip this icon, and the tint
            // is the theme colour at half opacity.
            Icon(
                imageVector = Icons.Default.Lightbulb,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
            Text(
                text = "No problems to solve",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "Check back soon for new problems!",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
