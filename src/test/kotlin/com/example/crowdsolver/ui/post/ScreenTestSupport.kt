package com.example.crowdsolver.ui.post

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.example.crowdsolver.MainActivity
import org.robolectric.Shadows.shadowOf

/*
 * Helpers of the post, solve, notifications and profile tests.
 */

/** Starts the app; the test seeds the store and signs in before. */
internal fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

internal fun ComposeTestRule.waitForNoText(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
}

/** An item of the bottom bar (or of a tab row), by its label. */
internal fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction = onNode(hasText(label) and isSelectable())

/**
 * Runs the main looper until [condition] holds: view models work on Dispatchers.Main, the services
 * they call on Dispatchers.IO.
 */
internal fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
