// Stand-in for the Firebase SDK classes com.google.firebase.firestore.DocumentSnapshot and
// QuerySnapshot, written for this app (in-memory build without Firebase). Numbers read back as Long
// or Double and dates as com.google.firebase.Timestamp, as Firestore returns them; every read is a
// copy of the stored value.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val rawData: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists(): Boolean = rawData != null

    /** All fields (a copy), or null if the document does not exist. */
    val data: Map<String, Any?>?
        @Suppress("UNCHECKED_CAST")
        get() = rawData?.let { FirestoreValues.copy(it) as Map<String, Any?> }

    /** The field at [field] (a dotted path reaches into maps), or null if absent. */
    fun get(field: String): Any? {
        val data = rawData ?: return null
        val value = FirestoreValues.field(data, field)
        return if (value === FirestoreValues.MISSING) null else FirestoreValues.copy(value)
    }

    private inline fun <reified T> typed(field: String, typeName: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a $typeName")
    }

    fun getString(field: String): String? = typed(field, "java.lang.String")

    fun getLong(field: String): Long? = typed<Number>(field, "java.lang.Number")?.toLong()

    fun getBoolean(field: String): Boolean? = typed(field, "java.lang.Boolean")

    fun getTimestamp(field: String): Timestamp? = typed(field, "com.google.firebase.Timestamp")

    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()

    override fun toString(): String = "DocumentSnapshot(${reference.path}, $rawData)"
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun size(): Int = documents.size
}
