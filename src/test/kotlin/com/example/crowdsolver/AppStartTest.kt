/*
 * Robolectric tests that start MainActivity through an Intent and drive the UI by visible text.
 * They cover sign-up, a failed sign-in, routing from notification extras, recreation, and the work
 * done on a signed-in start. Each test runs after resetStandIns() clears shared state and sets up
 * any user or problem before launch. Backend results are read back through FirestoreRepository and
 * polled inside waitUntil with a 10-second limit.
 */
package com.example.crowdsolver

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start: splash, auth, the nav graph and the bottom bar, and notification intents. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppStartTest {
    /**
     * The rule launches nothing; each test starts the activity itself, so it can set Intent extras
     * first.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = resetStandIns()

    private fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // Every extra is a string; the tests pass navigateTo and problemId keys as a notification
        // intent carries them.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return ActivityScenario.launch(intent)
    }

    @Test fun freshStartSignsUpAndLandsOnHomeWithTheBottomBar() {
        launch().use {
            rule.waitForText("Welcome back")
            rule.onNodeWithText("Sign up").performClick()
            rule.onNodeWithText("Name").performTextInput("Ann Lee")
            rule.onNodeWithText("Email").performTextInput("ann@example.com")
            rule.onNodeWithText("Password").performTextInput("secret1")
            rule.onNodeWithText("Create account").performClick()

            rule.waitForText("Activity")
            // Home has Trending as the selected bottom-bar item, and the other three tabs must be
            // shown beside it.
            rule.onNode(isSelected() and hasText("Trending")).assertIsDisplayed()
            listOf("Solve", "Post", "Profile").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
            rule.onNodeWithText("Create your account").assertDoesNotExist()
            assertEquals("Ann Lee", AuthRepository().getCurrentUser()?.displayName)
            // Signing up stores this device's push token on the new user at once.
            val uid = AuthRepository().getCurrentUserId()!!
            // runBlocking reads the stored user on each poll. The test fails if no push token
            // appears within 10 seconds.
            rule.waitUntil(10_000) { runBlocking { FirestoreRepository().getUser(uid) }?.fcmToken != null }
        }
    }

    @Test fun wrongPasswordShowsTheErrorAndStaysOnAuth() {
        // Creating the account and then signing out makes the app start on auth with a real
        // account to fail against.
        signUpTestUser(email = "ann@example.com", password = "secret1")
        AuthRepository().signOut()
        launch().use {
            rule.waitForText("Welcome back")
            rule.onNodeWithText("Email").performTextInput("ann@example.com")
            rule.onNodeWithText("Password").performTextInput("wrong-one")
            rule.onNodeWithText("Sign in").performClick()

            rule.waitForText("The email address or password is incorrect.")
            rule.onNodeWithText("Activity").assertDoesNotExist()
            // Checking isAuthenticated as well as the screen shows that the failed attempt left no
            // session.
            assertTrue(!AuthRepository().isAuthenticated())
        }
    }

    @Test fun problemDetailIntentOpensThatProblem() {
        val problemId = storeTestProblem(signUpTestUser(), title = "Leaky kitchen tap", description = "It drips all night.")

        launch("navigateTo" to "problem_detail", "problemId" to problemId).use {
            // The detail route has no bottom bar; home, where the app starts, shows one.
            rule.waitUntil(10_000) {
                rule.onAllNodesWithText("Leaky kitchen tap").fetchSemanticsNodes().isNotEmpty() &&
                    rule.onAllNodesWithText("Activity").fetchSemanticsNodes().isEmpty()
            }
            rule.onNodeWithText("It drips all night.").assertIsDisplayed()
        }
    }

    @Test fun rotationAfterANotificationNeitherReshowsTheSplashNorRoutesAgain() {
        val problemId = storeTestProblem(signUpTestUser(), title = "Leaky kitchen tap")
        launch("navigateTo" to "problem_detail", "problemId" to problemId).use { scenario ->
            rule.waitForText("Leaky kitchen tap")
            // Back leads to home because the app starts there before routing to the detail.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("Activity")

            // recreate() keeps the same Intent and its extras. Activity showing at once, and again
            // after 3 seconds of app time, shows that neither the splash nor the detail route came
            // back.
            scenario.recreate()
            rule.onNodeWithText("Activity").assertExists()
            rule.mainClock.advanceTimeBy(3_000)
            rule.waitForIdle()
            rule.onNodeWithText("Activity").assertExists()
        }
    }

    @Test fun profileIntentOpensTheProfileTab() {
        signUpTestUser()
        launch("navigateTo" to "profile").use {
            rule.waitUntil(10_000) {
                // Selection is checked rather than presence, because the Profile label is in the
                // bottom bar on every tab.
                rule.onAllNodes(isSelected() and hasText("Profile")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun signedInStartUpdatesTheStreakAndStoresThePushToken() {
        val uid = signUpTestUser()
        launch().use {
            rule.waitForText("Activity")
            rule.waitUntil(10_000) {
                val user = runBlocking { FirestoreRepository().getUser(uid) }
                // loginStreak 1 and the daily login bonus (2 points) on a first login
                user?.fcmToken != null && user.loginStreak == 1 && user.reputation == 2
            }
            // Only that lastLoginDate is set is checked, since its value depends on the clock.
            assertNotNull(runBlocking { FirestoreRepository().getUser(uid) }?.lastLoginDate)
        }
    }
}
