/*
 * Runs MainActivity under Robolectric on a fixed 411×891 dp screen and checks the home feed over
 * problems seeded with seedProblem: upvoting, tab order, category and tag chips, the bookmark
 * sheet, opening a problem, the empty state and the offline banner. Before each test a new user is
 * signed up and their uid kept. startApp launches the activity, advances the compose clock past
 * the splash and may dismiss the guide. The returned scenario is closed by use when the test ends.
 * Checks read both the semantics tree and the stored documents.
 */
package com.example.crowdsolver.ui.home

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.crowdsolver.MainActivity
import com.example.crowdsolver.resetStandIns
import com.example.crowdsolver.signUpTestUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home feed as the app starts it for a signed-in user, over problems in the store. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HomeFeedTest {
    /**
     * An empty compose rule starts no activity of its own. It finds the compose content of the
     * activity that ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Author of the seeded problems, and the id looked for in upvotedBy and in the user document.
     */
    private lateinit var uid: String

    @Before
    fun signIn() {
        resetStandIns()
        uid = signUpTestUser()
    }

    /** Starts the app past the splash onto home; [skipGuide] closes the first-start gesture guide. */
    private fun startApp(skipGuide: Boolean = true): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Moves the compose main clock 2 s ahead so the splash has finished before any lookup.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        // performClick on "Skip" fails if the guide is not showing, so callers that expect no
        // guide pass false.
        if (skipGuide) {
            rule.onNodeWithText("Skip").performClick()
            rule.waitForIdle()
        }
        return scenario
    }

    /**
     * Top edge of the title's own text node in root coordinates. The unmerged tree is used so the
     * text is found inside its merged card. A smaller value means higher in the feed.
     */
    private fun top(title: String) =
        rule.onNodeWithText(title, useUnmergedTree = true).getUnclippedBoundsInRoot().top

    @Test
    fun upvotingAProblemInTheFeedRaisesItsCountOnceAndChangesTheStore() {
        // Four other users upvote first, so the count starts at 4 and the signed-in user has not
        // upvoted.
        val id = seedProblem("Should I take the night shift?", uid, upvoters = 4)
        startApp().use {
            rule.onNodeWithText("4", useUnmergedTree = true).assertExists()

            // The upvote control is found by its text containing "interested".
            rule.onNodeWithText("interested", substring = true, useUnmergedTree = true).performClick()
            // Gives the write and the feed update 1 s of clock time.
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()

            // 4 + 1 = 5. The absence of "6" shows that the single tap counted once.
            rule.onNodeWithText("5", useUnmergedTree = true).assertExists()
            rule.onNodeWithText("6", useUnmergedTree = true).assertDoesNotExist()
            // A double tap only ever makes it interested, so now it changes nothing.
            rule.onNodeWithText("interested", substring = true, useUnmergedTree = true).performTouchInput { doubleClick() }
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            rule.onNodeWithText("5", useUnmergedTree = true).assertExists()
            // The stored document matches the screen: 5 upvotes, with the user's uid in upvotedBy.
            val stored = storedProblem(id)
            assertEquals(5L, stored.getLong("upvoteCount"))
            assertTrue(uid in (stored.get("upvotedBy") as List<*>))
        }
    }

    @Test
    fun tabsOrderTheFeedAndChipsFilterIt() {
        // Old but busy is 600 minutes old, with 30 replies, 20 upvotes and the tag "stuck". Fresh
        // and quiet is 1 minute old, with no activity and the tag "anxious". The two orders
        // therefore differ.
        seedProblem("Old but busy", uid, minutesAgo = 600, category = "Career", replyCount = 30,
            upvoters = 20, emotionalTags = listOf("stuck"))
        seedProblem("Fresh and quiet", uid, minutesAgo = 1, category = "Health", emotionalTags = listOf("anxious"))
        startApp().use {
            // Trending ranks the busy problem first, Recent the newest.
            assertTrue(top("Old but busy") < top("Fresh and quiet"))
            rule.onNodeWithText("Recent").performClick()
            rule.waitForIdle()
            assertTrue(top("Fresh and quiet") < top("Old but busy"))

            // The category chip, not the card's category badge.
            rule.onNode(hasText("Health") and !hasText("Fresh and quiet")).performClick()
            rule.waitForIdle()
            // With Health selected, only the Health problem remains.
            rule.onNodeWithText("Old but busy", useUnmergedTree = true).assertDoesNotExist()
            rule.onNodeWithText("Fresh and quiet", useUnmergedTree = true).assertExists()

            // "All" clears the category first, so the Stuck chip filters the whole feed. Only the
            // problem stored with the tag "stuck" stays.
            rule.onNodeWithText("All").performClick()
            rule.onNodeWithText("Stuck").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("Old but busy", useUnmergedTree = true).assertExists()
            rule.onNodeWithText("Fresh and quiet", useUnmergedTree = true).assertDoesNotExist()
        }
    }

    @Test
    fun actionsSheetSavesAProblemAndTheRowUnsavesIt() {
        val id = seedProblem("Neighbour's dog barks all night", uid)
        // Reads bookmarkedProblems straight from the user's document. The nullable cast yields
        // null when the field is absent.
        fun storedBookmarks() = runBlocking {
            FirebaseFirestore.getInstance().collection("users").document(uid).get().await()
        }.get("bookmarkedProblems") as List<*>?
        startApp().use {
            // "More options" opens the row's actions sheet, where "Save for Later" stores the
            // bookmark.
            rule.onNodeWithContentDescription("More options").performClick()
            rule.onNodeWithText("Save for Later").performClick()
            rule.waitForIdle()
            assertEquals(listOf(id), storedBookmarks())

            // Once saved, the row's bookmark icon is described as "Remove bookmark". Tapping it
            // empties the stored list and returns the description to "Bookmark".
            rule.onNodeWithContentDescription("Remove bookmark").performClick()
            rule.waitForIdle()
            assertEquals(emptyList<String>(), storedBookmarks())
            rule.onNodeWithContentDescription("Bookmark").assertExists()
        }
    }

    @Test
    fun tappingARowOpensTheProblemDetail() {
        seedProblem("Landlord keeps the deposit", uid)
        startApp().use {
            // Tapping the title opens the detail screen. The extra second covers the navigation.
            rule.onNodeWithText("Landlord keeps the deposit").performClick()
            rule.mainClock.advanceTimeBy(1_000)
            rule.waitForIdle()
            // problem_detail has no bottom bar.
            rule.onNodeWithText("Solve").assertDoesNotExist()
            rule.onNodeWithText("Landlord keeps the deposit", useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun emptyStoreShowsTheEmptyState() {
        // No problems are seeded, and the guide is left open.
        startApp(skipGuide = false).use {
            rule.onNodeWithText("No problems yet").assertIsDisplayed()
        }
    }

    @Test
    fun noNetworkShowsTheOfflineBanner() {
        seedProblem("Laptop died before exams", uid)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Clearing the active network through Robolectric's ConnectivityManager shadow before
        // launch means the app starts with no network.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        startApp().use {
            rule.onNodeWithText("You're offline. Check your internet connection.").assertIsDisplayed()
        }
    }
}
