/*
 * Tests the AI helper button on ProblemDetailScreen against a local ChatCompletionsStubServer. Its
 * endpoint and an API key are supplied as system properties in setUp and cleared in tearDown. Each
 * test seeds a problem by Ann, signs Bea in and shows the screen. It then clicks the button and
 * checks three outcomes. A reply from the helper is stored under the helper's own user. A missing
 * key means no request and no reply. An HTTP error ends in aiError with the busy flag cleared.
 */
package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.waitForText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.crowdsolver.data.ai.AIConfig
import com.example.crowdsolver.data.ai.OpenAIService
import com.example.crowdsolver.stubs.ai.ChatCompletionsStubServer
import com.google.firebase.FirebaseStubs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AIHelperReplyTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var server: ChatCompletionsStubServer

    @Before
    fun setUp() {
        FirebaseStubs.reset()
        server = ChatCompletionsStubServer().start()
        System.setProperty(OpenAIService.ENDPOINT_PROPERTY, server.endpoint())
        System.setProperty(AIConfig.API_KEY_PROPERTY, "test-key")
    }

    @After
    fun tearDown() {
        System.clearProperty(OpenAIService.ENDPOINT_PROPERTY)
        System.clearProperty(AIConfig.API_KEY_PROPERTY)
        server.stop()
    }

    private fun showSeededProblem(): Pair<String, ProblemDetailViewModel> {
        // The order matters: Bea signs up last and stays signed in, so the screen is seen by
        // someone other than the problem's author.
        val ann = signUp("Ann")
        val problemId = seedProblem(ann)
        signUp("Bea")
        val viewModel = ProblemDetailViewModel(problemId = problemId)
        rule.setContent { ProblemDetailScreen(problemId, viewModel, targetReplyId = null, onBackClick = {}) }
        rule.waitForText("Ask the AI helper", substring = true)
        return problemId to viewModel
    }

    @Test
    fun aiButtonPostsTheHelpersReply() {
        val (problemId, _) = showSeededProblem()

        rule.onNodeWithText("Ask the AI helper", substring = true).performClick()

        // The reply text contains the problem's title and category, which shows the prompt was
        // built from the seeded problem.
        rule.waitForText("About \"Should I switch teams?\" (Career)", substring = true)
        rule.waitForText(OpenAIService.HELPER_NAME)
        val reply = storedReplies(problemId).single()
        assertTrue(reply.getString("content")!!.contains("[stand-in answer"))
        // The reply is stored under a dedicated helper user, and the following lines check that
        // user's document carries HELPER_NAME.
        assertEquals("ai_helper_crowdsolver_ai", reply.getString("authorId"))
        assertEquals(OpenAIService.HELPER_NAME, storedDoc("users", "ai_helper_crowdsolver_ai").getString("name"))
        // The request sent a system message first and then a message holding the seeded problem's
        // description.
        val sent = server.requests.single().getAsJsonArray("messages")
        assertEquals("system", sent[0].asJsonObject.get("role").asString)
        assertTrue(sent[1].asJsonObject.get("content").asString.contains("My lead offered me a move"))
    }

    @Test
    fun withoutAKeyTheScreenSaysAIIsNotConfigured() {
        // The key is removed before the screen is built, so the view model never sees a key.
        System.clearProperty(AIConfig.API_KEY_PROPERTY)
        val (problemId, _) = showSeededProblem()

        rule.onNodeWithText("Ask the AI helper", substring = true).performClick()

        rule.waitForText("AI is not configured", substring = true)
        assertTrue(server.requests.isEmpty())
        assertTrue(storedReplies(problemId).isEmpty())
    }

    @Test
    fun anHttpErrorEndsInAiError() {
        // The same server at an unknown path answers 404. The rest of the setup is unchanged, so
        // only the error path differs.
        System.setProperty(OpenAIService.ENDPOINT_PROPERTY, "http://127.0.0.1:${server.port}/v1/missing")
        val (problemId, viewModel) = showSeededProblem()

        rule.onNodeWithText("Ask the AI helper", substring = true).performClick()

        rule.waitForText("HTTP 404", substring = true)
        assertTrue(viewModel.uiState.value.aiError!!.contains("HTTP 404"))
        // After the failure the generating flag is off and nothing was stored.
        assertTrue(!viewModel.uiState.value.isGeneratingAIResponse)
        assertTrue(storedReplies(problemId).isEmpty())
    }
}
