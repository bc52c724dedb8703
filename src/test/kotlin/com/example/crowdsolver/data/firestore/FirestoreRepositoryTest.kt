/*
 * Exercises FirestoreRepository over the shared FirebaseStubs store, with a fresh reset and
 * repository before each test. The tests cover several paths. Problems are written and read back
 * from the problems stream. Paging sorted by reply count goes through a page cursor. Upvotes act
 * as a per-user toggle. Replies bump the parent's reply count. Notifications count as unread until
 * marked read.
 */
package com.example.crowdsolver.data.firestore

import com.example.crowdsolver.data.model.Notification
import com.example.crowdsolver.data.model.NotificationType
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.google.firebase.FirebaseStubs
import com.google.firebase.firestore.Query
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreRepositoryTest {

    private lateinit var repository: FirestoreRepository

    @Before
    fun setUp() {
        FirebaseStubs.reset()
        repository = FirestoreRepository()
    }

    /**
     * Only the title, timestamp and reply count vary between problems. The category and author are
     * fixed, so the paging and count checks depend only on these.
     */
    private fun problem(title: String, createdAt: Long = System.currentTimeMillis(), replyCount: Int = 0) =
        Problem(title = title, description = "About $title", category = "Career", createdAt = Date(createdAt),
            authorId = "author", replyCount = replyCount)

    @Test
    fun createdProblemComesBackThroughTheStream() = runBlocking {
        val id = repository.createProblem(problem("Salary talk")).getOrThrow()

        val streamed = repository.getProblemsStream().first().single()
        assertEquals(id, streamed.id)
        assertEquals("Salary talk", streamed.title)
        assertEquals("author", streamed.authorId)
    }

    @Test
    fun countSortedPagingLoadsEveryProblemOnceAcrossTies() = runBlocking {
        // 25 problems with only three distinct reply counts: the page border falls inside a tie.
        val base = System.currentTimeMillis()
        // Problem P{n} is n seconds older and has n % 3 replies. Sorted descending that gives 8
        // problems with 2 replies, 8 with 1 and 9 with 0. A 20-item first page therefore stops 4
        // problems into the tie at 0.
        repeat(25) { repository.createProblem(problem("P$it", base - it * 1000L, replyCount = it % 3)) }

        val (first, hasMore) = repository.loadMoreProblems(sortBy = "replyCount").getOrThrow()
        // The last problem of the first page is the cursor. The second page must pick up the
        // remaining 5 without repeating or skipping any tied item.
        val (second, hasMoreAfter) = repository.loadMoreProblems(first.last(), "replyCount", Query.Direction.DESCENDING).getOrThrow()

        assertEquals(20, first.size)
        assertTrue(hasMore)
        assertFalse(hasMoreAfter)
        val all = first + second
        assertEquals((0 until 25).map { "P$it" }.toSet(), all.map { it.title }.toSet())
        // Distinct ids, not only titles, prove that no problem appears on both pages.
        assertEquals(25, all.map { it.id }.distinct().size)
        // The combined list must already be in descending reply-count order, so each page is
        // sorted and the second follows the first.
        assertEquals(all.sortedByDescending { it.replyCount }.map { it.replyCount }, all.map { it.replyCount })
    }

    @Test
    fun upvoteProblemTogglesTheUsersVote() = runBlocking {
        val id = repository.createProblem(problem("Vote me")).getOrThrow()

        repository.upvoteProblem(id, "u1").getOrThrow()
        repository.upvoteProblem(id, "u2").getOrThrow()
        assertEquals(2, repository.getProblemsStream().first().single().upvoteCount)

        // A second upvote by u1 removes u1's vote: 2 becomes 1, while u2's vote stays.
        repository.upvoteProblem(id, "u1").getOrThrow()
        assertEquals(1, repository.getProblemsStream().first().single().upvoteCount)
        // A blank user id is refused instead of being counted as a voter.
        assertTrue(repository.upvoteProblem(id, " ").isFailure)
    }

    @Test
    fun createReplyRaisesReplyCountAndIsListed() = runBlocking {
        val problemId = repository.createProblem(problem("Help")).getOrThrow()

        // The reply goes in with an empty id; the returned id is the one the repository assigned,
        // which the listing must match.
        val replyId = repository.createReply(
            Reply(id = "", problemId = problemId, content = "Try this", authorId = "helper", createdAt = Date())
        ).getOrThrow()

        assertEquals(1, repository.getProblemStream(problemId).first()!!.replyCount)
        assertEquals(listOf(replyId), repository.getRepliesStream(problemId).first().map { it.id })
        // A reply to a problem id that does not exist fails instead of creating an orphan reply.
        assertTrue(repository.createReply(Reply(id = "", problemId = "missing", content = "x", authorId = "h", createdAt = Date())).isFailure)
    }

    @Test
    fun notificationIsStoredAndCountedUnreadUntilRead() = runBlocking {
        val id = repository.createNotification(
            Notification(userId = "u1", type = NotificationType.UPVOTE, title = "Upvote", message = "m", createdAt = System.currentTimeMillis())
        ).getOrThrow()

        assertEquals(1, repository.getUnreadNotificationCount("u1"))
        // Counts are per userId: u2 has nothing unread even though a notification exists for u1.
        assertEquals(0, repository.getUnreadNotificationCount("u2"))
        assertEquals(listOf(id), repository.getNotificationsStream("u1").first().map { it.id })

        repository.markNotificationAsRead(id).getOrThrow()
        assertEquals(0, repository.getUnreadNotificationCount("u1"))
    }
}
