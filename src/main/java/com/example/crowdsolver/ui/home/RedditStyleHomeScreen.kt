/*
 * Renders the home feed from a problem list and loading flags supplied by the caller. It filters
 * that list by category and emotion, sorts it by trending score or by creation time, and shows a
 * header, sort tabs, two chip rows and a lazy list. The screen keeps only UI state in remember:
 * the sort, the filters and the bottom sheet target. Every data change leaves through the
 * callbacks. A LaunchedEffect watches the scroll position and calls onLoadMore near the end of the
 * list. The content area picks error, skeleton, empty, filter-empty or feed in a fixed priority
 * order, and row actions and the bottom sheet route bookmark, share, copy and vote through the
 * same callbacks.
 */
package com.example.crowdsolver.ui.home

import android.content.Intent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.domain.service.TrendingService
import com.example.crowdsolver.ui.components.AppHeader
import com.example.crowdsolver.ui.components.EmotionalFilterChips
import com.example.crowdsolver.ui.components.FullScreenError
import com.example.crowdsolver.ui.components.GestureOnboardingOverlay
import com.example.crowdsolver.ui.components.HorizontalCategoryChips
import com.example.crowdsolver.ui.components.NoProblemsEmptyState
import com.example.crowdsolver.ui.components.OfflineBanner
import com.example.crowdsolver.ui.components.ProblemActionsBottomSheet
import com.example.crowdsolver.ui.components.SkeletonProblemList
import com.example.crowdsolver.ui.components.SubNavigationTabs
import com.example.crowdsolver.ui.components.parseErrorToFriendlyMessage
import com.example.crowdsolver.ui.components.rememberConnectivityState
import com.example.crowdsolver.ui.components.rememberGestureOnboardingState
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Reddit-Style Home Screen
 * 
 * A linear feed of problems with:
 * - Trending/Recent sorting
 * - Category and emotion filters
 */
@Composable
fun RedditStyleHomeScreen(
    problems: List<Problem>,
    isLoading: Boolean = false,
    isLoadingMore: Boolean = false,
    hasMore: Boolean = true,
    error: String? = null,
    onProblemClick: (String) -> Unit = {},
    onUpvote: (String) -> Unit = {},
    onRefresh: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onSortSelected: (String) -> Unit = {},
    onPostClick: () -> Unit = {}, // For empty state action button
    onReactionClick: ((String, String) -> Unit)? = null,
    onVote: ((String, String) -> Unit)? = null,
    onBookmark: (String) -> Unit = {},
    onUnbookmark: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues()
) {
    // Get context for Toast and Intent operations
    val context = LocalContext.current
    // Both values are read from composition locals. The context starts share choosers and shows
    // toasts, and the clipboard receives the problem link copied from the bottom sheet.
    val clipboardManager = LocalClipboardManager.current
    
    // Coroutine scope for suspend functions
    val coroutineScope = rememberCoroutineScope()
    
    // Connectivity state for offline-ready UX
    val isConnected by rememberConnectivityState()
    
    // Sorting state
    var selectedSort by remember { mutableStateOf("Trending") }
    // These strings serve as the tab labels and also as the keys of the sort when below. A
    // selected sort that matches neither branch leaves the filtered list in its incoming order.
    val sortOptions = listOf("Trending", "Recent")
    
    // Category filter state - "All" or specific category
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    
    // Emotional filter state - specific emotion tag or null for "All"
    var selectedEmotion by remember { mutableStateOf<String?>(null) }
    
    // Dropdown visibility state
    var showCategoryDropdown by remember { mutableStateOf(false) }
    var showSortDropdown by remember { mutableStateOf(false) }
    
    // Bottom sheet state
    var showBottomSheet by remember { mutableStateOf(false) }
    // The sheet is shown only while both this and showBottomSheet are set. A row's onMore sets
    // them together, and onDismiss clears both.
    var selectedProblem by remember { mutableStateOf<Problem?>(null) }
    
    // Swipe hint state - show only if user hasn't swiped before
    var showSwipeHint by remember { mutableStateOf(true) }
    // Together with showSwipeHint, this flag gates both the standalone hint item and the per-row
    // swipe hints, so the two appear or disappear together.
    var hasUserSwiped by remember { mutableStateOf(false) }
    
    // Gesture onboarding state for first-time users
    val gestureOnboardingState = rememberGestureOnboardingState()
    
    // Categories
    val categories = listOf("All", "Career", "Relationships", "Health", "Finance", "Technology", "Education")
    
    // LazyColumn state for scroll detection
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    
    // Infinite scroll detection - trigger load more when near end
    LaunchedEffect(listState, hasMore, isLoadingMore, isLoading, onLoadMore) {
        // snapshotFlow reruns this block whenever the layout info changes, but it emits only when
        // the boolean result changes, so scrolling inside the near-end zone does not fire
        // repeatedly. The effect restarts whenever hasMore, isLoadingMore or isLoading changes and
        // emits the current value again, so a finished load can trigger the next page if the user
        // is still near the end.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
            // totalItemsCount counts every LazyColumn item, including the onboarding, swipe hint
            // and loading rows, not only problems. Example: with 20 items and the last visible
            // item at index 17, 20 - 17 = 3, which is within the threshold.
            val totalItems = layoutInfo.totalItemsCount
            
            // Trigger when within 3 items of the end
            lastVisibleItem != null && 
            totalItems > 0 &&
            (totalItems - lastVisibleItem.index) <= 3
        }
            .collect { shouldLoadMore ->
                android.util.Log.d("InfiniteScroll", "LaunchedEffect triggered - shouldLoadMore: $shouldLoadMore, hasMore: $hasMore, isLoadingMore: $isLoadingMore, isLoading: $isLoading")
                // The three flags are the values captured when the effect last started. Both
                // loading flags must be false, so no page request starts while the first load or a
                // previous page is still running.
                if (shouldLoadMore && hasMore && !isLoadingMore && !isLoading) {
                    android.util.Log.d("InfiniteScroll", "Calling onLoadMore callback")
                    onLoadMore()
                }
            }
    }
    
    // Sorted problems - client-side fallback, no mock data
    val sortedProblems = remember(problems, selectedSort, selectedCategory, selectedEmotion) {
        // First filter by category if selected
        val categoryFiltered = if (selectedCategory != null) {
            // Category matching ignores case. A null selection skips this filter entirely.
            problems.filter { it.category.equals(selectedCategory, ignoreCase = true) }
        } else {
            problems
        }
        
        // Then filter by emotion if selected
        val emotionFiltered = if (selectedEmotion != null) {
            // Only the selected emotion is lowercased, so a problem matches only when its tag list
            // holds that exact lowercase string.
            categoryFiltered.filter { problem ->
                problem.emotionalTags.contains(selectedEmotion!!.lowercase())
            }
        } else {
            categoryFiltered
        }
        
        // The result is memoised on the problem list and the three filter states, so trending
        // scores are recomputed only when one of them changes, not on every recomposition.
        when (selectedSort) {
            "Trending" -> {
                // One timestamp is taken for the whole sort, so every problem is scored against
                // the same moment and the comparison stays consistent.
                val currentTime = Date()
                // Descending order puts the highest score first. Problems with equal scores keep
                // their filtered order, because the sort is stable.
                emotionFiltered.sortedByDescending { problem ->
                    TrendingService.calculateTrendingScore(
                        problem = problem,
                        replyCount = problem.replyCount,
                        uniqueResponderCount = problem.replyCount, // Using replyCount as proxy for responders
                        upvoteCount = problem.upvoteCount,
                        firstReplyTime = if (problem.replyCount > 0) {
                            // Gives problems with replies a first reply time 30 minutes after
                            // creation (30 * 60 * 1000 = 1,800,000 ms); problems without replies
                            // pass null.
                            Date(problem.createdAt.time + 30 * 60 * 1000)
                        } else null,
                        currentTime = currentTime
                    )
                }
            }
            "Recent" -> emotionFiltered.sortedByDescending { it.createdAt }
            else -> emotionFiltered
        }
    }
    
    // The Box stacks its children. The Column holds the feed, and the bottom sheet and the gesture
    // overlay come after it, so they draw on top of it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // statusBarsPadding keeps the banner and header clear of the system status bar. The bottom
        // inset arrives separately through contentPadding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
        // Offline Banner - shown when no internet connection
        OfflineBanner(
            isOffline = !isConnected
        )
        
        // Reddit-style Header with sticky tabs
        AppHeader(
            onLogoClick = { 
                // Scroll to top when logo is clicked
                coroutineScope.launch {
                    // animateScrollToItem is a suspend function, so it runs in the remembered
                    // scope, which is cancelled when this screen leaves composition.
                    listState.animateScrollToItem(0)
                }
            }
        )
        
        // Sub-navigation tabs (Reddit-style: Trending | Recent)
        SubNavigationTabs(
            selectedTab = selectedSort,
            tabs = sortOptions,
            onTabSelected = { sort ->
                selectedSort = sort
                onSortSelected(sort)
            }
        )
        
        // Category filter chips
        HorizontalCategoryChips(
            selectedCategory = selectedCategory,
            onCategorySelected = { category -> selectedCategory = category }
        )
        
        // Emotional filter chips
        EmotionalFilterChips(
            selectedEmotion = selectedEmotion,
            onEmotionSelected = { emotion -> selectedEmotion = emotion },
            showHint = problems.isNotEmpty()
        )
        
        // Content Feed
        when {
            // Error state with retry
            error != null && problems.isEmpty() && !isLoading -> {
                // The branches are checked in order. An error takes over the screen only when
                // there is nothing to show, so an error during a refresh with problems already
                // loaded still shows the feed.
                val friendlyMessage = parseErrorToFriendlyMessage(
                    Exception(error)
                )
                FullScreenError(
                    title = "Couldn't load problems",
                    message = friendlyMessage,
                    onRetry = onRefresh
                )
            }
            
            // First-load: skeleton placeholders
            isLoading && problems.isEmpty() -> {
                // The skeleton sits on the same background colour as the feed list.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFF4F5FA))
                ) {
                    SkeletonProblemList(
                        modifier = Modifier.padding(top = 8.dp),
                        itemCount = 5
                    )
                }
            }
            
            // Empty state - no problems at all
            problems.isEmpty() -> {
                // This branch is reached when problems is empty with no error and no load in
                // progress, since the two branches above catch those cases.
                NoProblemsEmptyState(
                    onPostClick = onPostClick
                )
            }
            
            // Filter empty state - problems exist but none match the current filter
            sortedProblems.isEmpty() && selectedCategory != null -> {
                // Only a category filter gets this state. When an emotion filter alone empties the
                // list, the next branch shows the general empty state instead. Clearing here
                // resets the category but leaves any emotion filter in place.
                FilterEmptyState(
                    category = selectedCategory!!,
                    onClearFilter = { selectedCategory = null }
                )
            }
            
            // Fallback empty state
            sortedProblems.isEmpty() -> {
                NoProblemsEmptyState(
                    onPostClick = onPostClick
                )
            }
            
            // Problem feed
            else -> {
                // Defensive deduplication - ensure no duplicate problems in list
                val uniqueProblems = remember(sortedProblems) {
                    // LazyColumn keys must be unique, and a repeated id would make it throw.
                    // distinctBy keeps the first occurrence, which is the higher-ranked copy after
                    // sorting.
                    sortedProblems.distinctBy { it.id }
                }
                
                // Only the bottom of the caller's contentPadding is used, with 16 dp added. For
                // example, a 56 dp bottom inset gives 72 dp of bottom padding, so the last row can
                // scroll clear of it.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 12.dp, 
                        end = 12.dp, 
                        top = 8.dp, 
                        bottom = contentPadding.calculateBottomPadding() + 16.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFF4F5FA))
                ) {
                    // Show onboarding as first item for first-time users
                    item(key = "engagement_onboarding") {
                        // This item is always first. It counts toward the infinite-scroll
                        // threshold but not toward problem ranks, which come from each problem's
                        // index.
                        EngagementOnboarding()
                    }
                    
                    // Show swipe hint once per user session until they swipe
                    if (showSwipeHint && !hasUserSwiped) {
                        item(key = "swipe_hint") {
                            SwipeHint(
                                showHint = showSwipeHint
                            )
                        }
                    }
                    
                    // Use itemsIndexed with stable key to prevent duplicate composition
                    itemsIndexed(
                        items = uniqueProblems,
                        key = { _, problem -> problem.id }
                    ) { index, problem ->
                        ProblemRow(
                            problem = problem,
                            showSwipeHints = showSwipeHint && !hasUserSwiped,
                            rank = index + 1,
                            isCompact = false,
                            onVote = if (onVote != null && problem.id.isNotBlank()) { 
                                { voteType: String -> onVote(problem.id, voteType) } 
                            } else null,
                            onReactionClick = if (onReactionClick != null) {
                                { reactionType: String -> onReactionClick(problem.id, reactionType) }
                            } else null,
                            onUpvote = { onUpvote(problem.id) },
                            onClick = { onProblemClick(problem.id) },
                            onBookmark = {
                                if (problem.isBookmarked) {
                                    // The toggle reads isBookmarked from the problem passed in, so
                                    // the row changes state only after the caller supplies an
                                    // updated list.
                                    onUnbookmark(problem.id)
                                } else {
                                    onBookmark(problem.id)
                                }
                            },
                            onShare = {
                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                    // ACTION_SEND with a text/plain type lets the chooser list any
                                    // app that accepts shared text. The subject and body are built
                                    // from this row's title and description.
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_SUBJECT, problem.title)
                                    putExtra(Intent.EXTRA_TEXT, 
                                        "Check out this problem on CrowdSolver: ${problem.title}\n\n${problem.description}")
                                }
                                context.startActivity(Intent.createChooser(shareIntent, "Share via"))
                            },
                            onMore = {
                                selectedProblem = problem
                                showBottomSheet = true
                            }
                        )
                    }
                    
                    // Loading more indicator at bottom
                    if (isLoadingMore) {
                        // This row is appended after the problems while a page loads, and it adds
                        // one to totalItemsCount for the scroll check.
                        item {
                            LoadingMoreState()
                        }
                    }
                    
                    // End of list item (only when nothing more to load and the list isn't empty)
                    if (!hasMore && sortedProblems.isNotEmpty()) {
                        item {
                        }
                    }
                }
            }
            }
        }
        
        // Bottom Sheet
        if (showBottomSheet && selectedProblem != null) {
            // This copy supplies the sheet's parameters. The action lambdas read selectedProblem
            // again at the time they run.
            val problem = selectedProblem!!
            // Every action except onDismiss hides the sheet but leaves selectedProblem set. The
            // sheet still closes because both values must be set to show it, and the next onMore
            // replaces the stored problem.
            ProblemActionsBottomSheet(
                problem = problem,
                isBookmarked = problem.isBookmarked,
                onDismiss = { 
                    showBottomSheet = false 
                    selectedProblem = null
                },
                onBookmark = {
                    if (selectedProblem!!.isBookmarked) {
                        // The choice uses the bookmark flag of the problem stored when the sheet
                        // opened, which can differ from the list if the flag has changed since.
                        onUnbookmark(selectedProblem!!.id)
                        android.widget.Toast.makeText(context, "Removed from saved", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        onBookmark(selectedProblem!!.id)
                        android.widget.Toast.makeText(context, "Saved!", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    showBottomSheet = false
                },
                onShare = {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, selectedProblem!!.title)
                        putExtra(Intent.EXTRA_TEXT, 
                            "Check out this problem on CrowdSolver: ${selectedProblem!!.title}\n\n${selectedProblem!!.description}")
                    }
                    context.startActivity(Intent.createChooser(shareIntent, "Share via"))
                    showBottomSheet = false
                },
                onCopyLink = {
                    clipboardManager.setText(AnnotatedString("crowdsolver://problem/${selectedProblem!!.id}"))
                    android.widget.Toast.makeText(context, "Link copied!", android.widget.Toast.LENGTH_SHORT).show()
                    showBottomSheet = false
                },
                onReport = {
                    android.widget.Toast.makeText(context, "Problem reported. Thank you!", android.widget.Toast.LENGTH_SHORT).show()
                    showBottomSheet = false
                },
                onFollow = {
                    android.widget.Toast.makeText(context, "Following author!", android.widget.Toast.LENGTH_SHORT).show()
                    showBottomSheet = false
                }
            )
        }
        
        // Gesture onboarding overlay for first-time users
        GestureOnboardingOverlay(
            state = gestureOnboardingState
        )
    }
}

/**
 * Reddit Filter Pill
 * 
 * Bordered pill with an icon and an optional dropdown arrow.
 */
@Composable
private fun FilterPill(
    text: String,
    icon: ImageVector,
    hasArrow: Boolean = false,
    isSelected: Boolean = false,
    onClick: () -> Unit
) {
    // The pill is a fixed 36 dp tall outlined surface holding an icon, a label and an optional
    // down arrow. Its 20 dp corner radius is more than half the height, so both ends render fully
    // rounded.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        shadowElevation = 0.dp,
        modifier = Modifier.height(36.dp),
        border = BorderStroke(1.dp, Color(0xFFE5E7EB))
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF6B7280)
            )
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal
                ),
                color = Color(0xFF374151)
            )
            // The arrow is added only when hasArrow is true, so pills without it are narrower by
            // the icon plus one 6 dp gap.
            if (hasArrow) {
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF6B7280)
                )
            }
        }
    }
}

/**
 * Shows a centred icon, title and prompt for an empty feed. It takes its colours from the theme
 * and its spacing from the design-system values rather than fixed numbers.
 */
@Composable
private fun EmptyRedditStyleState() {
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
            Icon(
                imageVector = Icons.Default.QuestionAnswer,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
            Text(
                text = "No problems yet",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "Be the first to post a problem!",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Shown when a category filter leaves no rows: an animated icon, a message naming the category,
 * and a button that calls onClearFilter.
 */
@Composable
private fun FilterEmptyState(
    category: String,
    onClearFilter: () -> Unit
) {
    // One infinite transition drives both animations, and it keeps running for as long as this
    // composable stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "filter_empty")
    
    // The scale moves between 1 and 1.1 over 1000 ms in each direction with RepeatMode.Reverse,
    // giving a 2 s full cycle.
    val iconScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "icon_scale"
    )
    
    // The rotation moves from -5 to 5 degrees over 2000 ms in each direction, a 4 s cycle. That is
    // two scale cycles, so the combined motion repeats every 4 s.
    val iconRotation by infiniteTransition.animateFloat(
        initialValue = -5f,
        targetValue = 5f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "icon_rotation"
    )
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0XFFF8F9FB))
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Animated search icon
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .graphicsLayer {
                        // Set inside the graphicsLayer block, the animated values are read in the
                        // draw phase, so each frame changes only drawing, not measurement or
                        // layout. Because background comes after graphicsLayer in the chain, the
                        // tinted square scales and tilts together with the icon.
                        scaleX = iconScale
                        scaleY = iconScale
                        rotationZ = iconRotation
                    }
                    .background(
                        Color(0xFF3B82F6).copy(alpha = 0.1f),
                        RoundedCornerShape(24.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.SearchOff,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color(0xFF3B82F6)
                )
            }
            
            // Adds to the 16 dp column spacing, giving 40 dp between the icon and the title.
            Spacer(modifier = Modifier.height(8.dp))
            
            // Title
            Text(
                text = "No $category problems found",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                color = Color(0XFF1A1A1A)
            )
            
            // Subtitle
            Text(
                text = "Try a different category or check back later",
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                color = Color(0xFF6B7280),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp)
            )
            
            // With the column spacing, this leaves 48 dp above the button.
            Spacer(modifier = Modifier.height(16.dp))
            
            // Clear filter button
            Surface(
                onClick = onClearFilter,
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF3B82F6)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fully qualified Icons here refers to the same Icons object imported at
                    // the top of the file.
                    Icon(
                        imageVector = androidx.compose.material.icons.Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White
                    )
                    Text(
                        text = "Browse all problems",
                        style = MaterialTheme.typography.labelLarge.copy(
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        color = Color.White
                    )
                }
            }
        }
    }
}
