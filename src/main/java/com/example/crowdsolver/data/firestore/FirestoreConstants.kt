/*
 * Firestore collection names used by the repositories; AuthRepository writes users/{uid} under
 * USERS_COLLECTION.
 */
package com.example.crowdsolver.data.firestore

/**
 * Firestore collection names.
 */
object FirestoreConstants {
    const val PROBLEMS_COLLECTION = "problems"
    const val REPLIES_COLLECTION = "replies"
    const val USERS_COLLECTION = "users"
    const val NOTIFICATIONS_COLLECTION = "notifications"
}
