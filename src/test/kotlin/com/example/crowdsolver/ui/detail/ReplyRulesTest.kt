/*
 * Tests two reply rules of ProblemDetailViewModel. The first calls organizeRepliesIntoTree
 * directly on a flat list, with no store access. The second seeds an author, a problem and another
 * user's reply, and waits on the main looper until the view model has loaded them. It then calls
 * MarkAsSolutionHandler twice: once with a copy of the loaded state marked solved, which must
 * change nothing, and once with the open state, which must mark the reply.
 */
package com.example.crowdsolver.ui.detail

import androidx.compose.runtime.mutableStateOf
import android.os.Looper
import com.example.crowdsolver.data.model.Reply
import com.google.firebase.FirebaseStubs
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyRulesTest {

    @Before
    fun setUp() {
        FirebaseStubs.reset()
    }

    /**
     * Only upvotes and parent vary between replies, and content repeats the id. A null parent
     * makes a top-level reply.
     */
    private fun reply(id: String, upvotes: Int, parent: String? = null) =
        Reply(id = id, problemId = "p", content = id, upvotes = upvotes, authorId = "u", createdAt = Date(), parentReplyId = parent)

    /** Runs the main looper until the condition holds (the view model's flows deliver on it). */
    private fun idleUntil(condition: () -> Boolean) {
        // The deadline is 10 s. check throws IllegalStateException once it passes. The condition
        // is tested before each idle, so a condition that already holds returns at once. The 10 ms
        // sleep gives other threads time to post results back to the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun repliesNestUnderTheirParentsAndThreadsOrderByTotalUpvotes() {
        val viewModel = ProblemDetailViewModel(problemId = "p")

        // The orphan's parent id "deleted" is not in the list, and it is absent from the asserted
        // top level despite its 9 upvotes, so a reply whose parent is missing is dropped rather
        // than promoted.
        val tree = viewModel.organizeRepliesIntoTree(
            listOf(
                reply("a", 1), reply("b", 4),
                reply("a2", 0, parent = "a"), reply("a1", 5, parent = "a"), reply("a1x", 0, parent = "a1"),
                reply("orphan", 9, parent = "deleted")
            )
        )

        // a's thread holds 1 + 5 upvotes, more than b's 4, although b itself has more than a
        assertEquals(listOf("a", "b"), tree.map { it.reply.id })
        // Siblings are ordered by upvotes too: a1 with 5 comes before a2 with 0.
        assertEquals(listOf("a1", "a2"), tree[0].nestedReplies.map { it.reply.id })
        // A grandchild stays under its own parent, a1, instead of being flattened into a's list.
        assertEquals(listOf("a1x"), tree[0].nestedReplies[0].nestedReplies.map { it.reply.id })
        // A reply without children gets an empty list, not null.
        assertEquals(emptyList<ReplyTree>(), tree[1].nestedReplies)
    }

    @Test
    fun aSolvedProblemTakesNoFurtherSolution() {
        val ann = signUp("Ann")
        val problemId = seedProblem(ann)
        val bea = signUp("Bea")
        val replyId = seedReply(problemId, bea, "Ask for a trial month")
        // Switches back to Ann, the problem's author, before the view model is built.
        signIn("Ann")
        val viewModel = ProblemDetailViewModel(problemId = problemId)
        idleUntil { viewModel.uiState.value.replies.isNotEmpty() && viewModel.uiState.value.problem != null }
        val open = viewModel.uiState.value
        // Only this in-memory copy is solved. The stored problem stays open, so any refusal comes
        // from the state the handler is given.
        val solved = open.copy(problem = open.problem!!.copy(solved = true))

        MarkAsSolutionHandler(viewModel, mutableStateOf(solved)).invoke(replyId)
        // There is no condition to wait for when nothing should change, so this runs a fixed 20
        // rounds of idle and 10 ms sleep.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Comparing with true lets a missing field count as not marked.
        assertFalse(storedDoc("replies", replyId).getBoolean("isSolution") == true)
        // Bea's reputation stays 0, so no reward is paid for the refused mark.
        assertEquals(0L, storedDoc("users", bea).getLong("reputation"))

        // The same handler on the open problem does mark it, so the wait above was long enough
        MarkAsSolutionHandler(viewModel, mutableStateOf(open)).invoke(replyId)
        idleUntil { storedDoc("replies", replyId).getBoolean("isSolution") == true }
    }
}
