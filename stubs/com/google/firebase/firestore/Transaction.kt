// Stand-in for the Firebase SDK class com.google.firebase.firestore.Transaction, written for this app
// (in-memory build without Firebase): reads see the store as it is, writes are collected and applied
// together when the transaction's function returns.
package com.google.firebase.firestore

class Transaction internal constructor() {

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = ArrayList<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) {
            throw FirebaseFirestoreException(
                "Firestore transactions require all reads to be executed before all writes.",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT
            )
        }
        return documentRef.snapshotNow()
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction {
        writes += Write.Set(documentRef, FirestoreValues.normalizeData(data))
        return this
    }

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction {
        writes += Write.Update(documentRef, listOf(field to FirestoreValues.normalize(value, topLevel = true)))
        return this
    }
}
