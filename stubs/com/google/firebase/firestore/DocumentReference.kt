// Stand-in for the Firebase SDK class com.google.firebase.firestore.DocumentReference, written for
// this app (in-memory build without Firebase).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collection: String,
    val id: String
) {
    val path: String get() = "$collection/$id"

    internal fun snapshotNow(): DocumentSnapshot =
        DocumentSnapshot(this, FirestoreStore.read(collection, id))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshotNow())

    /** Replaces the document with [data] (creating it if needed). */
    fun set(data: Map<String, Any?>): Task<Void?> = write { Write.Set(this, FirestoreValues.normalizeData(data)) }

    /** Sets one field (a dotted path reaches into maps); fails with NOT_FOUND if the document is missing. */
    fun update(field: String, value: Any?): Task<Void?> =
        write { Write.Update(this, listOf(field to FirestoreValues.normalize(value, topLevel = true))) }

    fun delete(): Task<Void?> = write { Write.Delete(this) }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        FirestoreStore.addListener(SnapshotRegistration({ snapshotNow() }, listener))

    private inline fun write(make: () -> Write): Task<Void?> = try {
        FirestoreStore.commit(listOf(make()))
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = "DocumentReference($path)"
}
