/*
 * Drives HomeViewModelFirestore directly, over FirestoreProblemRepository wrapping
 * FirestoreRepository, with no UI. Each test signs up a user and seeds problems. It creates the
 * view model, then idles the main looper after every action so updates reach uiState. It then
 * checks both uiState and the stored document. Covered are paging, the upvote toggle, the vote
 * toggle and the reaction toggle.
 */
package com.example.crowdsolver.ui.home

import android.os.Looper
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.resetStandIns
import com.example.crowdsolver.signUpTestUser
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelFirestoreTest {
    private lateinit var uid: String

    @Before
    fun signIn() {
        resetStandIns()
        uid = signUpTestUser()
    }

    /**
     * Runs every task queued on the main looper, which is where the view model publishes its
     * state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles once after construction so the first page has arrived before any assertion.
     */
    private fun newViewModel() =
        HomeViewModelFirestore(FirestoreProblemRepository(FirestoreRepository())).also { idle() }

    /**
     * single fails the test if the id is missing from the loaded problems or appears twice.
     */
    private fun HomeViewModelFirestore.problem(id: String) = uiState.value.problems.single { it.id == id }

    @Test
    fun pagingLoadsTheRestThenReportsNoMoreAndKeepsPagesOnStoreChanges() {
        // Problem k is k minutes old, so newest first is the order of ids.
        val ids = (1..25).map { seedProblem("Problem $it", uid, minutesAgo = it.toLong()) }
        val vm = newViewModel()
        // The first page holds the 20 newest, and hasMore is true with 5 left.
        assertEquals(ids.take(20), vm.uiState.value.problems.map { it.id })
        assertTrue(vm.uiState.value.hasMore)

        // The second load brings the last 5, giving all 25 in order. hasMore turns false and
        // isLoadingMore is reset.
        vm.loadMoreProblems()
        idle()
        assertEquals(ids, vm.uiState.value.problems.map { it.id })
        assertFalse(vm.uiState.value.hasMore)
        assertFalse(vm.uiState.value.isLoadingMore)

        // A change in the first page makes the store listener report again; the loaded page stays.
        vm.upvoteProblem(ids[0])
        idle()
        // The list still holds all 25 rather than falling back to the first 20.
        assertEquals(ids, vm.uiState.value.problems.map { it.id })
    }

    @Test
    fun upvoteCountsOnceAndAgainUndoes() {
        // Four other users upvote first. The user's first upvote raises 4 to 5, and a second one
        // lowers it to 4 and removes the uid from upvotedBy.
        val id = seedProblem("Flatmate never cleans", uid, upvoters = 4)
        val vm = newViewModel()

        vm.upvoteProblem(id)
        idle()
        assertTrue(vm.problem(id).isUpvoted)
        assertEquals(5, vm.problem(id).upvoteCount)
        assertEquals(5L, storedProblem(id).getLong("upvoteCount"))

        vm.upvoteProblem(id)
        idle()
        assertFalse(vm.problem(id).isUpvoted)
        assertEquals(4, vm.problem(id).upvoteCount)
        assertEquals(4L, storedProblem(id).getLong("upvoteCount"))
        assertFalse(uid in (storedProblem(id).get("upvotedBy") as List<*>))
    }

    @Test
    fun voteAndReactionToggle() {
        val id = seedProblem("Move abroad?", uid, votingType = "yes_no", voteOptions = listOf("Yes", "No"))
        val vm = newViewModel()

        // Choosing No after Yes replaces the vote: the stored map holds one entry for the user.
        // Choosing No again clears it to null.
        vm.vote(id, "Yes")
        idle()
        assertEquals("Yes", vm.problem(id).userVote)
        vm.vote(id, "No")
        idle()
        assertEquals("No", vm.problem(id).userVote)
        assertEquals(mapOf(uid to "No"), storedProblem(id).get("votes"))
        vm.vote(id, "No")
        idle()
        assertNull(vm.problem(id).userVote)

        // Each user holds one reaction. Helpful replaces agree and moves the uid from the agree
        // list to the helpful list. Repeating helpful removes it, leaving the uid in no stored
        // list.
        vm.addReaction(id, "agree")
        idle()
        assertEquals(listOf("agree"), vm.problem(id).userReactions)
        vm.addReaction(id, "helpful")
        idle()
        assertEquals(listOf("helpful"), vm.problem(id).userReactions)
        assertEquals(listOf(uid), vm.problem(id).reactions["helpful"])
        assertTrue(vm.problem(id).reactions["agree"].isNullOrEmpty())
        vm.addReaction(id, "helpful")
        idle()
        assertEquals(emptyList<String>(), vm.problem(id).userReactions)
        // The cast to Map<String, List<String>> cannot be checked at run time, hence the
        // suppression.
        @Suppress("UNCHECKED_CAST")
        val stored = storedProblem(id).get("reactions") as Map<String, List<String>>
        assertTrue(stored.values.all { uid !in it })
    }
}
