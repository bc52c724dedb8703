package com.example.crowdsolver.data.fcm

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends FCM push notifications using the FCM HTTP v1 API
 */
class FcmV1NotificationSender(
    private val firestoreRepository: FirestoreRepository
) {
    private val gson = Gson()

    companion object {
        // project_id of the Firebase config (R.string.project_id)
        private const val PROJECT_ID = "crowdsolver-local"
        private const val FCM_V1_API_URL = "https://fcm.googleapis.com/v1/projects/$PROJECT_ID/messages:send"
        // OAuth2 access token for the v1 API (scope firebase.messaging)
        // Leave as YOUR_FCM_ACCESS_TOKEN_HERE to disable push notifications
        private const val FCM_ACCESS_TOKEN = "YOUR_FCM_ACCESS_TOKEN_HERE"

        // Settings (system properties) that override the two values above
        const val ENDPOINT_PROPERTY = "crowdsolver.fcm.endpoint"
        const val ACCESS_TOKEN_PROPERTY = "crowdsolver.fcm.accessToken"
    }

    /**
     * Send notification to user by their user ID
     */
    suspend fun sendNotificationToUser(
        userId: String,
        title: String,
        message: String,
        type: String,
        referenceId: String?,
        replyId: String?
    ) {
        val accessToken = System.getProperty(ACCESS_TOKEN_PROPERTY) ?: FCM_ACCESS_TOKEN
        // Skip if FCM is not configured
        if (accessToken == FCM_ACCESS_TOKEN) {
            Log.w("CrowdSolver", "FCM access token not configured. Push notifications will not work.")
            Log.w("CrowdSolver", "Please set the system property $ACCESS_TOKEN_PROPERTY")
            return
        }

        try {
            // A missing user and a user with no token both end up in the warning branch below.
            val fcmToken = firestoreRepository.getUser(userId)?.fcmToken
            if (fcmToken == null) {
                Log.w("CrowdSolver", "No FCM token found for user: $userId")
                return
            }

            // The data keys are the intent extras MainActivity routes on: a problem reference opens
            // the problem (and the reply), level-up and badge notifications open the profile.
            val data = mapOf(
                "type" to type,
                "referenceId" to (referenceId ?: ""),
                "replyId" to (replyId ?: ""),
                "navigateTo" to if (referenceId.isNullOrEmpty()) "profile" else "problem_detail",
                "problemId" to (referenceId ?: "")
            )
            val payload = FcmV1Request(
                message = FcmV1Message(
                    token = fcmToken,
                    notification = FcmNotification(
                        title = title,
                        body = message
                    ),
                    data = data,
                    android = FcmAndroid(
                        priority = "high",
                        notification = FcmAndroidNotification(
                            channelId = "crowdsolver_notifications",
                            icon = "default"
                        )
                    )
                )
            )
            val jsonPayload = gson.toJson(payload)
            val endpoint = System.getProperty(ENDPOINT_PROPERTY) ?: FCM_V1_API_URL

            withContext(Dispatchers.IO) {
                val connection = URL(endpoint).openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // The v1 endpoint authenticates with an OAuth2 access token in this header.
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
                connection.doOutput = true

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(jsonPayload)
                    writer.flush()
                }

                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    // The answer names the sent message, e.g. projects/p/messages/123
                    val response = connection.inputStream.bufferedReader().readText()
                    Log.d("CrowdSolver", "Push notification sent successfully: $response")
                } else {
                    val errorResponse = connection.errorStream?.bufferedReader()?.readText()
                    Log.e("CrowdSolver", "Failed to send push notification. Code: $responseCode, Error: $errorResponse")
                }

                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any lookup, network or serialization failure is logged and dropped; no retry is made.
            Log.e("CrowdSolver", "Error sending notification to user: ${e.message}", e)
        }
    }
}
