/*
 * Tests posting a problem two ways: through the form in the running app, for the stored result and
 * the field errors, and through PostProblemViewModel directly, for the badges a post awards.
 * Stored problems are read back through FirestoreConverters.toProblem. The user document is read
 * through FirestoreRepository.getUser. Work that finishes off the main thread is awaited with
 * awaitMain, which idles the main looper between checks.
 */
package com.example.crowdsolver.ui.post

import com.example.crowdsolver.waitForText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.example.crowdsolver.resetStandIns
import com.example.crowdsolver.signUpTestUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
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
class PostProblemTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = resetStandIns()

    /**
     * Reads every problem document. requireNotNull fails the test if any document does not
     * convert.
     */
    private fun storedProblems(): List<Problem> = runBlocking {
        FirebaseFirestore.getInstance().collection("problems").get().await().documents
    }.map { requireNotNull(com.example.crowdsolver.data.firestore.FirestoreConverters.toProblem(it, null)) }

    /**
     * Waits for the bottom bar, opens the Post tab, then waits for the form's heading.
     */
    private fun openPostForm() {
        rule.waitForText("Activity")
        rule.tab("Post").performClick()
        rule.waitForText("Post a Problem")
    }

    /**
     * Finds the field by its label text and scrolls to it first, since the form can be longer than
     * the screen.
     */
    private fun input(label: String, text: String) =
        rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun postingTheFilledFormStoresTheProblemShowsItInTheFeedAndRaisesReputation() {
        val uid = signUpTestUser()
        launchApp().use {
            openPostForm()
            input("Title", "Should I switch teams?")
            input("Description", "My manager is leaving next month.")
            click("Career")
            click("Anxious")
            // Choosing A vs B brings up the Option A and Option B fields filled in next.
            click("A vs B")
            input("Option A", "Stay")
            input("Option B", "Switch")
            // onNode needs exactly one toggleable node on the form. Turning it on leads to
            // isAnonymous being true in the stored problem.
            rule.onNode(isToggleable()).performScrollTo().performClick()
            click("Post Problem")

            // Back on the feed, with the new problem in it.
            rule.waitForNoText("Post a Problem")
            rule.waitForText("Should I switch teams?")
            rule.onNodeWithText("Should I switch teams?").assertIsDisplayed()
        }

        val problem = storedProblems().single()
        assertEquals("Should I switch teams?", problem.title)
        assertEquals("My manager is leaving next month.", problem.description)
        assertEquals("Career", problem.category)
        assertEquals(uid, problem.authorId)
        // Chip labels are stored in another form: Anxious becomes "anxious" and A vs B becomes
        // "a_vs_b".
        assertEquals(listOf("anxious"), problem.emotionalTags)
        assertEquals("a_vs_b", problem.votingType)
        assertEquals(listOf("Stay", "Switch"), problem.voteOptions)
        assertTrue(problem.isAnonymous)
        // 5 for the post, 2 for the first login of the day (MainActivity's streak bonus).
        awaitMain { runBlocking { FirestoreRepository().getUser(uid) }?.reputation == 7 }
    }

    @Test
    fun anEmptyTitleOrNoCategoryShowsTheFieldErrorsAndStoresNothing() {
        signUpTestUser()
        launchApp().use {
            openPostForm()
            // Only the description is filled in, so both the title error and the category error
            // appear.
            input("Description", "Nothing else filled in")
            click("Post Problem")
            rule.waitForText("Title cannot be empty")
            rule.onNodeWithText("Please select a category").assertIsDisplayed()

            // Adding a title clears its error, but the missing category still blocks posting and
            // the form stays open.
            input("Title", "A title at last")
            click("Post Problem")
            rule.waitForIdle()
            rule.onNodeWithText("Title cannot be empty").assertDoesNotExist()
            rule.onNodeWithText("Please select a category").assertIsDisplayed()
            rule.onNodeWithText("Post a Problem").assertIsDisplayed()
        }
        // No problem was stored by the refused attempts.
        assertTrue(storedProblems().isEmpty())
    }

    @Test
    fun badgeCountsTakeAllOfTheUsersOwnProblems() {
        // 19 older problems of the user, then 25 newer ones of someone else: the newest page of
        // everyone's problems holds almost none of the user's.
        val uid = signUpTestUser()
        val repository = FirestoreRepository()
        runBlocking {
            // Problem i of the user is 24 hours plus i minutes old: i = 0 gives 24 h and i = 18
            // gives 24 h 18 min. The other author's problems are at most 24 minutes old, so all 25
            // are newer than any of the user's.
            repeat(19) { i ->
                repository.createProblem(Problem(title = "Mine $i", description = "d", category = "Career",
                    createdAt = Date(System.currentTimeMillis() - 86_400_000L - i * 60_000L), authorId = uid))
            }
            repeat(25) { i ->
                repository.createProblem(Problem(title = "Theirs $i", description = "d", category = "Health",
                    createdAt = Date(System.currentTimeMillis() - i * 60_000L), authorId = "someone_else"))
            }
        }

        // Sets only the title and category, then posts. onError throws an AssertionError carrying
        // the reported error.
        val viewModel = PostProblemViewModel(FirestoreProblemRepository(FirestoreRepository()))
        viewModel.updateTitle("My twentieth problem")
        viewModel.updateCategory("Career")
        var posted = false
        viewModel.postProblem(onSuccess = { posted = true }, onError = { throw AssertionError(it) })
        // Waits until onSuccess has run on the main looper.
        awaitMain { posted }

        // This post makes 20 problems by the user. Passing badges.toString() as the message shows
        // the actual list if an assertion fails.
        val badges = runBlocking { FirestoreRepository().getUser(uid) }!!.badges
        assertTrue(badges.toString(), Badge.COMMUNITY_BUILDER in badges)
        assertTrue(badges.toString(), Badge.FIRST_STEPS in badges)
    }
}
