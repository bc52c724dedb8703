// Stand-in for the Firebase SDK classes com.google.firebase.firestore.Query and
// CollectionReference, written for this app (in-memory build without Firebase): queries are
// evaluated over the in-memory store with Firestore's filter and ordering rules.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collection: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val startAfter: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String?, val test: (Any?) -> Boolean, val inequality: Boolean)

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
        startAfter: DocumentSnapshot? = this.startAfter
    ) = Query(firestore, collection, filters, orders, limit, startAfter)

    private fun where(field: String?, value: Any?, inequality: Boolean, test: (Int) -> Boolean): Query {
        val wanted = FirestoreValues.normalize(value)
        return copy(filters = filters + Filter(field, { v ->
            // Firestore compares only values of the same type; other types never match a filter.
            FirestoreValues.sameType(v, wanted) && test(FirestoreValues.compare(v, wanted))
        }, inequality))
    }

    fun whereEqualTo(field: String, value: Any?): Query = where(field, value, false) { it == 0 }

    fun whereLessThan(field: String, value: Any): Query = where(field, value, true) { it < 0 }

    fun whereGreaterThan(field: String, value: Any): Query = where(field, value, true) { it > 0 }

    fun whereIn(fieldPath: FieldPath, values: List<Any?>): Query {
        require(values.isNotEmpty()) { "Invalid Query. A non-empty array is required for 'in' filters." }
        val wanted = values.map { FirestoreValues.normalize(it) }
        return copy(filters = filters + Filter(fieldPath.field, { v ->
            wanted.any { FirestoreValues.sameType(v, it) && FirestoreValues.compare(v, it) == 0 }
        }, false))
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query = copy(limit = limit)

    /** Starts after [snapshot]'s position in this query's order (its orderBy values, then its id). */
    fun startAfter(snapshot: DocumentSnapshot): Query {
        require(snapshot.exists()) { "Can't use a DocumentSnapshot for a document that doesn't exist." }
        return copy(startAfter = snapshot)
    }

    fun get(): Task<QuerySnapshot> = try {
        Tasks.forResult(run())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        FirestoreStore.addListener(SnapshotRegistration({ run() }, listener))

    /** Value of [field] in a document (null field = document id), or FirestoreValues.MISSING. */
    private fun valueOf(id: String, data: Map<String, Any?>, field: String?): Any? =
        if (field == null) id else FirestoreValues.field(data, field)

    internal fun run(): QuerySnapshot {
        // Without an explicit order, an inequality filter orders by its field (as Firestore does).
        val effectiveOrders = orders.ifEmpty {
            filters.firstOrNull { it.inequality }?.let { listOf(it.field!! to Direction.ASCENDING) } ?: emptyList()
        }
        val lastDirection = effectiveOrders.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in effectiveOrders) {
                val c = FirestoreValues.compare(valueOf(a.first, a.second, field), valueOf(b.first, b.second, field))
                if (c != 0) return@Comparator if (direction == Direction.DESCENDING) -c else c
            }
            val c = a.first.compareTo(b.first)
            if (lastDirection == Direction.DESCENDING) -c else c
        }
        var docs = FirestoreStore.documents(collection).filter { (id, data) ->
            // A document lacking a filtered or ordered field is not in the result.
            filters.all { f -> valueOf(id, data, f.field).let { it !== FirestoreValues.MISSING && f.test(it) } } &&
                effectiveOrders.all { (field, _) -> valueOf(id, data, field) !== FirestoreValues.MISSING }
        }.sortedWith(comparator)
        startAfter?.let { cursor ->
            val key = cursor.id to cursor.rawData!!
            docs = docs.filter { comparator.compare(it, key) > 0 }
        }
        limit?.let { docs = docs.take(it.toInt()) }
        val ref = CollectionReference(firestore, collection)
        return QuerySnapshot(docs.map { (id, data) -> DocumentSnapshot(ref.document(id), data) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, collectionPath: String) :
    Query(firestore, collectionPath) {

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, collection, documentPath)

    /** A reference with a new random id (nothing is written yet). */
    fun document(): DocumentReference = document(autoId())

    /** Creates a document with a new random id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        return try {
            FirestoreStore.commit(listOf(Write.Set(ref, FirestoreValues.normalizeData(data))))
            Tasks.forResult(ref)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private companion object {
        const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = java.security.SecureRandom()
        fun autoId(): String = String(CharArray(20) { CHARS[random.nextInt(CHARS.length)] })
    }
}
