/*
 * Tests that a problem's author can share an outcome from the detail screen. The outcome is a
 * decision between the problem's vote options, and it is checked in both the stored problem and
 * the screen afterwards. The test scrolls the screen's scrollable node to reach the Share outcome
 * button. In the dialog it picks Decision Made, types a description and chooses an option. It then
 * waits for the outcome map on the problem document.
 */
package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.waitForText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.firebase.FirebaseStubs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The default screen size: with display qualifiers set, Robolectric never idles while a dialog
// holds a text field.
@RunWith(RobolectricTestRunner::class)
class OutcomeSharingTest {
    /**
     * The same rule is used to set content, find nodes and wait on conditions.
     */
    @get:Rule val rule = createComposeRule()

    @Before
    fun setUp() {
        FirebaseStubs.reset()
    }

    @Test
    fun authorSharesAnOutcome() {
        val ann = signUp("Ann")
        // The vote options give the dialog its choices; "Switch" is picked below and stored as the
        // decision.
        val problemId = seedProblem(ann, votingType = "a_vs_b", voteOptions = listOf("Stay", "Switch"))
        val viewModel = ProblemDetailViewModel(problemId = problemId)
        rule.setContent { ProblemDetailScreen(problemId, viewModel, targetReplyId = null, onBackClick = {}) }
        rule.waitForText("Should I switch teams?")

        // At the default screen size the button lies below what is shown, so the scrollable list
        // is scrolled until it is composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Share outcome"))
        rule.onNodeWithText("Share outcome").performClick()
        rule.onNodeWithText("Decision Made").performClick()
        rule.onNodeWithText("What happened?").performTextInput("I moved and I like it")
        // The vote card shows the options too
        rule.onNode(hasText("Switch") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        rule.onNodeWithText("Share").performClick()

        // The write happens in the background, so the test polls the stored problem until an
        // outcome field appears.
        rule.waitUntil(10_000) { storedDoc("problems", problemId).get("outcome") != null }
        val outcome = storedDoc("problems", problemId).get("outcome") as Map<*, *>
        // The stored type is the lowercase decision_made key, not the label shown in the dialog.
        assertEquals("decision_made", outcome["type"])
        assertEquals("I moved and I like it", outcome["description"])
        assertEquals("Switch", outcome["decision"])
        assertEquals(ann, outcome["authorId"])
        // After sharing, the screen shows "Chose: Switch", which is found by scrolling again.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Chose: Switch"))
        rule.waitForText("I moved and I like it")
        rule.waitForText("Decision Made")
        // Once an outcome exists, the Share outcome button is gone.
        assertEquals(0, rule.onAllNodesWithText("Share outcome").fetchSemanticsNodes().size)
    }
}
