/*
 * Wraps a Firestore snapshot listener in a Flow that emits the user's converted notifications on
 * every change. Listener errors and query-setup failures emit an empty list instead of closing the
 * flow. Documents that fail conversion are dropped. The listener is removed when the collector
 * cancels.
 */
package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Notification
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Notifications for [userId], newest first (max 50). */
fun FirestoreRepository.getNotificationsStream(userId: String): Flow<List<Notification>> = callbackFlow {
    // Declared outside the try so awaitClose can remove it; it stays null if setup throws, and
    // then remove is skipped.
    var listener: ListenerRegistration? = null
    try {
        Log.d("CrowdSolver", "Setting up notifications listener for userId: $userId")
        val query: Query = notificationsCollection
            .whereEqualTo("userId", userId)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(50)
        listener = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("CrowdSolver", "Error loading notifications: ${error.message}", error)
                Log.e("CrowdSolver", "Error code: ${error.code}", error)
                Log.e("CrowdSolver", "Error details: ${error.localizedMessage}", error)
                // An empty list marks the failure for collectors without closing the flow.
                trySend(emptyList())
                return@addSnapshotListener
            }
            Log.d("CrowdSolver", "Notifications snapshot received, document count: ${snapshot?.documents?.size ?: 0}")
            // A null snapshot gives an empty list; for example, 50 documents with 2 unconvertible
            // ones emit 48 notifications.
            val notifications = snapshot?.documents?.mapNotNull { 
                try {
                    FirestoreConverters.toNotification(it)
                } catch (e: Exception) {
                    Log.e("CrowdSolver", "Error converting notification: ${e.message}", e)
                    null
                }
            } ?: emptyList()
            Log.d("CrowdSolver", "Successfully converted ${notifications.size} notifications")
            trySend(notifications)
        }
    } catch (e: Exception) {
        Log.e("CrowdSolver", "Error setting up notifications listener: ${e.message}", e)
        Log.e("CrowdSolver", "Exception type: ${e.javaClass.simpleName}", e)
        trySend(emptyList())
    } finally {
        // Because awaitClose sits in finally, the flow suspends until cancellation even after a
        // setup failure instead of completing.
        awaitClose {
            Log.d("CrowdSolver", "Closing notifications listener")
            listener?.remove()
        }
    }
}
