/*
 * Tests the Activity tab end to end. Each test writes notifications through NotificationService
 * and waits on the main looper until the document is stored. It then launches MainActivity as the
 * recipient and checks three things: an unread count of 1 on the Activity item, tapping a
 * notification marks it read, and a reply notification opens its problem. After the activity
 * closes, each test reads the stored read flag back from the notifications collection.
 */
package com.example.crowdsolver.ui.notifications

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.example.crowdsolver.domain.service.NotificationService
import com.example.crowdsolver.resetStandIns
import com.example.crowdsolver.signUpTestUser
import com.example.crowdsolver.storeTestProblem
import com.example.crowdsolver.ui.post.awaitMain
import com.example.crowdsolver.ui.post.launchApp
import com.example.crowdsolver.ui.post.tab
import com.example.crowdsolver.ui.post.waitForNoText
import com.example.crowdsolver.waitForText
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class NotificationsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = resetStandIns()

    /**
     * Blocking query for every notification whose userId field equals the given id.
     */
    private fun notificationsOf(userId: String): List<DocumentSnapshot> = runBlocking {
        FirebaseFirestore.getInstance().collection("notifications").whereEqualTo("userId", userId).get().await().documents
    }

    /** The count on the bottom bar's Activity item (its icon, badge included, is left out of the merged node). */
    private fun activityBadge(count: Int) = rule.onAllNodes(
        hasText(count.toString()) and hasAnyAncestor(isSelectable() and hasAnyDescendant(hasText("Activity"))),
        useUnmergedTree = true
    ).fetchSemanticsNodes()

    @Test
    fun aReplyToMyProblemShowsUnderActivityWithTheBadgeAndATapOpensTheProblem() {
        // Ann posts the problem and signs out. Bob then signs up, so the reply below is his.
        val ann = signUpTestUser("Ann Lee", "ann@example.com", "secret1")
        val problemId = storeTestProblem(ann, title = "Leaky kitchen tap", description = "It drips all night.")
        AuthRepository().signOut()
        val bob = signUpTestUser("Bob Stone", "bob@example.com", "secret2")
        val replyId = runBlocking {
            FirestoreProblemRepository(FirestoreRepository()).createReply(
                Reply(id = "", problemId = problemId, content = "Change the washer", authorId = bob, createdAt = Date())
            )
        }.getOrThrow()
        // The notification is sent here with Ann's uid, Bob's display name, the problem's title
        // and the reply's id.
        NotificationService(FirestoreRepository())
            .notifyProblemAuthorOnReply(ann, "Bob Stone", problemId, "Leaky kitchen tap", replyId)
        // Waits until exactly one notification is stored for Ann before switching users.
        awaitMain { notificationsOf(ann).size == 1 }
        AuthRepository().signOut()
        // Signs in as Ann, so the app launches as the notification's recipient.
        runBlocking { AuthRepository().signIn("ann@example.com", "secret1") }.getOrThrow()

        launchApp().use { scenario ->
            rule.waitUntil(10_000) { activityBadge(1).isNotEmpty() }
            rule.tab("Activity").performClick()
            rule.waitForText("New reply to your problem")
            // The body joins the replier's name with the problem title.
            rule.onNodeWithText("Bob Stone replied to your problem: Leaky kitchen tap").assertIsDisplayed()

            // Tapping opens the problem: the list entry disappears and the problem's description
            // shows.
            rule.onNodeWithText("New reply to your problem").performClick()
            rule.waitForNoText("New reply to your problem")
            rule.onNodeWithText("It drips all night.").assertIsDisplayed()

            // System back returns to the Activity tab, still selected. The count of 1 goes away
            // because the tap marked the notification read.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("New reply to your problem")
            rule.tab("Activity").assertIsSelected()
            rule.waitUntil(10_000) { activityBadge(1).isEmpty() }
        }
        // single also checks that no second notification was created.
        assertEquals(true, notificationsOf(ann).single().getBoolean("read"))
    }

    @Test
    fun tappingALevelUpNotificationMarksItReadAndStaysOnTheTab() {
        val ann = signUpTestUser()
        // A SILVER level-up produces the congratulation text that names Silver.
        NotificationService(FirestoreRepository()).notifyLevelUp(ann, UserLevel.SILVER)
        awaitMain { notificationsOf(ann).size == 1 }

        launchApp().use {
            rule.waitUntil(10_000) { activityBadge(1).isNotEmpty() }
            rule.tab("Activity").performClick()
            rule.waitForText("Congratulations! You've reached Silver level!")
            rule.onNodeWithText("Congratulations! You've reached Silver level!").performClick()

            // The tap clears the count but leaves the tab selected and the notification listed.
            rule.waitUntil(10_000) { activityBadge(1).isEmpty() }
            rule.tab("Activity").assertIsSelected()
            rule.onNodeWithText("Congratulations! You've reached Silver level!").assertIsDisplayed()
        }
        assertEquals(true, notificationsOf(ann).single().getBoolean("read"))
    }

    @Test
    fun aUserWithoutNotificationsSeesTheEmptyState() {
        signUpTestUser()
        launchApp().use {
            // Waits for the bottom bar before tapping its Activity item.
            rule.waitForText("Activity")
            rule.tab("Activity").performClick()
            rule.waitForText("No activity yet")
        }
    }
}
