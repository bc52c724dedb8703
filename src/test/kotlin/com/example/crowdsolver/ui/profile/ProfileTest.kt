/*
 * Drives the profile screen and ProfileViewModel against data that each test seeds through
 * FirestoreRepository and the shared helpers after resetStandIns has run. A test either clicks
 * through the launched app with the Compose rule or reads uiState from a view model that
 * loadedProfile has waited on. Together the tests check what the profile shows and that
 * reputation, level, badges and counts are recomputed from stored data and saved back. They also
 * check that both lists page past 20 with no repeats.
 */
package com.example.crowdsolver.ui.profile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.resetStandIns
import com.example.crowdsolver.signUpTestUser
import com.example.crowdsolver.storeTestProblem
import com.example.crowdsolver.ui.post.awaitMain
import com.example.crowdsolver.ui.post.launchApp
import com.example.crowdsolver.ui.post.tab
import com.example.crowdsolver.ui.post.waitForNoText
import com.example.crowdsolver.waitForText
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric lays the screen out at a fixed 411 by 891 dp xhdpi size, so which rows are on screen
 * doesn't depend on the machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ProfileTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before each test so no user, problem or bookmark stored by an earlier test is seen.
     */
    @Before fun setUp() = resetStandIns()

    /**
     * Blocks through awaitMain until the first load clears isLoading, so callers read a settled
     * uiState instead of the empty starting one.
     */
    private fun loadedProfile(): ProfileViewModel {
        val viewModel = ProfileViewModel()
        awaitMain { !viewModel.uiState.value.isLoading }
        return viewModel
    }

    @Test
    fun profileShowsTheUserTheirLevelTheirProblemsAndTheirBookmark() {
        val ann = signUpTestUser("Ann Lee", "ann@example.com")
        storeTestProblem(ann, title = "First of mine")
        storeTestProblem(ann, title = "Second of mine")
        val other = storeTestProblem("someone_else", title = "Someone else's question")
        // getOrThrow turns a failed Result into an exception, so a seeding failure fails the test
        // here rather than as a confusing UI assertion later.
        runBlocking { FirestoreRepository().bookmarkProblem(other, ann) }.getOrThrow()

        launchApp().use {
            rule.waitForText("Activity")
            rule.tab("Profile").performClick()
            rule.waitForText("ann@example.com")
            // The feed behind it goes (it shows all three problems).
            rule.waitForNoText("Someone else's question")
            rule.onNodeWithText("Ann Lee").assertIsDisplayed()
            // Bronze is the level shown for Ann's 10 points; the next test reaches Silver at 110.
            rule.onNodeWithText("Bronze").assertIsDisplayed()
            // Two problems at 5 points each: the profile recalculates the stored reputation.
            rule.waitForText("10 reputation")
            rule.onNodeWithText("First of mine").assertIsDisplayed()
            rule.onNodeWithText("Second of mine").assertIsDisplayed()

            // The Bookmarks tab lists only the bookmarked problem, not Ann's own.
            rule.tab("Bookmarks").performClick()
            rule.waitForText("Someone else's question")
            rule.waitForNoText("First of mine")
        }
    }

    @Test
    fun reputationIsRecalculatedFromProblemsRepliesSolutionsAndUpvotes() {
        val ann = signUpTestUser()
        storeTestProblem(ann, title = "Mine 1")
        storeTestProblem(ann, title = "Mine 2")
        val theirs = storeTestProblem("someone_else", title = "Theirs")
        runBlocking {
            // Each Triple is (upvotes, isSolution, label number): one reply with 10 upvotes, one
            // marked as solution and one plain, all on someone else's problem.
            listOf(Triple(10, false, 1), Triple(0, true, 2), Triple(0, false, 3)).forEach { (upvotes, solution, n) ->
                FirestoreRepository().createReply(
                    Reply(id = "", problemId = theirs, content = "Reply $n", authorId = ann, createdAt = Date(),
                        upvotes = upvotes, isSolution = solution)
                ).getOrThrow()
            }
        }

        val state = loadedProfile().uiState.value

        // 2 problems × 5 + 3 replies × 10 + 1 solution × 50 + 10 upvotes × 2 = 110
        assertEquals(110, state.user?.reputation)
        assertEquals(UserLevel.SILVER, state.user?.displayLevel)
        assertEquals(listOf(2, 3, 1, 10), listOf(state.problemsPosted, state.repliesGiven, state.solutionsMarked, state.upvotesReceived))
        val stored = runBlocking { FirestoreRepository().getUser(ann) }!!
        assertEquals(110, stored.reputation)
        assertTrue(stored.badges.toString(), stored.badges.containsAll(listOf(Badge.FIRST_STEPS, Badge.QUALITY_HELPER)))
        // Compared as sets, since only which badges are held matters, not their order.
        assertEquals(stored.badges.toSet(), state.user?.badges?.toSet())
    }

    @Test
    fun myProblemsAndBookmarksPagePast20WithoutRepeatsOrGaps() {
        val ann = signUpTestUser()
        val repository = FirestoreRepository()
        // One fixed now keeps the createdAt values exactly a minute apart, so Mine 0 is newest and
        // the newest-first list should equal mine in creation order.
        val now = System.currentTimeMillis()
        val mine = runBlocking {
            (0 until 25).map { i ->
                repository.createProblem(Problem(title = "Mine $i", description = "d", category = "Career",
                    createdAt = Date(now - i * 60_000L), authorId = ann)).getOrThrow()
            }
        }
        // Bookmarked oldest first, so each page, newest first, ends on the start of its slice.
        val bookmarked = runBlocking {
            (0 until 25).map { i ->
                repository.createProblem(Problem(title = "Theirs $i", description = "d", category = "Health",
                    createdAt = Date(now - (25 - i) * 60_000L), authorId = "someone_else")).getOrThrow()
                    .also { repository.bookmarkProblem(it, ann).getOrThrow() }
            }
        }

        val viewModel = loadedProfile()
        with(viewModel.uiState.value) {
            assertEquals(20, userProblems.size)
            assertEquals(20, bookmarkedProblems.size)
            assertTrue(hasMoreUserProblems && hasMoreBookmarks)
            // problemsPosted is 25 although only 20 rows are loaded, so the count doesn't come
            // from the loaded page.
            assertEquals(25, problemsPosted)
        }

        viewModel.loadMoreUserProblems()
        awaitMain { !viewModel.uiState.value.isLoadingMoreUserProblems }
        viewModel.loadMoreBookmarks()
        awaitMain { !viewModel.uiState.value.isLoadingMoreBookmarks }

        with(viewModel.uiState.value) {
            // Exact list equality: the second page (Mine 20 to Mine 24) follows Mine 0 to Mine 19
            // with nothing skipped or repeated.
            assertEquals(mine, userProblems.map { it.id })
            assertFalse(hasMoreUserProblems)
            // For bookmarks only the set of ids and the lack of duplicates are checked, not the
            // order.
            assertEquals(25, bookmarkedProblems.map { it.id }.distinct().size)
            assertEquals(bookmarked.toSet(), bookmarkedProblems.map { it.id }.toSet())
            assertFalse(hasMoreBookmarks)
        }
    }
}
