// Stand-in for the Firebase SDK class com.google.firebase.firestore.FirebaseFirestore, written for
// this app (in-memory build without Firebase): one shared in-memory database per process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    /**
     * Runs [function] with the store locked, so nothing else changes it meanwhile; its writes are
     * applied together when it returns, and the Task gives its return value. If it throws, or a
     * write fails, nothing is written and the Task fails with that exception.
     */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> {
        val result = try {
            synchronized(FirestoreStore.lock) {
                val transaction = Transaction()
                val value = function.apply(transaction)
                FirestoreStore.commit(transaction.writes)
                value
            }
        } catch (e: Exception) {
            return Tasks.forException(e)
        } finally {
            FirestoreStore.notifyListeners()
        }
        return Tasks.forResult(result)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
