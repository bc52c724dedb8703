// Stand-in for the Firebase SDK classes com.google.firebase.auth.FirebaseAuth, FirebaseUser,
// AuthResult and UserProfileChangeRequest, written for this app (in-memory build without Firebase):
// email/password accounts are kept in memory for the life of the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String)

    private val lock = Any()
    private val accounts = HashMap<String, Account>() // by lower-case email

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Unlike Firebase Auth, which rejects a malformed email or a password under six characters,
     * this stub accepts any email and password and returns a Task that is already complete.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(lock) {
        val key = email.trim().lowercase()
        if (accounts.containsKey(key)) {
            return Tasks.forException(
                FirebaseAuthUserCollisionException(
                    "ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."
                )
            )
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), key)
        accounts[key] = Account(user, password)
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(lock) {
        val account = accounts[email.trim().lowercase()]
        if (account == null || account.password != password) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_CREDENTIAL",
                    "The email address or password is incorrect."
                )
            )
        }
        currentUser = account.user
        Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    /** Stand-in only: forgets all accounts and signs out (FirebaseStubs.reset). */
    internal fun clear() = synchronized(lock) {
        accounts.clear()
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {

    @Volatile
    var displayName: String? = null
        private set

    /**
     * The name is set at once and the returned Task is already complete, whereas the SDK completes
     * it only after the server answers.
     */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void?> {
        if (request.displayNameSet) displayName = request.displayName
        return Tasks.forResult(null)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class UserProfileChangeRequest private constructor(
    val displayName: String?,
    internal val displayNameSet: Boolean
) {
    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        fun setDisplayName(displayName: String?): Builder {
            this.displayName = displayName
            displayNameSet = true
            return this
        }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName, displayNameSet)
    }
}
