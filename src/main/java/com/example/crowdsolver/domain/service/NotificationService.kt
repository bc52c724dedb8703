/*
 * Turns community events (replies, nested replies, accepted solutions, upvotes, level-ups and
 * badge unlocks) into stored notification records and matching push messages. Each public method
 * builds a Notification for one recipient and passes it to FirestoreRepository.createNotification
 * on a background coroutine. Only when that returns a successful Result does it forward the same
 * title, message, type name and references to FcmV1NotificationSender. The repository and the
 * sender built from it are the only shared state, and the methods need no call order among
 * themselves. Every method returns at once, so callers never learn whether storing or pushing
 * worked; failures only reach the log.
 */
package com.example.crowdsolver.domain.service

import com.example.crowdsolver.data.fcm.FcmV1NotificationSender
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Notification
import com.example.crowdsolver.data.model.NotificationType
import com.example.crowdsolver.data.model.UserLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Helper service to create notifications and send push notifications
 */
class NotificationService(
    private val firestoreRepository: FirestoreRepository
) {
    /**
     * Built once per service instance from the same repository instance that stores the records,
     * so every method here shares this one sender.
     */
    private val fcmNotificationSender = FcmV1NotificationSender(firestoreRepository)
    /**
     * Create a notification when someone replies to a problem
     */
    fun notifyProblemAuthorOnReply(
        problemAuthorId: String,
        replyAuthorName: String,
        problemId: String,
        problemTitle: String,
        replyId: String
    ) {
        // A new IO-dispatched scope is created on each call and is not tied to any lifecycle, so
        // the method returns before anything is written and the work keeps running after the
        // caller moves on.
        CoroutineScope(Dispatchers.IO).launch {
            // The try covers both the write and the push, so an exception thrown by either is
            // logged here instead of escaping the launched coroutine.
            try {
                android.util.Log.d("CrowdSolver", "Creating notification for problem author: $problemAuthorId")
                
                // The preview keeps the first 50 characters of the title and appends "..." only
                // when something was cut: a 60-character title shows 50 characters plus "...",
                // while a title of exactly 50 is shown whole. read starts false and createdAt is
                // the device clock in epoch milliseconds.
                val notification = Notification(
                    userId = problemAuthorId,
                    type = NotificationType.REPLY_TO_PROBLEM,
                    title = "New reply to your problem",
                    message = "$replyAuthorName replied to your problem: ${problemTitle.take(50)}${if (problemTitle.length > 50) "..." else ""}",
                    referenceId = problemId,
                    replyId = replyId,
                    createdAt = System.currentTimeMillis(),
                    read = false
                )
                
                // The record is written first and the push below is sent only on success, so a
                // failed write never produces a push without a stored notification.
                val result = firestoreRepository.createNotification(notification)
                if (result.isSuccess) {
                    // On success the Result carries the new record's id, which is used here only
                    // for logging.
                    val notificationId = result.getOrNull()
                    android.util.Log.d("CrowdSolver", "Notification created successfully with ID: $notificationId")
                    // Send FCM push notification
                    fcmNotificationSender.sendNotificationToUser(
                        userId = problemAuthorId,
                        title = notification.title,
                        message = notification.message,
                        type = notification.type.name,
                        referenceId = notification.referenceId,
                        replyId = notification.replyId
                    )
                } else {
                    // The failure Result is read with safe calls and the error is only logged;
                    // nothing is retried and the caller is not told.
                    val exception = result.exceptionOrNull()
                    android.util.Log.e("CrowdSolver", "Failed to create notification: ${exception?.message}")
                    android.util.Log.e("CrowdSolver", "Exception type: ${exception?.javaClass?.simpleName}")
                    exception?.printStackTrace()
                }
            } catch (e: Exception) {
                android.util.Log.e("CrowdSolver", "Error creating notification", e)
            }
        }
    }
    
    /**
     * Create a notification when someone replies to a reply
     */
    fun notifyReplyAuthorOnNestedReply(
        replyAuthorId: String,
        nestedReplyAuthorName: String,
        problemId: String,
        replyId: String,
        replyContent: String
    ) {
        // Follows the same launch, store-then-push and logging flow as the problem-reply path, but
        // quotes the content of the reply being answered instead of the problem title.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("CrowdSolver", "Creating notification for reply author: $replyAuthorId")
                
                // The type is REPLY_TO_PROBLEM, the same as for a direct reply to a problem, so
                // the two cases differ only in title and message text and look alike to anything
                // that reads the type name. referenceId stays the problem id, and replyId is
                // whatever the caller passed.
                val notification = Notification(
                    userId = replyAuthorId,
                    type = NotificationType.REPLY_TO_PROBLEM,
                    title = "New reply to your comment",
                    message = "$nestedReplyAuthorName replied to your comment: ${replyContent.take(50)}${if (replyContent.length > 50) "..." else ""}",
                    referenceId = problemId,
                    replyId = replyId,
                    createdAt = System.currentTimeMillis(),
                    read = false
                )
                
                val result = firestoreRepository.createNotification(notification)
                if (result.isSuccess) {
                    val notificationId = result.getOrNull()
                    android.util.Log.d("CrowdSolver", "Notification created successfully with ID: $notificationId")
                    // Send FCM push notification
                    fcmNotificationSender.sendNotificationToUser(
                        userId = replyAuthorId,
                        title = notification.title,
                        message = notification.message,
                        type = notification.type.name,
                        referenceId = notification.referenceId,
                        replyId = notification.replyId
                    )
                } else {
                    val exception = result.exceptionOrNull()
                    android.util.Log.e("CrowdSolver", "Failed to create notification: ${exception?.message}")
                    android.util.Log.e("CrowdSolver", "Exception type: ${exception?.javaClass?.simpleName}")
                    exception?.printStackTrace()
                }
            } catch (e: Exception) {
                android.util.Log.e("CrowdSolver", "Error creating notification", e)
            }
        }
    }
    
    /**
     * Create a notification when a problem is marked as solved
     */
    fun notifyReplyAuthorOnSolution(
        replyAuthorId: String,
        problemId: String,
        problemTitle: String,
        replyId: String
    ) {
        // This is the only method that rejects a blank recipient id, and the check runs before
        // launching, so no coroutine starts and nothing is stored or pushed. An id made only of
        // spaces also counts as blank.
        if (replyAuthorId.isBlank()) {
            android.util.Log.w("CrowdSolver", "Reply author ID is blank, skipping solution notification")
            return
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("CrowdSolver", "Creating solution notification for reply author: $replyAuthorId, problemId: $problemId, replyId: $replyId")
                
                // The problem title is quoted in double quotes with the same 50-character cut; a
                // 70-character title shows its first 50 characters and "..." before the closing
                // quote.
                val notification = Notification(
                    userId = replyAuthorId,
                    type = NotificationType.REPLY_MARKED_SOLVED,
                    title = "Your reply was marked as solution!",
                    message = "The problem \"${problemTitle.take(50)}${if (problemTitle.length > 50) "..." else ""}\" has been solved with your reply.",
                    referenceId = problemId,
                    replyId = replyId,
                    createdAt = System.currentTimeMillis(),
                    read = false
                )
                
                android.util.Log.d("CrowdSolver", "Notification object created: userId=${notification.userId}, type=${notification.type}, referenceId=${notification.referenceId}")
                
                val result = firestoreRepository.createNotification(notification)
                if (result.isSuccess) {
                    val notificationId = result.getOrNull()
                    android.util.Log.d("CrowdSolver", "Solution notification created successfully with ID: $notificationId")
                    
                    // Send FCM push notification
                    android.util.Log.d("CrowdSolver", "Sending FCM push notification to user: $replyAuthorId")
                    android.util.Log.d("CrowdSolver", "Notification details: title=${notification.title}, message=${notification.message}, type=${notification.type.name}")
                    // Reached only after the record exists. The log line after this call shows
                    // that the call returned, not that any device received the push.
                    fcmNotificationSender.sendNotificationToUser(
                        userId = replyAuthorId,
                        title = notification.title,
                        message = notification.message,
                        type = notification.type.name,
                        referenceId = notification.referenceId,
                        replyId = notification.replyId
                    )
                    android.util.Log.d("CrowdSolver", "FCM notification send call completed")
                } else {
                    val exception = result.exceptionOrNull()
                    android.util.Log.e("CrowdSolver", "Failed to create solution notification: ${exception?.message}")
                    android.util.Log.e("CrowdSolver", "Exception type: ${exception?.javaClass?.simpleName}")
                    exception?.printStackTrace()
                }
            } catch (e: Exception) {
                android.util.Log.e("CrowdSolver", "Error creating solution notification", e)
                // Besides the Log.e entry, the stack trace is also printed, which only this
                // method's outer catch does.
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Create a notification when someone upvotes a reply
     */
    fun notifyReplyAuthorOnUpvote(
        replyAuthorId: String,
        upvoterName: String,
        problemId: String,
        replyId: String,
        replyContent: String
    ) {
        // Each call stores and pushes a separate notification, so repeated upvote calls for the
        // same reply produce repeated records; nothing here filters duplicates.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("CrowdSolver", "Creating upvote notification for reply author: $replyAuthorId")
                
                // The preview comes from the reply content with the same 50-character cut, and the
                // UPVOTE type marks it apart from reply notifications.
                val notification = Notification(
                    userId = replyAuthorId,
                    type = NotificationType.UPVOTE,
                    title = "Your reply got an upvote!",
                    message = "$upvoterName upvoted your reply: ${replyContent.take(50)}${if (replyContent.length > 50) "..." else ""}",
                    referenceId = problemId,
                    replyId = replyId,
                    createdAt = System.currentTimeMillis(),
                    read = false
                )
                
                val result = firestoreRepository.createNotification(notification)
                if (result.isSuccess) {
                    val notificationId = result.getOrNull()
                    android.util.Log.d("CrowdSolver", "Upvote notification created successfully with ID: $notificationId")
                    // Send FCM push notification
                    fcmNotificationSender.sendNotificationToUser(
                        userId = replyAuthorId,
                        title = notification.title,
                        message = notification.message,
                        type = notification.type.name,
                        referenceId = notification.referenceId,
                        replyId = notification.replyId
                    )
                } else {
                    // Unlike the reply and solution paths, this failure branch does not log the
                    // exception's class name.
                    val exception = result.exceptionOrNull()
                    android.util.Log.e("CrowdSolver", "Failed to create upvote notification: ${exception?.message}")
                    exception?.printStackTrace()
                }
            } catch (e: Exception) {
                android.util.Log.e("CrowdSolver", "Error creating upvote notification", e)
            }
        }
    }
    
    /**
     * Create a notification when a user levels up
     */
    fun notifyLevelUp(userId: String, newLevel: UserLevel) {
        // Same fire-and-forget flow, keyed only by the user and the level's displayName.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("CrowdSolver", "Creating level up notification for user: $userId, level: ${newLevel.displayName}")
                
                // A level-up is not tied to a problem or reply, so referenceId is set empty and
                // replyId null, and both go unchanged into the push call. The title includes
                // escaped characters written as a surrogate pair.
                val notification = Notification(
                    userId = userId,
                    type = NotificationType.LEVEL_UP,
                    title = "Level Up! \uD83C\uDF89",
                    message = "Congratulations! You've reached ${newLevel.displayName} level!",
                    referenceId = "",
                    replyId = null,
                    createdAt = System.currentTimeMillis(),
                    read = false
                )
                
                // The success branch logs no id because nothing here uses the new record's id.
                val result = firestoreRepository.createNotification(notification)
                if (result.isSuccess) {
                    android.util.Log.d("CrowdSolver", "Level up notification created successfully")
                    // Send FCM push notification
                    fcmNotificationSender.sendNotificationToUser(
                        userId = userId,
                        title = notification.title,
                        message = notification.message,
                        type = notification.type.name,
                        referenceId = notification.referenceId,
                        replyId = notification.replyId
                    )
                } else {
                    // Only the exception message is logged here, with no class name and no stack
                    // trace.
                    val exception = result.exceptionOrNull()
                    android.util.Log.e("CrowdSolver", "Failed to create level up notification: ${exception?.message}")
                }
            } catch (e: Exception) {
                android.util.Log.e("CrowdSolver", "Error creating level up notification", e)
            }
        }
    }
    
    /**
     * Create a notification when a user unlocks a badge
     */
    fun notifyBadgeUnlocked(userId: String, badge: Badge) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                android.util.Log.d("CrowdSolver", "Creating badge unlock notification for user: $userId, badge: ${badge.displayName}")
                
                // The message joins the badge's displayName and description, so an empty
                // description leaves the text ending in ": ". As with level-ups, no problem or
                // reply is referenced.
                val notification = Notification(
                    userId = userId,
                    type = NotificationType.BADGE_UNLOCKED,
                    title = "Badge Unlocked! \uD83C\uDFC6",
                    message = "You've earned the \"${badge.displayName}\" badge: ${badge.description}",
                    referenceId = "",
                    replyId = null,
                    createdAt = System.currentTimeMillis(),
                    read = false
                )
                
                // As everywhere else, the push is sent only if this write succeeds.
                val result = firestoreRepository.createNotification(notification)
                if (result.isSuccess) {
                    android.util.Log.d("CrowdSolver", "Badge unlock notification created successfully")
                    // Send FCM push notification
                    fcmNotificationSender.sendNotificationToUser(
                        userId = userId,
                        title = notification.title,
                        message = notification.message,
                        type = notification.type.name,
                        referenceId = notification.referenceId,
                        replyId = notification.replyId
                    )
                } else {
                    val exception = result.exceptionOrNull()
                    // A failed write only logs the message and skips the push.
                    android.util.Log.e("CrowdSolver", "Failed to create badge unlock notification: ${exception?.message}")
                }
            } catch (e: Exception) {
                // Anything thrown while building, storing or pushing is logged with its throwable
                // and then dropped.
                android.util.Log.e("CrowdSolver", "Error creating badge unlock notification", e)
            }
        }
    }
}
