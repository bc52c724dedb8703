package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Notification
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirestoreRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    private val usersCollection = firestore.collection("users")
    private val notificationsCollection = firestore.collection("notifications")

    companion object

    /**
     * Sets a user's reputation in Firestore, creating the user document if it does not exist.
     * 
     * @param userId The user's ID
     * @param reputation The new reputation value
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun updateUserReputationDirectly(userId: String, reputation: Int): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            
            // The read and the write share one transaction, so the exists check and the write see
            // the same document state. update would fail on a missing document, which is why the
            // set branch is needed.
            firestore.runTransaction { transaction ->
                val userDoc = transaction.get(userRef)
                if (!userDoc.exists()) {
                    // A new user document gets empty name and email so those fields are present.
                    transaction.set(
                        userRef,
                        mapOf("reputation" to reputation, "name" to "", "email" to "")
                    )
                } else {
                    transaction.update(userRef, "reputation", reputation)
                }
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error updating reputation directly", e)
            Result.failure(e)
        }
    }

    /**
     * Updates user badges in Firestore.
     * 
     * @param userId The user's ID
     * @param badges The list of badges to update
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun updateUserBadges(userId: String, badges: List<Badge>): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            
            firestore.runTransaction { transaction ->
                val badgeNames = badges.map { it.name }
                // This replaces the whole badges array with the given names, so an empty list
                // clears it. If the user document is missing, update throws and a failure Result
                // is returned.
                transaction.update(userRef, "badges", badgeNames)
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error updating badges for user $userId", e)
            Result.failure(e)
        }
    }

    /**
     * Updates user login streak and last login date in Firestore.
     * 
     * @param userId The user's ID
     * @param streak The new login streak value
     * @param lastLoginDate The timestamp of the last login
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun updateUserLoginStreak(userId: String, streak: Int, lastLoginDate: Long): Result<Unit> {
        return try {
            val userRef = usersCollection.document(userId)
            
            // Both fields are written in one transaction, so they change together or not at all.
            firestore.runTransaction { transaction ->
                transaction.update(userRef, "loginStreak", streak)
                transaction.update(userRef, "lastLoginDate", lastLoginDate)
            }.await()
            
            Result.success(Unit)
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error updating login streak for user $userId", e)
            Result.failure(e)
        }
    }

    /**
     * Creates a notification in Firestore.
     * 
     * @param notification The notification to create
     * @return Result containing the notification ID on success, or an exception on failure
     */
    suspend fun createNotification(notification: Notification): Result<String> {
        return try {
            android.util.Log.d("CrowdSolver", "Creating notification: userId=${notification.userId}, type=${notification.type}, title=${notification.title}")
            val notificationData = FirestoreConverters.toFirestoreMap(notification)
            android.util.Log.d("CrowdSolver", "Notification map: $notificationData")
            // add assigns a generated document ID, which is returned to the caller.
            val documentRef = notificationsCollection.add(notificationData).await()
            android.util.Log.d("CrowdSolver", "Notification created successfully with ID: ${documentRef.id}")
            Result.success(documentRef.id)
        } catch (e: Exception) {
            android.util.Log.e("CrowdSolver", "Error creating notification: ${e.message}", e)
            android.util.Log.e("CrowdSolver", "Exception type: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }

    /**
     * Gets a Flow of notifications for a specific user.
     * 
     * @param userId The user's ID
     * @return Flow of List<Notification> with real-time updates
     */
    fun getNotificationsStream(userId: String): Flow<List<Notification>> = callbackFlow {
        val listener = notificationsCollection
            .whereEqualTo("userId", userId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Don't emit anything on error
                    return@addSnapshotListener
                }
                
                // Documents that fromFirestore maps to null are dropped, and the rest are ordered
                // newest first by createdAt. The listener error is returned from early, so the
                // stream stays open but emits nothing for that event.
                val notifications = snapshot?.documents?.mapNotNull { doc ->
                    Notification.fromFirestore(doc)
                }?.sortedByDescending { it.createdAt } ?: emptyList()
                
                // Only emit if we have notifications - never emit empty lists
                if (notifications.isNotEmpty()) {
                    // trySend is used because the snapshot callback is not a coroutine and cannot
                    // suspend. Its result is ignored.
                    trySend(notifications)
                }
            }
        
        // This keeps the flow open until the collector cancels. Removing the listener then stops
        // Firestore from delivering further snapshots.
        awaitClose {
            listener.remove()
        }
    }

    /**
     * Marks a notification as read.
     * 
     * @param notificationId The notification's ID
     * @return Result containing Unit on success, or an exception on failure
     */
    suspend fun markNotificationAsRead(notificationId: String): Result<Unit> {
        return try {
            notificationsCollection.document(notificationId)
                .update("read", true)
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Gets the count of unread notifications for a user.
     * 
     * @param userId The user's ID
     * @return The count of unread notifications
     */
    suspend fun getUnreadNotificationCount(userId: String): Int {
        return try {
            // Documents without a read field do not match read == false and are not counted.
            val snapshot = notificationsCollection
                .whereEqualTo("userId", userId)
                .whereEqualTo("read", false)
                .get()
                .await()
            snapshot.size()
        } catch (e: Exception) {
            // A failed query also yields 0, the same as having no unread notifications.
            0
        }
    }
}
