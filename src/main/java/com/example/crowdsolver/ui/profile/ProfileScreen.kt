/*
 * Shows the signed-in user's profile from ProfileViewModel's uiState. The layout is a header with
 * name, email, level and reputation progress, then a stats row, badges, and tabs for the user's
 * problems and bookmarks. The selected tab decides which list, has-more flag and loading-more flag
 * the single LazyColumn reads, and one scroll-end check pages whichever list is open. Pull to
 * refresh and the retry button call refresh, upvotes go to upvoteProblem, and sign-out goes
 * through AuthRepository before onSignedOut. Until a user is loaded, the screen shows either a
 * centred spinner or an error with retry and sign-out.
 */
package com.example.crowdsolver.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.User
import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.ui.components.LevelChip
import com.example.crowdsolver.ui.components.ReputationProgressBar
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * Index 0 is the user's problems and index 1 is bookmarks. These are the same indexes the
 * selectedTab == 0 checks below rely on.
 */
private val profileTabs = listOf("My Problems", "Bookmarks")

/**
 * Profile tab over [ProfileViewModel]: who the user is, their level, reputation and badges, their
 * counts, and their problems and bookmarks, each paged at its end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onProblemClick: (String) -> Unit,
    onSignedOut: () -> Unit,
    paddingValues: PaddingValues,
    viewModel: ProfileViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    // The users document has no email; it is the signed-in account's.
    val email = remember { AuthRepository().getCurrentUser()?.email }
    // rememberSaveable keeps the open tab across configuration changes instead of falling back to
    // the first tab.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Both tabs share this one scroll state, so switching tabs keeps the current scroll offset
    // rather than starting the other list at its top.
    val listState = rememberLazyListState()

    // signOut also removes this device's push token from the user (FcmTokenManager.unregisterToken).
    val onSignOut = {
        AuthRepository().signOut()
        onSignedOut()
    }

    // These three values all follow selectedTab. The rows, the paging check and the footer spinner
    // therefore always read the same tab's data.
    val rows = if (selectedTab == 0) uiState.userProblems else uiState.bookmarkedProblems
    val hasMore = if (selectedTab == 0) uiState.hasMoreUserProblems else uiState.hasMoreBookmarks
    val isLoadingMore = if (selectedTab == 0) uiState.isLoadingMoreUserProblems else uiState.isLoadingMoreBookmarks

    // The next page of the open tab is asked for once its last row is on screen. An empty tab has
    // nothing to page from (the first page came with the profile).
    val atEnd by remember {
        // Reading layoutInfo inside derivedStateOf means readers recompose only when the boolean
        // flips, not on every scroll frame. totalItemsCount also counts the header, stats, badges,
        // tab row and any footer, so the end is the last item of the whole list. For example, with
        // 12 items and a last visible index of 11, 11 >= 11 gives true; with no visible items the
        // -1 fallback keeps it false.
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 &&
                (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
        }
    }
    // The keys restart the effect when the end is reached, the tab changes, or a page arrives.
    // Keying on rows.size matters when a new page still fits on screen: atEnd stays true without
    // changing, and only the size change triggers the next load.
    LaunchedEffect(atEnd, selectedTab, rows.size) {
        // Paging is skipped while a full load runs, when the open tab is empty, and when the view
        // model reports no more pages for that tab.
        if (atEnd && !uiState.isLoading && rows.isNotEmpty() && hasMore) {
            if (selectedTab == 0) viewModel.loadMoreUserProblems() else viewModel.loadMoreBookmarks()
        }
    }

    // The pull indicator shows only while a loaded profile is being reloaded. The first load, with
    // no user yet, uses the centred spinner below instead.
    PullToRefreshBox(
        isRefreshing = uiState.isLoading && uiState.user != null,
        onRefresh = { viewModel.refresh() },
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        val user = uiState.user
        // The case order matters. No user while loading gives the spinner, no user after loading
        // gives the error, and any loaded user gives the list, even during a refresh.
        when {
            user == null && uiState.isLoading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CrowdSolveColors.PrimaryBlue)
                }
            }
            user == null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CrowdSolveSpacing.xl),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A fixed text is the fallback when the view model supplied no message.
                    Text(
                        text = uiState.errorMessage ?: "Profile unavailable",
                        color = CrowdSolveColors.Error,
                        textAlign = TextAlign.Center
                    )
                    TextButton(onClick = { viewModel.refresh() }) { Text("Retry") }
                    // Sign-out is offered here too, so a user whose profile cannot load still has
                    // a way to leave.
                    TextButton(onClick = onSignOut) { Text("Sign out") }
                }
            }
            else -> {
                // The bottom content padding adds the caller's bottom inset to md, so the last row
                // can scroll clear of whatever the caller draws at the bottom.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = paddingValues.calculateBottomPadding() + CrowdSolveSpacing.md)
                ) {
                    // The email comes from the signed-in account, remembered once, and is passed
                    // down instead of being read from the user document.
                    item { ProfileHeader(user = user, email = email, onSignOut = onSignOut) }
                    item {
                        StatsRow(
                            problems = uiState.problemsPosted,
                            replies = uiState.repliesGiven,
                            solutions = uiState.solutionsMarked,
                            upvotes = uiState.upvotesReceived
                        )
                    }
                    // BadgesSection handles the empty list itself, so the badges item is always
                    // present.
                    item { BadgesSection(badges = user.badges) }
                    // When a user is already shown, an errorMessage is drawn inline above the tabs
                    // rather than replacing the profile.
                    uiState.errorMessage?.let { message ->
                        item {
                            Text(
                                text = message,
                                color = CrowdSolveColors.Error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.xs)
                            )
                        }
                    }
                    item {
                        // Tapping a tab only changes selectedTab. The rows, flags and paging
                        // effect above all switch with it.
                        TabRow(selectedTabIndex = selectedTab, containerColor = Color.White) {
                            profileTabs.forEachIndexed { index, title ->
                                Tab(
                                    selected = selectedTab == index,
                                    onClick = { selectedTab = index },
                                    selectedContentColor = CrowdSolveColors.PrimaryBlue,
                                    unselectedContentColor = Color(0xFF6B7280),
                                    text = { Text(title, fontWeight = FontWeight.SemiBold) }
                                )
                            }
                        }
                    }
                    // The empty-state item takes the list's place, so the tab still ends with a
                    // visible last item for the scroll-end check.
                    if (rows.isEmpty()) {
                        item {
                            Text(
                                text = if (selectedTab == 0) "You haven't posted any problems yet" else "No bookmarks yet",
                                color = Color(0xFF6B7280),
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(CrowdSolveSpacing.xl)
                            )
                        }
                    }
                    // Rows are keyed by problem id, so Compose keeps each row's state as pages
                    // arrive. Ids must be unique within a tab's list, because LazyColumn rejects
                    // duplicate keys.
                    items(rows, key = { it.id }) { problem ->
                        ProfileProblemRow(
                            problem = problem,
                            onClick = { onProblemClick(problem.id) },
                            onUpvote = { viewModel.upvoteProblem(problem.id) }
                        )
                    }
                    // The footer spinner follows the open tab's loading-more flag only, so paging
                    // in the other tab does not show here.
                    if (isLoadingMore) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(CrowdSolveSpacing.md),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = CrowdSolveColors.PrimaryBlue)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProfileHeader(user: User, email: String?, onSignOut: () -> Unit) {
    // displayLevel drives the avatar tint, the level chip and the next-level text, so all three
    // always agree.
    val level = user.displayLevel
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(CrowdSolveSpacing.md),
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(Color(level.color).copy(alpha = 0.25f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // take(1) on an empty name yields an empty string, so the avatar shows no letter
                // rather than failing.
                Text(
                    text = user.name.take(1).uppercase(),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF1A1A1B)
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(text = user.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1B))
                // A null or blank email is skipped entirely, so the name row does not reserve an
                // empty line.
                if (!email.isNullOrBlank()) {
                    Text(text = email, fontSize = 14.sp, color = Color(0xFF6B7280))
                }
            }
            IconButton(onClick = onSignOut) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out", tint = Color(0xFF6B7280))
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
        ) {
            LevelChip(level = level)
            Text(text = "${user.reputation} reputation", fontWeight = FontWeight.SemiBold, color = Color(0xFF1A1A1B))
            // The streak line appears only for a positive loginStreak; zero or a negative value
            // hides it.
            if (user.loginStreak > 0) {
                Text(text = "🔥 ${user.loginStreak}-day streak", fontSize = 13.sp, color = Color(0xFF6B7280))
            }
        }
        ReputationProgressBar(user = user)
        // Below EXPERT, the remaining points are nextLevelReputation minus reputation. For
        // example, 150 minus 120 gives "30 to" followed by the next level's name. The next level
        // is read as values()[ordinal + 1], so UserLevel must list levels in rising order with
        // EXPERT last.
        Text(
            text = if (level == UserLevel.EXPERT) {
                "Top level reached"
            } else {
                "${user.nextLevelReputation - user.reputation} to ${UserLevel.values()[level.ordinal + 1].displayName}"
            },
            fontSize = 12.sp,
            color = Color(0xFF6B7280)
        )
    }
}

@Composable
private fun StatsRow(problems: Int, replies: Int, solutions: Int, upvotes: Int) {
    // Horizontal padding comes before the background, which insets the grey card from the screen
    // edges. The vertical padding comes after it, so that space sits inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CrowdSolveSpacing.md)
            .background(CrowdSolveColors.SurfaceVariantLight, RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // The four counts come from uiState rather than from the user document; each is shown with
        // its fixed label below it.
        Stat(problems, "Problems")
        Stat(replies, "Replies")
        Stat(solutions, "Solutions")
        Stat(upvotes, "Upvotes")
    }
}

@Composable
private fun Stat(value: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = value.toString(), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1B))
        Text(text = label, fontSize = 12.sp, color = Color(0xFF6B7280))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BadgesSection(badges: List<Badge>) {
    Column(
        modifier = Modifier.padding(CrowdSolveSpacing.md),
        verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
    ) {
        Text(text = "Badges", fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = Color(0xFF1A1A1B))
        // An empty list shows a placeholder line instead of an empty FlowRow, so the section never
        // collapses to just its title.
        if (badges.isEmpty()) {
            Text(text = "No badges yet", fontSize = 13.sp, color = Color(0xFF6B7280))
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
            ) {
                // Each badge becomes a gold-tinted pill holding the emoji chosen by badgeEmoji
                // from its icon key, followed by its display name.
                badges.forEach { badge ->
                    Row(
                        modifier = Modifier
                            .background(CrowdSolveColors.Gold.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = badgeEmoji(badge), fontSize = 14.sp)
                        Text(text = badge.displayName, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFF92400E))
                    }
                }
            }
        }
    }
}

/**
 * One emoji per badge icon key (keys are shared by some badges, and so are their emojis).
 */
private fun badgeEmoji(badge: Badge): String = when (badge.icon) {
    "first" -> "🌱"
    "helpful" -> "🤝"
    "solver" -> "🧩"
    "builder" -> "🏗️"
    "contributor" -> "🏆"
    "expert" -> "🎓"
    "mentor" -> "🧭"
    "quality" -> "⭐"
    "popular" -> "🔥"
    "fast" -> "⚡"
    "consistent" -> "📅"
    "early" -> "🚀"
    "anonymous" -> "🕶️"
    "category" -> "🎯"
    else -> "🏅"
}

/**
 * Category colours and icons of the profile rows; unknown categories get the generic style.
 */
private fun getCategoryConfig(category: String): CategoryConfig = when (category.lowercase()) {
    "technology" -> CategoryConfig(Color(0xFFF59E0B), Color.White, Icons.Default.Devices)
    "career" -> CategoryConfig(Color(0xFF8B5CF6), Color.White, Icons.Default.Work)
    "health" -> CategoryConfig(Color(0xFFEF4444), Color.White, Icons.Default.Favorite)
    "business" -> CategoryConfig(Color(0xFF14B8A6), Color.White, Icons.Default.Business)
    "safety" -> CategoryConfig(Color(0xFF3B82F6), Color.White, Icons.Default.Shield)
    "finance" -> CategoryConfig(Color(0xFF10B981), Color.White, Icons.Default.AccountBalance)
    "education" -> CategoryConfig(Color(0xFFD97706), Color.White, Icons.Default.School)
    "relationships" -> CategoryConfig(Color(0xFFEC4899), Color.White, Icons.Default.People)
    else -> CategoryConfig(Color(0xFF6366F1), Color.White, Icons.Default.Category)
}

@Composable
private fun ProfileProblemRow(problem: Problem, onClick: () -> Unit, onUpvote: () -> Unit) {
    // getCategoryConfig lowercases before matching, so Career and career get the same style. The
    // chip text still shows problem.category exactly as stored.
    val config = getCategoryConfig(problem.category)
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = CrowdSolveSpacing.md, vertical = 12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        modifier = Modifier
                            .background(config.backgroundColor, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(config.icon, contentDescription = null, tint = config.textColor, modifier = Modifier.size(12.dp))
                        Text(text = problem.category, color = config.textColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The Solved tag sits beside the category chip, and only for solved problems.
                    if (problem.solved) {
                        Text(text = "Solved", color = Color(0xFF00A63E), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text(
                    text = problem.title,
                    fontSize = 16.sp,
                    color = Color(0xFF1A1A1B),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Default.ChatBubbleOutline, contentDescription = null, tint = Color(0xFF878A8C), modifier = Modifier.size(14.dp))
                    // The singular form is used only for exactly one reply: 0 replies, 1 reply, 2
                    // replies.
                    Text(
                        text = "${problem.replyCount} ${if (problem.replyCount == 1) "reply" else "replies"}",
                        fontSize = 12.sp,
                        color = Color(0xFF878A8C)
                    )
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Upvoting is disabled on solved problems. The tint reflects isUpvoted and the
                // count is read from the problem, so both change only when the view model updates
                // the row's Problem.
                IconButton(onClick = onUpvote, enabled = !problem.solved, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Default.ArrowUpward,
                        contentDescription = "Upvote",
                        tint = if (problem.isUpvoted) Color(0xFFFF4500) else Color(0xFF818384),
                        modifier = Modifier.size(20.dp)
                    )
                }
                Text(text = problem.upvoteCount.toString(), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF818384))
            }
        }
        // Each row ends with its own divider, so the last row also has one above the footer or the
        // bottom padding.
        HorizontalDivider(color = Color(0xFFF3F4F6))
    }
}
