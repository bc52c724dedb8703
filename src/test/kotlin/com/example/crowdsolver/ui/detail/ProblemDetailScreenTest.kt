/*
 * Tests ProblemDetailScreen and SwipeableReplyCard. Accounts and data come from the detail
 * helpers, and results are checked in both the store and the UI. The post helper types into the
 * field found by its placeholder and clicks the send icon. The signed-in user is whoever signed up
 * or in last, which decides whether the viewer is the author or a replier. The tests cover posting
 * a reply and a nested reply, a refused reply, the latest swipe callback, marking a solution, and
 * anonymous replies.
 */
package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.waitForText
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.example.crowdsolver.ui.components.SwipeableReplyCard
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.google.firebase.FirebaseStubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ProblemDetailScreenTest {
    @get:Rule val rule = createComposeRule()

    @Before
    fun setUp() {
        FirebaseStubs.reset()
    }

    /**
     * A new view model per call, bound to the problem id, so each test starts from that problem's
     * current store state.
     */
    private fun show(problemId: String): ProblemDetailViewModel {
        val viewModel = ProblemDetailViewModel(problemId = problemId)
        rule.setContent { ProblemDetailScreen(problemId, viewModel, targetReplyId = null, onBackClick = {}) }
        return viewModel
    }

    /**
     * The placeholder picks which input receives the text: "Write your suggestion..." for a
     * top-level reply, "Write your reply..." once a reply is targeted.
     */
    private fun post(placeholder: String, text: String) {
        rule.onNodeWithText(placeholder).performTextInput(text)
        rule.onNodeWithContentDescription("Send suggestion").performClick()
    }

    @Test
    fun replyAndNestedReplyShowInTheTreeAndReachTheStore() {
        val ann = signUp("Ann")
        val problemId = seedProblem(ann)
        // Bea signs up after Ann's problem is seeded, so Bea is the signed-in replier.
        val bea = signUp("Bea")
        show(problemId)
        rule.waitForText("Should I switch teams?")
        rule.waitForText("No replies yet")

        post("Write your suggestion...", "Talk to both leads first")
        // The test waits for the store first, then for the text on screen, so both the write and
        // the display are checked.
        rule.waitUntil(10_000) { storedReplies(problemId).size == 1 }
        rule.waitForText("Talk to both leads first")
        val top = storedReplies(problemId).single()
        assertEquals(bea, top.getString("authorId"))
        assertNull(top.getString("parentReplyId"))

        // Only one reply exists, so the first Reply action belongs to Bea's reply and sets it as
        // the target.
        rule.onAllNodesWithText("Reply")[0].performClick()
        rule.waitForText("Replying to Bea")
        post("Write your reply...", "And ask about on-call")
        rule.waitUntil(10_000) { storedReplies(problemId).size == 2 }
        rule.waitForText("And ask about on-call")

        // Whatever is not the top reply must be the nested one, and its parentReplyId must point
        // to the top reply.
        val nested = storedReplies(problemId).single { it.id != top.id }
        assertEquals(top.id, nested.getString("parentReplyId"))
        assertEquals(bea, nested.getString("authorId"))
        // Shown under its parent, indented
        val topBounds = rule.onNodeWithText("Talk to both leads first").getBoundsInRoot()
        val nestedBounds = rule.onNodeWithText("And ask about on-call").getBoundsInRoot()
        assertTrue(nestedBounds.top > topBounds.top)
        // The nested reply must sit lower and further right than its parent.
        assertTrue(nestedBounds.left > topBounds.left)
    }

    @Test
    fun aRefusedReplyKeepsItsText() {
        val ann = signUp("Ann")
        // Ann is both the author and the signed-in user, which makes the post a reply to her own
        // problem.
        show(seedProblem(ann))
        rule.waitForText("No replies yet")
        post("Write your suggestion...", "My own idea")
        rule.waitForText("You cannot reply to your own problem", substring = true)
        // After the refusal the typed text is still in the input, so nothing was lost.
        rule.onNodeWithText("My own idea").assertExists()
    }

    @Test
    fun aSwipeRepliesThroughTheLatestCallback() {
        // target is Compose state, so changing it recomposes the content and passes a new onReply
        // that captures the new value.
        var target by mutableStateOf("first")
        val replied = mutableListOf<String>()
        rule.setContent {
            val current = target
            SwipeableReplyCard(onReply = { replied += current }) { Text("Card", Modifier.fillMaxWidth()) }
        }
        rule.onNodeWithText("Card").performTouchInput { swipeRight() }
        // The second swipe happens after recomposition. Recording "second" proves the card called
        // the newest onReply and not the one from its first composition.
        target = "second"
        rule.waitForIdle()
        rule.onNodeWithText("Card").performTouchInput { swipeRight() }
        rule.waitForIdle()
        assertEquals(listOf("first", "second"), replied)
    }

    @Test
    fun authorMarksReplyAsSolution() {
        val ann = signUp("Ann")
        val problemId = seedProblem(ann)
        val bea = signUp("Bea")
        val replyId = seedReply(problemId, bea, "Ask for a trial month")
        // Bea's reputation is set to 60 before the solution is marked, so the 50-point award
        // crosses into SILVER.
        runBlocking { FirestoreRepository().updateUserReputation(bea, 60).getOrThrow() }
        // Ann signs back in so the author views the screen and the Mark as solution action is
        // offered.
        signIn("Ann")
        show(problemId)

        rule.waitForText("Mark as solution")
        rule.onNodeWithText("Mark as solution").performClick()

        rule.waitUntil(10_000) { storedDoc("problems", problemId).getBoolean("solved") == true }
        rule.waitForText("Solved")
        rule.waitForText("Solution")
        assertEquals(replyId, storedDoc("problems", problemId).getString("solvedReplyId"))
        // Both sides of the link are stored: the problem's solvedReplyId and the reply's
        // isSolution flag.
        assertEquals(true, storedDoc("replies", replyId).getBoolean("isSolution"))
        // 60 + 50 for the marked solution: Silver, celebrated on the screen
        assertEquals(110L, storedDoc("users", bea).getLong("reputation"))
        rule.waitForText("Level Up!")
        rule.waitUntil(10_000) {
            // The notification is written in the background, so the test polls until a
            // REPLY_MARKED_SOLVED entry referring to this problem reaches Bea.
            storedNotifications(bea).any { it.getString("type") == "REPLY_MARKED_SOLVED" && it.getString("referenceId") == problemId }
        }
    }

    @Test
    fun replyOnAnAnonymousProblemIsAnonymous() {
        val ann = signUp("Ann")
        val problemId = seedProblem(ann, isAnonymous = true)
        signUp("Bea")
        show(problemId)
        rule.waitForText("No replies yet")
        // On an anonymous problem the toggle is disabled, yet the posted reply is still stored
        // with isAnonymous true.
        rule.onNodeWithText("Post anonymously").assertIsNotEnabled()

        post("Write your suggestion...", "Keep it low-key")
        rule.waitUntil(10_000) { storedReplies(problemId).size == 1 }
        assertEquals(true, storedReplies(problemId).single().getBoolean("isAnonymous"))
        rule.waitForText("Keep it low-key")
        // The problem's author and the reply's author both show as Anonymous
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Anonymous").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun replierCanChooseToPostAnonymously() {
        val ann = signUp("Ann")
        val problemId = seedProblem(ann)
        signUp("Bea")
        show(problemId)
        rule.waitForText("No replies yet")

        // On a normal problem the replier turns the toggle on, and the stored reply is anonymous
        // and shown as Anonymous.
        rule.onNodeWithText("Post anonymously").performClick()
        post("Write your suggestion...", "Been there, it worked out")
        rule.waitUntil(10_000) { storedReplies(problemId).size == 1 }
        assertEquals(true, storedReplies(problemId).single().getBoolean("isAnonymous"))
        rule.waitForText("Been there, it worked out")
        rule.waitForText("Anonymous")
    }
}
