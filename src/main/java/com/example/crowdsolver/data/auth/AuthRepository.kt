package com.example.crowdsolver.data.auth

import android.util.Log
import com.example.crowdsolver.data.fcm.FcmTokenManager
import com.example.crowdsolver.data.firestore.FirestoreConstants
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Email and password accounts on Firebase Auth, plus the users/{uid} document the app reads
 */
class AuthRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    // Same value as getCurrentUserId(); the JVM name keeps the two apart.
    @get:JvmName("currentUserIdProperty")
    val currentUserId: String?
        get() = auth.currentUser?.uid

    fun getCurrentUserId(): String? = auth.currentUser?.uid

    fun getCurrentUser(): FirebaseUser? = auth.currentUser

    fun isAuthenticated(): Boolean = auth.currentUser != null

    /**
     * Creates the account (which signs it in), sets its display name, creates its user document
     * and stores this device's push token on it. Returns the new uid.
     */
    suspend fun signUp(name: String, email: String, password: String): Result<String> {
        return try {
            val user = auth.createUserWithEmailAndPassword(email, password).await().user
                ?: throw Exception("Sign-up returned no user")
            user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build()).await()
            // The fields ProfileViewModel writes for a missing user. No lastLoginDate, so the
            // first login counts as a new day and starts the streak at 1.
            firestore.collection(FirestoreConstants.USERS_COLLECTION).document(user.uid).set(
                mapOf(
                    "name" to name,
                    "email" to email,
                    "reputation" to 0,
                    "badges" to emptyList<String>(),
                    "loginStreak" to 0
                )
            ).await()
            Log.d("CrowdSolver", "Signed up user: ${user.uid}")
            FcmTokenManager(FirestoreRepository(firestore)).registerToken(user.uid)
            Result.success(user.uid)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Sign-up failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Returns the signed-in uid and stores this device's push token on the user; a wrong password
     * or unknown email is a failure.
     */
    suspend fun signIn(email: String, password: String): Result<String> {
        return try {
            val user = auth.signInWithEmailAndPassword(email, password).await().user
                ?: throw Exception("Sign-in returned no user")
            FcmTokenManager(FirestoreRepository(firestore)).registerToken(user.uid)
            Result.success(user.uid)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Sign-in failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Removes this device's push token from the user, then signs out.
     */
    fun signOut() {
        currentUserId?.let { FcmTokenManager(FirestoreRepository(firestore)).unregisterToken(it) }
        auth.signOut()
    }
}
