/*
 * Checks that FcmV1NotificationSender posts FCM v1 messages to a local FcmV1StubServer. Each test
 * points the sender at that server and supplies an access token through system properties in
 * setUp, and clears them in tearDown. A user is stored with or without an FCM token. The first
 * test goes through NotificationService, which sends in the background, and then reads the single
 * JSON message the server received. The second test calls the sender directly and expects nothing
 * to be sent when the token or the access token is missing.
 */
package com.example.crowdsolver.data.fcm

import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.domain.service.NotificationService
import com.example.crowdsolver.stubs.fcm.FcmV1StubServer
import com.google.firebase.FirebaseStubs
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FcmV1NotificationSenderTest {

    /**
     * JUnit builds a new test-class instance for each test, so each test gets a freshly started
     * server, which tearDown stops.
     */
    private val server = FcmV1StubServer().start()
    private val repository = FirestoreRepository()

    @Before
    fun setUp() {
        FirebaseStubs.reset()
        // Both properties are set before any send, because they tell the sender where to post and
        // what token to use.
        System.setProperty(FcmV1NotificationSender.ENDPOINT_PROPERTY, server.endpoint())
        System.setProperty(FcmV1NotificationSender.ACCESS_TOKEN_PROPERTY, "test-access-token")
    }

    @After
    fun tearDown() {
        System.clearProperty(FcmV1NotificationSender.ENDPOINT_PROPERTY)
        System.clearProperty(FcmV1NotificationSender.ACCESS_TOKEN_PROPERTY)
        server.stop()
    }

    private fun createUser(id: String, fcmToken: String?) = runBlocking {
        // The user document is written straight to Firestore, and only the FCM token goes through
        // the repository, as the sender would find it.
        FirebaseFirestore.getInstance().collection("users").document(id)
            .set(mapOf("name" to id, "reputation" to 0)).await()
        fcmToken?.let { repository.updateUserFcmToken(id, it) }
    }

    @Test
    fun replyToAnotherUsersProblemPushesOneV1MessageToTheirToken() {
        val token = "stub-" + "a1".repeat(32)
        createUser("author", token)

        NotificationService(repository).notifyProblemAuthorOnReply(
            problemAuthorId = "author", replyAuthorName = "Bob", problemId = "p1",
            problemTitle = "Salary talk", replyId = "r1"
        )

        // The reply notification is sent without the call waiting for it, so the test polls the
        // server for up to 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (server.messages.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // The extra pause lets any second message arrive, so that single() below also fails on a
        // duplicate push.
        Thread.sleep(200)
        val message = server.messages.single()
        assertEquals(token, message["token"].asString)
        assertEquals("New reply to your problem", message["notification"].asJsonObject["title"].asString)
        assertEquals("Bob replied to your problem: Salary talk", message["notification"].asJsonObject["body"].asString)
        val data = message["data"].asJsonObject
        assertEquals("p1", data["problemId"].asString)
        assertEquals("r1", data["replyId"].asString)
        assertEquals("problem_detail", data["navigateTo"].asString)
        assertEquals("crowdsolver_notifications", message["android"].asJsonObject["notification"].asJsonObject["channel_id"].asString)
    }

    @Test
    fun userWithoutTokenOrUnconfiguredSenderGetsNothing() = runBlocking {
        createUser("tokenless", null)
        val sender = FcmV1NotificationSender(repository)

        // sendNotificationToUser is awaited here, so by the final assertion both calls have
        // finished: one for a user with no token, one after the access token property is removed.
        sender.sendNotificationToUser("tokenless", "t", "m", "UPVOTE", "p1", null)
        createUser("withToken", "stub-" + "b2".repeat(32))
        System.clearProperty(FcmV1NotificationSender.ACCESS_TOKEN_PROPERTY)
        sender.sendNotificationToUser("withToken", "t", "m", "UPVOTE", "p1", null)

        assertTrue(server.messages.isEmpty())
    }
}
