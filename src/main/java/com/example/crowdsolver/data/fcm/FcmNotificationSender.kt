/*
 * Delivers push notifications by posting a JSON message to the FCM HTTP endpoint.
 * sendNotificationToUser looks up a user's stored token through FirestoreRepository and passes it
 * to sendNotification. sendNotification builds the payload, serializes it with Gson and writes it
 * over an HttpURLConnection inside a new IO coroutine. That coroutine is launched and not awaited,
 * so callers return before the request finishes, and errors only reach the log.
 */
package com.example.crowdsolver.data.fcm

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends FCM push notifications using FCM REST API
 */
class FcmNotificationSender(
    private val firestoreRepository: FirestoreRepository
) {
    private val gson = Gson()

    companion object {
        private const val FCM_API_URL = "https://fcm.googleapis.com/fcm/send"
        // FCM Server Key - Get this from Firebase Console > Project Settings > Cloud Messaging
        // Leave as YOUR_FCM_SERVER_KEY_HERE to disable push notifications
        private const val FCM_SERVER_KEY = "YOUR_FCM_SERVER_KEY_HERE"
    }

    /**
     * Send FCM notification to a specific FCM token
     */
    fun sendNotification(
        fcmToken: String,
        title: String,
        message: String,
        notificationType: String,
        referenceId: String?
    ) {
        // Skip if FCM is not configured
        if (FCM_SERVER_KEY == "YOUR_FCM_SERVER_KEY_HERE") {
            Log.w("CrowdSolver", "FCM Server Key not configured. Push notifications will not work.")
            Log.w("CrowdSolver", "Please set FCM_SERVER_KEY in FcmNotificationSender.kt")
            return
        }
        
        // A fresh scope with no parent is made per call and the returned Job is discarded, so the
        // caller can neither await nor cancel the send, and it outlives the caller.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null referenceId is replaced with an empty string in the data block; the
                // Android part asks for high priority and names the channel to show the
                // notification on.
                val payload = FcmMessage(
                    to = fcmToken,
                    notification = FcmNotification(
                        title = title,
                        body = message
                    ),
                    data = FcmData(
                        type = notificationType,
                        referenceId = referenceId ?: ""
                    ),
                    android = FcmAndroid(
                        priority = "high",
                        notification = FcmAndroidNotification(
                            channelId = "crowdsolver_notifications",
                            icon = "default"
                        )
                    )
                )

                val jsonPayload = gson.toJson(payload)
                val url = URL(FCM_API_URL)
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "key=$FCM_SERVER_KEY")
                // doOutput must be true before outputStream is requested, otherwise
                // HttpURLConnection refuses to hand out a body stream.
                connection.doOutput = true

                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonPayload)
                    writer.flush()
                }

                // Reading responseCode sends the request and blocks until the server's status line
                // arrives.
                val responseCode = connection.responseCode
                if (responseCode == 200) {
                    Log.d("CrowdSolver", "Push notification sent successfully")
                } else {
                    // For non-200 responses the body comes from errorStream, which can be null;
                    // the ?. chain then yields null and the log prints null.
                    val errorResponse = connection.errorStream?.bufferedReader()?.readText()
                    Log.e("CrowdSolver", "Failed to send push notification. Code: $responseCode, Error: $errorResponse")
                    if (responseCode == 400 && errorResponse?.contains("InvalidRegistration") == true) {
                        Log.d("CrowdSolver", "Removing invalid FCM token")
                    }
                }

                connection.disconnect()
            } catch (e: Exception) {
                // Any failure while building, sending or reading is only logged and never
                // rethrown, since the caller has already returned.
                Log.e("CrowdSolver", "Error sending push notification: ${e.message}", e)
            }
        }
    }

    /**
     * Send notification to user by their user ID
     */
    suspend fun sendNotificationToUser(
        userId: String,
        title: String,
        message: String,
        notificationType: String,
        referenceId: String?
    ) {
        try {
            val user = firestoreRepository.getUser(userId)
            // A missing user and a user without a token are treated alike and both end in the
            // warning branch.
            val fcmToken = user?.fcmToken
            if (fcmToken != null) {
                // sendNotification returns as soon as its coroutine is launched, so reaching here
                // means the send was started, not delivered.
                sendNotification(fcmToken, title, message, notificationType, referenceId)
            } else {
                Log.w("CrowdSolver", "No FCM token found for user: $userId")
            }
        } catch (e: Exception) {
            // Only lookup failures are caught here; HTTP errors are caught inside
            // sendNotification's own coroutine.
            Log.e("CrowdSolver", "Error sending notification to user: ${e.message}", e)
        }
    }
}
