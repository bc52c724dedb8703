package com.example.crowdsolver.ui.solve

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    private fun reply(problemId: String, authorId: String, minutesAgo: Long, reactions: Map<String, List<String>> = emptyMap()) {
        runBlocking {
            FirestoreRepository().createReply(
                Reply(id = "", problemId = problemId, content = "A reply", authorId = authorId,
                    createdAt = Date(System.currentTimeMillis() - minutesAgo * 60_000), reactions = reactions)
            ).getOrThrow()
        }
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun loadedConversations(): OngoingConversationsViewModel {
        val viewModel = OngoingConversationsViewModel(FirestoreProblemRepository(FirestoreRepository()))
        awaitMain { !viewModel.uiState.value.isLoading }
        return viewModel
    }

    @Test
    fun theSolveTabShowsExactlyTheProblemsWithRepliesNewestActivityFirstAndOpensOne() {
        val uid = signUpTestUser()
        val alpha = storeTestProblem(uid, title = "Alpha has replies", description = "Alpha details")
        val beta = storeTestProblem(uid, title = "Beta has replies", description = "Beta details")
        storeTestProblem(uid, title = "Gamma has none", description = "Gamma details")
        reply(alpha, uid, minutesAgo = 30)
        reply(beta, uid, minutesAgo = 5)

        launchApp().use {
            rule.waitForText("Activity")
            rule.tab("Solve").performClick()
            // Each row shows its conversation's tone; the feed behind it goes.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Calm").fetchSemanticsNodes().size == 2 }
            rule.waitForNoText("Gamma has none")
            rule.onNodeWithText("Alpha has replies").assertIsDisplayed()
            rule.onNodeWithText("Beta has replies").assertIsDisplayed()
            assertTrue(top("Beta has replies") < top("Alpha has replies"))

            rule.onNodeWithText("Alpha has replies").performClick()
            // The detail route has no bottom bar.
            rule.waitForNoText("Activity")
            rule.onNodeWithText("Alpha details").assertIsDisplayed()
            rule.onNodeWithText("Beta has replies").assertDoesNotExist()
        }
    }

    @Test
    fun eachConversationsToneComesFromTheReactionsOnItsReplies() {
        val uid = signUpTestUser()
        val heated = storeTestProblem(uid, title = "Heated")
        val supportive = storeTestProblem(uid, title = "Supportive")
        val calm = storeTestProblem(uid, title = "Calm")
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
        ids.drop(1).forEachIndexed { i, id -> reply(id, uid, 30L - i) }

        val viewModel = loadedConversations()
        assertEquals(busy, viewModel.uiState.value.conversations.last().problem.id)
        viewModel.loadMoreConversations()
        awaitMain { !viewModel.uiState.value.isLoadingMore }

        val shown = viewModel.uiState.value.conversations.map { it.problem.id }
        assertEquals(ids.toSet(), shown.toSet())
        assertEquals(shown.size, shown.distinct().size)
    }
}
