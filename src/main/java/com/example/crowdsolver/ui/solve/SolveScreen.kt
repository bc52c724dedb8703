/*
 * Joins two view models into one Solve list. Problems, loading flags and paging come from
 * SolveViewModel, and tones come from OngoingConversationsViewModel, matched by problem id. Both
 * are paged together through one loadMore and refreshed together by pull-to-refresh, and their
 * errors share one banner. The screen owns the LazyListState and passes it down, so it can see
 * when the last row is on screen. Until the first page arrives, a header and spinner stand in for
 * the list.
 */
package com.example.crowdsolver.ui.solve

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.example.crowdsolver.ui.components.AppHeader
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors

/**
 * Solve tab: every unsolved problem, newest first (SolveViewModel: list, paging, refresh, upvotes),
 * with the tone of each one that has an ongoing conversation (OngoingConversationsViewModel, paged
 * and refreshed along with the list).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SolveScreen(
    onProblemClick: (String) -> Unit,
    paddingValues: PaddingValues,
    solveViewModel: SolveViewModel = viewModel(
        factory = SolveViewModelFactory(FirestoreProblemRepository(FirestoreRepository()))
    ),
    conversationsViewModel: OngoingConversationsViewModel = viewModel(
        factory = OngoingConversationsViewModelFactory(FirestoreProblemRepository(FirestoreRepository()))
    )
) {
    val state by conversationsViewModel.uiState.collectAsState()
    val solveState by solveViewModel.uiState.collectAsState()
    val listState = rememberLazyListState()

    // PremiumSolveScreen leaves paging to its caller: the next page is asked for once the last row
    // is on screen.
    val atEnd by remember {
        // derivedStateOf reads the layout on every scroll but only changes when the answer flips,
        // so the effect below reacts to that flip. An empty list is never at its end. With 20
        // items, being at the end means the last visible index is 19.
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 &&
                (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }
    }
    val loadMore = {
        solveViewModel.loadMoreProblems()
        conversationsViewModel.loadMoreConversations()
    }
    // The list size is a key too. If a page lands while the last row is still visible, atEnd stays
    // true, but the new size restarts the effect and the next page is requested without another
    // scroll.
    LaunchedEffect(atEnd, solveState.problems.size) {
        if (atEnd) loadMore()
    }

    val problems = solveState.problems
    // A problem with no ongoing conversation gets no entry in this map. If two conversations share
    // a problem id, associate keeps the later one.
    val tones = state.conversations.associate { it.problem.id to it.tone }
    // The conversations error takes precedence; the problems error shows only when that one is
    // null.
    val error = state.error ?: solveState.errorMessage

    // The pull indicator appears only once a list is on screen. The first load uses the spinner
    // below instead, so the two never show together.
    PullToRefreshBox(
        isRefreshing = solveState.isLoading && problems.isNotEmpty(),
        onRefresh = {
            solveViewModel.refreshProblems()
            conversationsViewModel.refresh()
        },
        modifier = Modifier.fillMaxSize()
    ) {
        if (solveState.isLoading && problems.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .statusBarsPadding()
            ) {
                AppHeader()
                LoadingIndicator()
            }
        } else {
            PremiumSolveScreen(
                problems = problems,
                tones = tones,
                isLoadingMore = solveState.isLoadingMore,
                hasMore = solveState.hasMore,
                onProblemClick = onProblemClick,
                onUpvote = { problemId -> solveViewModel.upvoteProblem(problemId) },
                onLoadMore = loadMore,
                listState = listState,
                contentPadding = paddingValues
            )
        }
        // The banner is placed after the content inside the box, so it draws on top. It is lifted
        // by the caller's bottom padding plus 8.dp.
        if (error != null) {
            Text(
                text = error,
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = paddingValues.calculateBottomPadding() + 8.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .background(CrowdSolveColors.Error.copy(alpha = 0.9f))
                    .padding(12.dp)
            )
        }
    }
}
