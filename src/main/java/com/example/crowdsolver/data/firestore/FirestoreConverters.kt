/*
 * Converts Firestore documents into User, Problem, Reply and Notification models, and converts
 * those models back into field maps for writing. The readers return null only when the document
 * does not exist. Missing or mistyped fields become defaults such as empty strings, zero, empty
 * lists or the current time, so a bad field never makes a read fail. The Problem and Reply readers
 * take an optional viewer id and derive per-viewer fields from stored user-id lists, so one
 * document yields different models for different viewers. Every write map here that includes
 * upvotedBy sets it to an empty list, whatever the model holds.
 */
package com.example.crowdsolver.data.firestore

import android.util.Log
import com.example.crowdsolver.data.model.Badge
import com.example.crowdsolver.data.model.Notification
import com.example.crowdsolver.data.model.NotificationType
import com.example.crowdsolver.data.model.Outcome
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.User
import com.example.crowdsolver.data.model.toUserLevel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Date

/**
 * Converters between Firestore documents and domain models.
 */
object FirestoreConverters {

    /**
     * Builds a User; after the existence check every field has a fallback, so a sparse document
     * still yields a User with defaults.
     */
    fun toUser(doc: DocumentSnapshot): User? {
        if (!doc.exists()) return null
        // lastLoginDate may be stored as a Timestamp, number, Date or numeric string
        val rawLastLogin = try {
            // Long is matched before Number so it passes through unchanged; Int or Double values
            // go to toLong, which truncates. A String must be a whole number, so "1700000000000"
            // parses while "12.5" gives null.
            when (val value = doc.get("lastLoginDate")) {
                is Timestamp -> value.toDate().time
                is Long -> value
                is Number -> value.toLong()
                is Date -> value.time
                is String -> value.toLongOrNull()
                null -> null
                else -> try {
                    // Any other type is retried as a date; if getDate throws, the inner catch
                    // yields null instead of reaching the outer handler.
                    doc.getDate("lastLoginDate")?.time
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            // A failure here only logs and leaves lastLoginDate null; the rest of the user is
            // still built.
            Log.w("CrowdSolver", "Error parsing lastLoginDate for user ${doc.id}: ${e.message}")
            null
        }
        // The level is derived from reputation each time, not read from a stored field, so it
        // always agrees with the reputation value used here.
        return User(
            id = doc.id,
            name = doc.getString("name") ?: "",
            avatarUrl = doc.getString("avatarUrl"),
            reputation = doc.getLong("reputation")?.toInt() ?: 0,
            level = (doc.getLong("reputation")?.toInt() ?: 0).toUserLevel(),
            badges = (doc.get("badges") as? List<String>)?.mapNotNull {
                // A badge name with no matching Badge constant makes valueOf throw; that one entry
                // is dropped and the remaining badges are kept.
                try { Badge.valueOf(it) } catch (e: Exception) { null }
            } ?: emptyList(),
            loginStreak = doc.getLong("loginStreak")?.toInt() ?: 0,
            lastLoginDate = rawLastLogin,
            fcmToken = doc.getString("fcmToken"),
            bookmarkedProblems = (doc.get("bookmarkedProblems") as? List<String>) ?: emptyList()
        )
    }

    /**
     * Builds a Problem. When currentUserId is null, isUpvoted, userReactions and userVote fall
     * back to false, empty and null.
     */
    fun toProblem(doc: DocumentSnapshot, currentUserId: String? = null): Problem? {
        if (!doc.exists()) return null
        // A missing createdAt becomes the time of parsing, so such a problem looks freshly created
        // on every read.
        val createdAt = doc.getDate("createdAt") ?: Date()
        val upvotedBy = (doc.get("upvotedBy") as? List<String>) ?: emptyList()
        // The let returns a nullable Boolean; comparing with true turns the no-viewer case into
        // false.
        val isUpvoted = currentUserId?.let { it in upvotedBy } == true
        // The count comes from the length of upvotedBy, not from any stored upvoteCount field;
        // upvotedBy ["a","b"] gives 2.
        val upvoteCount = upvotedBy.size
        Log.d("CrowdSolver", "Parsed upvotes for problem ${doc.id}: count=$upvoteCount, upvotedBy=$upvotedBy")
        
        val imageUrls = (doc.get("imageUrls") as? List<String>) ?: emptyList()
        
        // Parse reactions with proper type conversion
        val reactionsData = doc.get("reactions")
        val reactions = when {
            // Example: {"Like":["u1"],"like":["u1","u2"],"sad":[]} groups into
            // like→[[u1],[u1,u2]], then flattens and dedupes to [u1,u2]; "sad" is empty and is
            // removed. Non-list values and null elements also end up dropped.
            reactionsData is Map<*, *> -> {
                // Convert all entries to string keys and List<String> values
                // Normalize: handle both lowercase and any case variations
                reactionsData.entries.map { (key, value) ->
                    val normalizedKey = key.toString().lowercase() // Normalize to lowercase for consistency
                    val normalizedValue = when (value) {
                        is List<*> -> value.mapNotNull { it?.toString() }
                        else -> emptyList()
                    }
                    // Keys that differ only in case lowercase to the same key; their user lists
                    // are merged.
                    normalizedKey to normalizedValue
                }.groupBy({ it.first }, { it.second })
                    .mapValues { (_, lists) -> lists.flatten().distinct() }
                    .filter { it.value.isNotEmpty() } // Filter out empty reactions
            }
            reactionsData == null -> emptyMap<String, List<String>>()
            else -> {
                // Any non-map value is logged and treated as having no reactions.
                Log.w("CrowdSolver", "Unexpected reactions type: ${reactionsData?.javaClass?.simpleName}")
                emptyMap<String, List<String>>()
            }
        }
        
        Log.d("CrowdSolver", "Parsed reactions for problem ${doc.id}: $reactions")
        
        // Compute userReactions from reactions map for current user
        val userReactions = currentUserId?.let { userId ->
            reactions.filter { (_, userIds) -> userId in userIds }.keys.toList()
        } ?: emptyList<String>()
        
        // Parse votes
        val votes = (doc.get("votes") as? Map<String, String>) ?: emptyMap()
        // votes maps a user id to the option that user chose; userVote is null when there is no
        // viewer or the viewer has not voted.
        val votedOption = currentUserId?.let { votes[it] }
        
        // Parse voteOptions
        val voteOptions = (doc.get("voteOptions") as? List<String>) ?: emptyList()
        
        // Parse emotionalTags
        val emotionalTags = (doc.get("emotionalTags") as? List<String>) ?: emptyList()
        
        // Parse outcome
        val outcomeData = doc.get("outcome") as? Map<*, *>
        // outcome is parsed only when stored as a map. Missing strings become empty, decision may
        // stay null, and a missing createdAt becomes now.
        val outcome = if (outcomeData != null) {
            Outcome(
                type = outcomeData["type"] as? String ?: "",
                description = outcomeData["description"] as? String ?: "",
                decision = outcomeData["decision"] as? String,
                createdAt = (outcomeData["createdAt"] as? Timestamp)?.toDate() ?: Date(),
                authorId = outcomeData["authorId"] as? String ?: ""
            )
        } else {
            null
        }
        
        // replyCount is cast to Long, so a count stored as another numeric type, such as a Double,
        // reads as 0.
        return Problem(
            id = doc.id,
            title = doc.getString("title") ?: "",
            description = doc.getString("description") ?: "",
            category = doc.getString("category") ?: "",
            createdAt = createdAt,
            authorId = doc.getString("authorId") ?: "",
            replyCount = (doc.get("replyCount") as? Long)?.toInt() ?: 0,
            upvoteCount = upvoteCount,
            isUpvoted = isUpvoted,
            solved = doc.getBoolean("solved") ?: false,
            solvedReplyId = doc.getString("solvedReplyId"),
            isAnonymous = doc.getBoolean("isAnonymous") ?: false,
            imageUrls = imageUrls,
            reactions = reactions,
            userReactions = userReactions,
            votingType = doc.getString("votingType"),
            voteOptions = voteOptions,
            votes = votes,
            userVote = votedOption,
            emotionalTags = emotionalTags,
            outcome = outcome
        )
    }

    /**
     * Builds a Reply the same way as toProblem, but upvotes is read from the stored field rather
     * than counted from upvotedBy.
     */
    fun toReply(doc: DocumentSnapshot, currentUserId: String? = null): Reply? {
        if (!doc.exists()) return null
        val createdAt = doc.getDate("createdAt") ?: Date()
        val upvotedBy = (doc.get("upvotedBy") as? List<String>) ?: emptyList()
        val isUpvoted = currentUserId?.let { it in upvotedBy } == true
        
        // Parse reactions for replies
        val reactions = (doc.get("reactions") as? Map<String, List<String>>) ?: emptyMap()
        
        // Compute userReactions from reactions map for current user
        val userReactions = currentUserId?.let { userId ->
            reactions.filter { (_, userIds) -> userId in userIds }.keys.toList()
        } ?: emptyList<String>()
        
        return Reply(
            id = doc.id,
            problemId = doc.getString("problemId") ?: "",
            content = doc.getString("content") ?: "",
            upvotes = (doc.get("upvotes") as? Long)?.toInt() ?: 0,
            authorId = doc.getString("authorId") ?: "",
            createdAt = createdAt,
            isUpvoted = isUpvoted,
            isSolution = doc.getBoolean("isSolution") ?: false,
            parentReplyId = doc.getString("parentReplyId"),
            isAnonymous = doc.getBoolean("isAnonymous") ?: false,
            reactions = reactions,
            userReactions = userReactions
        )
    }

    /**
     * Omits id, level and fcmToken; the id is the document id, and level is recomputed from
     * reputation on read. lastLoginDate millis are wrapped in a Date, which Firestore stores as a
     * timestamp and toUser reads back through its Timestamp branch.
     */
    fun toFirestoreMap(user: User): Map<String, Any?> {
        return mapOf(
            "name" to user.name,
            "avatarUrl" to user.avatarUrl,
            "reputation" to user.reputation,
            "badges" to user.badges.map { it.name },
            "loginStreak" to user.loginStreak,
            "lastLoginDate" to user.lastLoginDate?.let { Date(it) },
            "bookmarkedProblems" to user.bookmarkedProblems
        )
    }

    /**
     * upvotedBy is written empty while upvoteCount comes from the model. Because toProblem counts
     * upvotedBy, a problem written from this map with upvoteCount 5 reads back as 0. Per-viewer
     * fields such as isUpvoted, userReactions and userVote are not written.
     */
    fun toFirestoreMap(problem: Problem): Map<String, Any?> {
        return mapOf(
            "title" to problem.title,
            "description" to problem.description,
            "category" to problem.category,
            "authorId" to problem.authorId,
            "createdAt" to problem.createdAt,
            "replyCount" to problem.replyCount,
            "upvoteCount" to problem.upvoteCount,
            "upvotedBy" to emptyList<String>(),
            "solved" to problem.solved,
            "solvedReplyId" to problem.solvedReplyId,
            "isAnonymous" to problem.isAnonymous,
            "imageUrls" to (problem.imageUrls ?: emptyList()),
            "reactions" to (problem.reactions ?: emptyMap()),
            "votingType" to problem.votingType,
            "voteOptions" to (problem.voteOptions ?: emptyList()),
            "votes" to (problem.votes ?: emptyMap()),
            "emotionalTags" to (problem.emotionalTags ?: emptyList()),
            "outcome" to problem.outcome?.let { outcome ->
                mapOf(
                    "type" to outcome.type,
                    "description" to outcome.description,
                    "decision" to outcome.decision,
                    "createdAt" to Timestamp(outcome.createdAt),
                    "authorId" to outcome.authorId
                )
            }
        )
    }

    /**
     * As with problems, upvotedBy is written empty; upvotes is stored directly and read back
     * unchanged by toReply.
     */
    fun toFirestoreMap(reply: Reply): Map<String, Any?> {
        return mapOf(
            "problemId" to reply.problemId,
            "content" to reply.content,
            "upvotes" to reply.upvotes,
            "authorId" to reply.authorId,
            "createdAt" to reply.createdAt,
            "isSolution" to reply.isSolution,
            "parentReplyId" to reply.parentReplyId,
            "upvotedBy" to emptyList<String>(),
            "isAnonymous" to reply.isAnonymous,
            "reactions" to reply.reactions // Map<String, List<String>> format
        )
    }

    /**
     * Builds a Notification whose createdAt is epoch millis and is never null; every unparseable
     * case falls back to the current time.
     */
    fun toNotification(doc: DocumentSnapshot): Notification? {
        if (!doc.exists()) return null
        // createdAt may be stored in several formats; fall back to the current time
        val createdAt = try {
            // Reads the raw value from the data map. A non-numeric String gives the current time,
            // whereas toUser gives null in that case.
            when (val value = doc.data?.get("createdAt")) {
                is Timestamp -> value.toDate().time
                is Long -> value
                is Number -> value.toLong()
                is Date -> value.time
                is String -> value.toLongOrNull() ?: System.currentTimeMillis()
                else -> try {
                    // Other types are tried as a date and then as a Long, each in its own catch,
                    // before settling on the current time.
                    doc.getDate("createdAt")?.time ?: System.currentTimeMillis()
                } catch (e: Exception) {
                    try {
                        doc.getLong("createdAt") ?: System.currentTimeMillis()
                    } catch (e: Exception) {
                        System.currentTimeMillis()
                    }
                }
            }
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
        
        return Notification(
            id = doc.id,
            userId = doc.getString("userId") ?: "",
            type = try {
                // A missing or unrecognised type name falls back to REPLY_TO_PROBLEM rather than
                // failing the whole notification.
                NotificationType.valueOf(doc.getString("type") ?: "REPLY_TO_PROBLEM")
            } catch (e: Exception) {
                NotificationType.REPLY_TO_PROBLEM
            },
            title = doc.getString("title") ?: "",
            message = doc.getString("message") ?: "",
            referenceId = doc.getString("referenceId"),
            replyId = doc.getString("replyId"),
            createdAt = createdAt,
            read = doc.getBoolean("read") ?: false
        )
    }

    /**
     * The type is stored by its enum name so that valueOf in toNotification can read it back. The
     * createdAt millis are wrapped as a Timestamp and return through the Timestamp branch on read.
     */
    fun toFirestoreMap(notification: Notification): Map<String, Any?> {
        return mapOf(
            "userId" to notification.userId,
            "type" to notification.type.name,
            "title" to notification.title,
            "message" to notification.message,
            "referenceId" to notification.referenceId,
            "replyId" to notification.replyId,
            "createdAt" to Timestamp(Date(notification.createdAt)),
            "read" to notification.read
        )
    }
}
