/*
 * Drives the problem use cases over a ProblemRepositoryImpl that starts with its own non-empty
 * list. GetProblemsUseCase reads the list. UpvoteProblemUseCase toggles the upvote on the first
 * problem and back, and RefreshProblemsUseCase must keep the same set of problem ids.
 */
package com.example.crowdsolver.domain.usecase

import com.example.crowdsolver.data.repository.ProblemRepositoryImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: runTest looks up Dispatchers.Main, which on a plain JVM breaks android.os.Build for
// the Robolectric tests that follow in the same JVM.
@RunWith(RobolectricTestRunner::class)
class ProblemUseCasesTest {

    @Test
    fun useCasesReadToggleAndRefreshTheRepositorysProblems() = runTest {
        val repository = ProblemRepositoryImpl()
        val getProblems = GetProblemsUseCase(repository)
        val before = getProblems().first()
        // The test needs at least one problem to be present before anything is written.
        val target = before.first()

        UpvoteProblemUseCase(repository)(target.id).getOrThrow()
        val upvoted = getProblems().first().first { it.id == target.id }
        assertEquals(!target.isUpvoted, upvoted.isUpvoted)
        // The count moves by one in the direction of the toggle. A problem that was already
        // upvoted loses one, any other gains one.
        assertEquals(target.upvoteCount + if (target.isUpvoted) -1 else 1, upvoted.upvoteCount)
        UpvoteProblemUseCase(repository)(target.id).getOrThrow()
        // A second toggle restores the original count.
        assertEquals(target.upvoteCount, getProblems().first().first { it.id == target.id }.upvoteCount)
        // An unknown id still gives a successful Result, not a failure.
        assertTrue(UpvoteProblemUseCase(repository)("unknown").isSuccess)

        RefreshProblemsUseCase(repository)()
        assertEquals(before.map { it.id }.toSet(), getProblems().first().map { it.id }.toSet())
    }
}
