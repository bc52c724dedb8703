/*
 * Renders the home feed from HomeViewModelFirestore's uiState, showing one of four views: a
 * full-screen loader, an error with retry, an empty placeholder or the RedditStyleHomeScreen list.
 * Every user action in the list is passed as a callback straight to a view-model method, so the
 * view model holds the feed state and this screen only reads it. Pull-to-refresh keeps its own
 * local isRefreshing flag around a call to refreshProblems. AnimatedProblemCard wraps ProblemCard
 * in a one-time entrance whose delay grows with the item's position.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import kotlinx.coroutines.launch

/**
 * Home Screen
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onProblemClick: (String) -> Unit = {},
    onPostClick: () -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(),
    viewModel: HomeViewModelFirestore = viewModel(
        factory = HomeViewModelFirestoreFactory(
            FirestoreProblemRepository(FirestoreRepository())
        )
    ),
    modifier: Modifier = Modifier
) {
    // Each new uiState value recomposes the screen and picks the when branch again; the default
    // viewModel() argument returns the instance already held by the current ViewModelStoreOwner,
    // so the factory only builds it the first time.
    val uiState by viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    // The pull indicator's flag is local and remembered, separate from uiState.isLoading, and
    // resets to false if HomeScreen leaves composition.
    var isRefreshing by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    
    Column(modifier = modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                coroutineScope.launch {
                    // The flag is set before refreshProblems is called and cleared right after it
                    // returns in the same coroutine, so the indicator follows that call rather
                    // than the view model's loading state.
                    isRefreshing = true
                    viewModel.refreshProblems()
                    isRefreshing = false
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // Branch order decides the view: loading with an empty list shows the loader, while
            // loading with problems already present falls through to else, so the list stays on
            // screen and gets isLoading instead.
            when {
                uiState.isLoading && uiState.problems.isEmpty() -> {
                    // Only show full screen loader on initial load
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(32.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = MaterialTheme.colorScheme.primary
                            )
                            Text(
                                text = "Loading problems...",
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                // An error replaces the content only when there is nothing to show; with a
                // non-empty list the else branch runs and this error is not shown here.
                uiState.problems.isEmpty() && uiState.errorMessage != null -> {
                    ErrorState(
                        message = uiState.errorMessage ?: "Unable to load problems",
                        onRetry = { viewModel.refreshProblems() }
                    )
                }
                
                // Reached only when the list is empty, nothing is loading and errorMessage is
                // null.
                uiState.problems.isEmpty() -> {
                    EmptyState()
                }
                
                else -> {
                    // Only the non-empty case reaches the list, which gets both isLoading and
                    // isLoadingMore, so refresh and paging progress are shown inside it rather
                    // than by the loaders above.
                    RedditStyleHomeScreen(
                        problems = uiState.problems,
                        isLoading = uiState.isLoading,
                        isLoadingMore = uiState.isLoadingMore,
                        hasMore = uiState.hasMore,
                        onProblemClick = onProblemClick,
                        onUpvote = { problemId -> viewModel.upvoteProblem(problemId) },
                        onRefresh = { viewModel.refreshProblems() },
                        onLoadMore = { viewModel.loadMoreProblems() },
                        onSortSelected = { sort -> viewModel.setSelectedSort(sort) },
                        onPostClick = onPostClick,
                        onReactionClick = { problemId, reactionType -> viewModel.addReaction(problemId, reactionType) },
                        onVote = { problemId, option -> viewModel.vote(problemId, option) },
                        onBookmark = { problemId -> viewModel.bookmarkProblem(problemId) },
                        onUnbookmark = { problemId -> viewModel.unbookmarkProblem(problemId) },
                        contentPadding = contentPadding
                    )
                }
            }
        }
    }
}

/**
 * Fills the space with a centred placeholder when the feed has no problems and no error.
 */
@Composable
fun EmptyState() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The radial gradient fades from primary at 20% alpha in the centre to transparent at
            // the edge, clipped to a 120dp circle behind the emoji.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                                Color.Transparent
                            )
                        ),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "💭",
                    style = MaterialTheme.typography.displayLarge
                )
            }
            Text(
                text = "No problems yet",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The line height is scaled by 1.4, so a 24sp bodyLarge line height becomes 33.6sp,
            // which spaces out the wrapped message.
            Text(
                text = "Be the first to share a problem and get help from the community!",
                style = MaterialTheme.typography.bodyLarge.copy(
                    lineHeight = MaterialTheme.typography.bodyLarge.lineHeight * 1.4f
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The fade delay is index times 80ms, so index 0 starts at once and index 5 waits 400ms and is
 * fully shown by 800ms. The slide starts 30% of the card's height below its place, for example
 * 60px for a 200px card. The slide's spring has no delay, so only the fade is staggered.
 */
@Composable
fun AnimatedProblemCard(
    problem: Problem,
    index: Int,
    onUpvote: () -> Unit,
    onClick: () -> Unit
) {
    // Staggered entrance animation for smooth reveal
    // Starts hidden and targets visible, so the enter transition plays on first composition
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    
    // The target never turns false, so the exit transition never runs from this call.
    AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(
            animationSpec = tween(
                durationMillis = 400,
                delayMillis = index * 80 // Stagger by 80ms per item
            )
        ) + slideInVertically(
            animationSpec = spring(
                dampingRatio = 0.75f,
                stiffness = 300f
            ),
            initialOffsetY = { (it * 0.3).toInt() } // Slide up from below
        ),
        exit = fadeOut() + slideOutVertically()
    ) {
        // The click and upvote lambdas are passed straight through, so the card works while the
        // entrance is still running.
        ProblemCard(
            problem = problem,
            onUpvote = onUpvote,
            onClick = onClick
        )
    }
}
