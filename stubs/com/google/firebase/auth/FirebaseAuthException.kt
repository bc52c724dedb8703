// Stand-in for the Firebase SDK exception classes of com.google.firebase.auth, written for this app
// (in-memory build without Firebase).
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** Sign-up with an email that already has an account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** Sign-in with an unknown email or a wrong password. */
class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
