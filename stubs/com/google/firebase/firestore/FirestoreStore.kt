// Part of the stand-in for the Firebase SDK's Firestore (com.google.firebase.firestore), written for
// this app: the in-memory document store shared by the process, value conversion and ordering as
// Firestore stores and compares values, and the snapshot listeners. Not an SDK class.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

internal object FirestoreStore {
    /** Guards [collections]; a transaction holds it for its whole run. */
    val lock = Any()

    /** Serialises listener deliveries so each listener sees the changes in order. */
    private val dispatchLock = Any()

    /** collection name -> document id -> fields (deep, never mutated once stored). */
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    private val listeners = CopyOnWriteArrayList<SnapshotRegistration<*>>()

    fun read(collection: String, id: String): Map<String, Any?>? = synchronized(lock) {
        collections[collection]?.get(id)
    }

    fun documents(collection: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        collections[collection]?.map { it.key to it.value } ?: emptyList()
    }

    /**
     * Applies [writes] together: all of them or, if one fails (update of a missing document),
     * none. Listeners are told afterwards unless the caller still holds the lock (a transaction
     * tells them when it ends).
     */
    fun commit(writes: List<Write>) {
        synchronized(lock) {
            val staged = HashMap<DocumentReference, Map<String, Any?>?>()
            for (write in writes) {
                val ref = write.ref
                val current = if (staged.containsKey(ref)) staged[ref] else read(ref.collection, ref.id)
                staged[ref] = when (write) {
                    is Write.Set -> write.data
                    is Write.Delete -> null
                    is Write.Update -> {
                        if (current == null) {
                            throw FirebaseFirestoreException(
                                "NOT_FOUND: No document to update: ${ref.path}",
                                FirebaseFirestoreException.Code.NOT_FOUND
                            )
                        }
                        applyUpdates(current, write.fields)
                    }
                }
            }
            for ((ref, data) in staged) {
                if (data == null) {
                    collections[ref.collection]?.remove(ref.id)
                } else {
                    collections.getOrPut(ref.collection) { LinkedHashMap() }[ref.id] = data
                }
            }
        }
        notifyListeners()
    }

    private fun applyUpdates(current: Map<String, Any?>, fields: List<Pair<String, Any?>>): Map<String, Any?> {
        val result = FirestoreValues.mutableCopy(current)
        for ((path, value) in fields) {
            val parts = path.split('.')
            var map = result
            for (part in parts.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                val next = map[part] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[part] = it }
                map = next
            }
            if (value === FieldValue.DELETE) map.remove(parts.last()) else map[parts.last()] = value
        }
        return result
    }

    fun <T> addListener(registration: SnapshotRegistration<T>): ListenerRegistration {
        listeners.add(registration)
        synchronized(dispatchLock) { registration.deliver() }
        return registration
    }

    fun removeListener(registration: SnapshotRegistration<*>) {
        listeners.remove(registration)
    }

    fun notifyListeners() {
        if (Thread.holdsLock(lock)) return // inside a transaction: told when it ends
        synchronized(dispatchLock) {
            for (registration in listeners) registration.deliver()
        }
    }

    fun reset() {
        synchronized(lock) { collections.clear() }
        listeners.forEach { it.removed = true }
        listeners.clear()
    }
}

internal sealed class Write(val ref: DocumentReference) {
    class Set(ref: DocumentReference, val data: Map<String, Any?>) : Write(ref)
    class Update(ref: DocumentReference, val fields: List<Pair<String, Any?>>) : Write(ref)
    class Delete(ref: DocumentReference) : Write(ref)
}

/** A snapshot listener: [compute] reads the current result, delivered only when it changed. */
internal class SnapshotRegistration<T>(
    private val compute: () -> T,
    private val listener: EventListener<T>
) : ListenerRegistration {
    @Volatile
    var removed = false
    private var last: Any? = null
    private var delivered = false

    fun deliver() {
        if (removed) return
        val value = synchronized(FirestoreStore.lock) { compute() }
        val key = FirestoreValues.snapshotKey(value)
        if (delivered && key == last) return
        delivered = true
        last = key
        listener.onEvent(value, null)
    }

    override fun remove() {
        removed = true
        FirestoreStore.removeListener(this)
    }
}

internal object FirestoreValues {
    /** Marks a field that a document lacks (distinct from a stored null). */
    val MISSING = Any()

    /** Converts a written value into the form Firestore stores (and later returns). */
    fun normalize(value: Any?, topLevel: Boolean = false): Any? = when (value) {
        null -> null
        is FieldValue -> if (topLevel) value else throw IllegalArgumentException(
            "FieldValue.delete() can only appear at the top level of your update data"
        )
        is Boolean, is String, is Timestamp, is Long, is Double, is DocumentReference -> value
        is Int -> value.toLong()
        is Short -> value.toLong()
        is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { out ->
            for ((k, v) in value) {
                require(k is String) { "Map keys must be strings, got $k" }
                out[k] = normalize(v)
            }
        }
        is List<*> -> value.mapTo(ArrayList()) { normalize(it) }
        is Array<*> -> value.mapTo(ArrayList()) { normalize(it) }
        else -> throw IllegalArgumentException(
            "Could not serialize object of type ${value.javaClass.name} (the stand-in stores maps, lists and plain values)"
        )
    }

    fun normalizeData(data: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in data) {
            val value = normalize(v, topLevel = true)
            require(value !is FieldValue) { "FieldValue.delete() can only be used with update()" }
            out[k] = value
        }
        return out
    }

    /** Deep copy of a stored value, so callers never alias the store. */
    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> LinkedHashMap<Any?, Any?>().also { out -> value.forEach { (k, v) -> out[k] = copy(v) } }
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    fun mutableCopy(data: Map<String, Any?>): MutableMap<String, Any?> = copy(data) as MutableMap<String, Any?>

    /** Value at a dotted [path] in [data], or [MISSING]. */
    fun field(data: Map<String, Any?>, path: String): Any? {
        var current: Any? = data
        for (part in path.split('.')) {
            val map = current as? Map<*, *> ?: return MISSING
            if (!map.containsKey(part)) return MISSING
            current = map[part]
        }
        return current
    }

    private fun typeOrder(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 6
        is List<*> -> 8
        is Map<*, *> -> 9
        else -> 10
    }

    fun sameType(a: Any?, b: Any?): Boolean = typeOrder(a) == typeOrder(b)

    /** Firestore's value order: null < booleans < numbers < timestamps < strings < refs < arrays < maps. */
    fun compare(a: Any?, b: Any?): Int {
        val ta = typeOrder(a)
        val tb = typeOrder(b)
        if (ta != tb) return ta.compareTo(tb)
        return when (a) {
            null -> 0
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> {
                b as Number
                if ((a is Long || a is Int) && (b is Long || b is Int)) a.toLong().compareTo(b.toLong())
                else a.toDouble().compareTo(b.toDouble())
            }
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            is List<*> -> {
                b as List<*>
                for (i in 0 until minOf(a.size, b.size)) {
                    val c = compare(a[i], b[i])
                    if (c != 0) return c
                }
                a.size.compareTo(b.size)
            }
            is Map<*, *> -> {
                val ea = a.entries.map { it.key.toString() to it.value }.sortedBy { it.first }
                val eb = (b as Map<*, *>).entries.map { it.key.toString() to it.value }.sortedBy { it.first }
                for (i in 0 until minOf(ea.size, eb.size)) {
                    val ck = ea[i].first.compareTo(eb[i].first)
                    if (ck != 0) return ck
                    val cv = compare(ea[i].second, eb[i].second)
                    if (cv != 0) return cv
                }
                ea.size.compareTo(eb.size)
            }
            else -> 0
        }
    }

    /** What a listener compares to decide whether a snapshot changed. */
    fun snapshotKey(value: Any?): Any? = when (value) {
        is DocumentSnapshot -> listOf(value.id, value.exists(), value.rawData)
        is QuerySnapshot -> value.documents.map { listOf(it.id, it.rawData) }
        else -> value
    }
}
