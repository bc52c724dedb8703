/*
 * Tests the Solve tab, driven through SolveViewModel, and the ongoing-conversations list of
 * OngoingConversationsViewModel, both reading through FirestoreProblemRepository. Problems and
 * replies get createdAt values set minutes into the past so their order is known. The reply helper
 * attaches reactions when given, and top reads a node's vertical position so on-screen order can
 * be compared. The tests check ordering, the hiding of solved problems, paging to a second page
 * without repeats, and how each conversation's tone follows its replies' reactions.
 */
package com.example.crowdsolver.ui.solve

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.ConversationTone
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SolveTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = resetStandIns()

    /**
     * reactions maps a reaction name to the ids of users who gave it; minutesAgo back-dates the
     * reply so each problem's latest activity has a known order.
     */
    private fun reply(problemId: String, authorId: String, minutesAgo: Long, reactions: Map<String, List<String>> = emptyMap()) {
        runBlocking {
            FirestoreRepository().createReply(
                Reply(id = "", problemId = problemId, content = "A reply", authorId = authorId,
                    createdAt = Date(System.currentTimeMillis() - minutesAgo * 60_000), reactions = reactions)
            ).getOrThrow()
        }
    }

    /**
     * fetchSemanticsNode fails unless exactly one node has the text; a smaller top means higher on
     * screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun loadedConversations(): OngoingConversationsViewModel {
        val viewModel = OngoingConversationsViewModel(FirestoreProblemRepository(FirestoreRepository()))
        awaitMain { !viewModel.uiState.value.isLoading }
        return viewModel
    }

    private fun minutesAgo(minutes: Long) = Date(System.currentTimeMillis() - minutes * 60_000)

    @Test
    fun theSolveTabShowsTheUnsolvedProblemsNewestFirstWithTheirTonesAndOpensOne() {
        val uid = signUpTestUser()
        // Created 40, 30, 20 and 10 minutes ago; Discussed gets a plain reply, and Already solved
        // gets one that is then marked as its solution.
        storeTestProblem(uid, title = "Older with no replies", description = "Older details", createdAt = minutesAgo(40))
        val discussed = storeTestProblem(uid, title = "Discussed", createdAt = minutesAgo(30))
        val solved = storeTestProblem(uid, title = "Already solved", createdAt = minutesAgo(20))
        storeTestProblem(uid, title = "Newest with no replies", createdAt = minutesAgo(10))
        reply(discussed, uid, minutesAgo = 5)
        reply(solved, uid, minutesAgo = 5)
        runBlocking {
            val solution = FirestoreRepository().getRepliesByUser(uid).first { it.problemId == solved }
            FirestoreRepository().markReplyAsSolution(solved, solution.id).getOrThrow()
        }

        launchApp().use {
            rule.waitForText("Activity")
            rule.tab("Solve").performClick()
            rule.waitForText("Newest with no replies")
            rule.waitForText("Calm")
            assertEquals(1, rule.onAllNodesWithText("Calm").fetchSemanticsNodes().size)
            rule.onNodeWithText("Already solved").assertDoesNotExist()
            // Newest first by createdAt: 10, then 30, then 40 minutes old, with the solved problem
            // absent.
            assertTrue(top("Newest with no replies") < top("Discussed"))
            assertTrue(top("Calm") < top("Discussed"))
            assertTrue(top("Discussed") < top("Older with no replies"))

            rule.onNodeWithText("Older with no replies").performClick()
            // The detail route has no bottom bar.
            rule.waitForNoText("Activity")
            rule.onNodeWithText("Older details").assertIsDisplayed()
        }
    }

    @Test
    fun scrollingToTheEndOfTheSolveListLoadsTheOlderUnsolvedProblems() {
        val uid = signUpTestUser()
        (1..25).forEach { storeTestProblem(uid, title = "Problem $it", createdAt = minutesAgo(100L - it)) }

        launchApp().use {
            rule.waitForText("Activity")
            rule.tab("Solve").performClick()
            rule.waitForText("Problem 25")
            rule.onNodeWithText("Problem 1").assertDoesNotExist()
            // Scrolling to index 19, the twentieth item, reaches the end of the first page;
            // scrolling on to the caught-up footer then shows Problem 1 from the next page.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("You're all caught up"))
            rule.onNodeWithText("Problem 1").assertIsDisplayed()
        }
    }

    @Test
    fun afterLoadingMoreTheListStillTakesUpvotesAndSolutionsFromTheStore() {
        val uid = signUpTestUser()
        val ids = (1..25).map { storeTestProblem(uid, title = "Problem $it", createdAt = minutesAgo(100L - it)) }
        val viewModel = SolveViewModel(FirestoreProblemRepository(FirestoreRepository()))
        // Waits for the first page of 20 and then the second page of 5 before changing the store.
        awaitMain { viewModel.uiState.value.problems.size == 20 }
        viewModel.loadMoreProblems()
        awaitMain { viewModel.uiState.value.problems.size == 25 }

        // ids[23] and ids[24] are Problem 24 and Problem 25, the two newest, which sit on the
        // first page; the changes must still reach them after the second page was loaded.
        reply(ids[23], uid, minutesAgo = 1)
        runBlocking {
            FirestoreRepository().upvoteProblem(ids[24], "fan").getOrThrow()
            // single() holds because this reply is the only one uid has written.
            FirestoreRepository().markReplyAsSolution(ids[23], FirestoreRepository().getRepliesByUser(uid).single().id).getOrThrow()
        }
        // Once its reply is marked as the solution, Problem 24 leaves the list, as solved problems
        // do on the Solve tab, leaving 25 − 1 = 24 rows.
        awaitMain { viewModel.uiState.value.problems.none { it.id == ids[23] } }
        assertEquals(1, viewModel.uiState.value.problems.single { it.id == ids[24] }.upvoteCount)
        assertEquals(24, viewModel.uiState.value.problems.size)
    }

    @Test
    fun eachConversationsToneComesFromTheReactionsOnItsReplies() {
        val uid = signUpTestUser()
        val heated = storeTestProblem(uid, title = "Heated")
        val supportive = storeTestProblem(uid, title = "Supportive")
        val calm = storeTestProblem(uid, title = "Calm")
        // Heated has two disagree reactions against one agree, Supportive has two support
        // reactions against one helpful, and Calm has no reactions at all.
        reply(heated, uid, 3, mapOf("disagree" to listOf("u1", "u2"), "agree" to listOf("u3")))
        reply(supportive, uid, 2, mapOf("support" to listOf("u1", "u2"), "helpful" to listOf("u3")))
        reply(calm, uid, 1)

        val tones = loadedConversations().uiState.value.conversations.associate { it.problem.id to it.tone }

        assertEquals(
            mapOf(heated to ConversationTone.HEATED, supportive to ConversationTone.SUPPORTIVE, calm to ConversationTone.CALM),
            tones
        )
    }

    @Test
    fun loadingMoreConversationsNeverRepeatsAProblem() {
        // The oldest activity has the most replies, so the next page (fewer replies than the last
        // shown) holds problems the list already shows.
        val uid = signUpTestUser()
        val busy = storeTestProblem(uid, title = "Busy")
        val ids = listOf(busy) + (1..3).map { storeTestProblem(uid, title = "Quiet $it") }
        reply(busy, uid, 50)
        reply(busy, uid, 40)
        // Quiet 1 to 3 get replies 30, 29 and 28 minutes ago, so Busy, last active 40 minutes ago,
        // sorts last on the first page while holding two replies.
        ids.drop(1).forEachIndexed { i, id -> reply(id, uid, 30L - i) }

        val viewModel = loadedConversations()
        assertEquals(busy, viewModel.uiState.value.conversations.last().problem.id)
        viewModel.loadMoreConversations()
        awaitMain { !viewModel.uiState.value.isLoadingMore }

        val shown = viewModel.uiState.value.conversations.map { it.problem.id }
        // Together these show that the loaded pages cover all four problems and that none appears
        // twice.
        assertEquals(ids.toSet(), shown.toSet())
        assertEquals(shown.size, shown.distinct().size)
    }
}
