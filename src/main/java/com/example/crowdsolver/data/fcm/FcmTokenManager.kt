/*
 * Keeps a user's FCM registration token in Firestore in step with the device. registerToken
 * fetches the token from FirebaseMessaging, writes it through FirestoreRepository and reads the
 * user back to check that fcmToken is set; unregisterToken writes null instead. Each runs in its
 * own IO coroutine whose Job is discarded, so callers cannot wait for the write, and failures are
 * only logged.
 */
package com.example.crowdsolver.data.fcm

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Manager to get and store FCM token
 */
class FcmTokenManager(
    private val firestoreRepository: FirestoreRepository
) {
    /**
     * Get FCM token and store it in Firestore, then read it back to verify.
     */
    fun registerToken(userId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("CrowdSolver", "Registering FCM token for user: $userId")
                // await suspends on the Task until the token arrives and throws if the task fails,
                // sending control to the catch block.
                val token = FirebaseMessaging.getInstance().token.await()
                // Only the first 20 characters reach the log, keeping the full token out of it.
                Log.d("CrowdSolver", "FCM Token retrieved: ${token.take(20)}...")
                firestoreRepository.updateUserFcmToken(userId, token)
                Log.d("CrowdSolver", "FCM Token stored in Firestore for user: $userId")
                val user = firestoreRepository.getUser(userId)
                // This only confirms some token is present, not that it equals the one just
                // written.
                if (user?.fcmToken != null) {
                    Log.d("CrowdSolver", "FCM token verified in Firestore")
                } else {
                    Log.w("CrowdSolver", "WARNING: FCM token not found after storing for user: $userId")
                }
            } catch (e: Exception) {
                Log.e("CrowdSolver", "Error getting FCM token: ${e.message}", e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Remove FCM token when user logs out.
     */
    fun unregisterToken(userId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Passing null as the token is how it gets cleared;
                // FcmNotificationSender.sendNotificationToUser skips any user whose fcmToken reads
                // back as null.
                firestoreRepository.updateUserFcmToken(userId, null)
                Log.d("CrowdSolver", "FCM Token removed from Firestore for user: $userId")
            } catch (e: Exception) {
                Log.e("CrowdSolver", "Error removing FCM token: ${e.message}", e)
            }
        }
    }
}
