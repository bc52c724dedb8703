// Stand-in for the Firebase SDK class com.google.firebase.FirebaseException, written for this app
// (in-memory build without Firebase): the base of the stand-ins' Firestore and Auth errors.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
