// Stand-in for the small Firebase SDK types of com.google.firebase.firestore (EventListener,
// ListenerRegistration, FieldValue, FieldPath, FirebaseFirestoreException), written for this app
// (in-memory build without Firebase).
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    /** Stops the listener; it gets no further events. */
    fun remove()
}

class FieldValue private constructor() {
    companion object {
        internal val DELETE = FieldValue()

        /** In update(), removes the field. */
        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}

/** A field path; [field] null stands for the document id. */
class FieldPath private constructor(internal val field: String?) {
    companion object {
        private val DOCUMENT_ID = FieldPath(null)

        @JvmStatic
        fun documentId(): FieldPath = DOCUMENT_ID
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, ABORTED, FAILED_PRECONDITION, UNAVAILABLE }
}
