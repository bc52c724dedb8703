/*
 * Checks AuthRepository end to end against the shared FirebaseStubs state. One test signs up,
 * which also signs in and writes a users document. It then signs out and signs back in with the
 * same credentials. The other test shows that a wrong password or an email already in use gives a
 * failed Result. A wrong password also leaves nobody signed in.
 */
package com.example.crowdsolver.data.auth

import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.google.firebase.FirebaseStubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    @Before
    fun setUp() = FirebaseStubs.reset()

    @Test
    fun signUpCreatesTheUserDocumentAndSignInFindsTheAccount() = runBlocking {
        val auth = AuthRepository()

        val uid = auth.signUp("Ada", "ada@example.com", "secret1").getOrThrow()

        assertTrue(auth.isAuthenticated())
        assertEquals(uid, auth.currentUserId)
        assertEquals("Ada", auth.getCurrentUser()?.displayName)
        // Read back through FirestoreRepository, which shows that signUp itself stored the name
        // and a starting reputation of 0.
        val user = FirestoreRepository().getUser(uid)!!
        assertEquals("Ada", user.name)
        assertEquals(0, user.reputation)

        auth.signOut()
        assertNull(auth.getCurrentUserId())
        assertEquals(uid, auth.signIn("ada@example.com", "secret1").getOrThrow())
        assertEquals(uid, auth.getCurrentUserId())
    }

    @Test
    fun wrongPasswordAndTakenEmailFail() = runBlocking {
        val auth = AuthRepository()
        auth.signUp("Ada", "ada@example.com", "secret1").getOrThrow()
        auth.signOut()

        // Sign-out came first, so isAuthenticated afterwards shows that the failed sign-in did not
        // sign anyone in.
        assertTrue(auth.signIn("ada@example.com", "wrong").isFailure)
        assertFalse(auth.isAuthenticated())
        assertTrue(auth.signUp("Other", "ada@example.com", "secret2").isFailure)
    }
}
