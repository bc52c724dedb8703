/*
 * Helpers the home tests use to seed and read problems. seedProblem stores a problem through
 * FirestoreRepository and then upvotes it once for each user id from "fan0" up to the number of
 * upvoters less one. storedProblem reads the raw document back so tests can check stored fields.
 * Both block the test thread with runBlocking.
 */
package com.example.crowdsolver.ui.home

import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

/**
 * Stores a problem through the app's repository; returns its id. The shown upvote count is the
 * number of upvoters, so [upvoters] other users upvote it.
 */
internal fun seedProblem(
    title: String,
    authorId: String,
    minutesAgo: Long = 5,
    category: String = "Career",
    replyCount: Int = 0,
    upvoters: Int = 0,
    emotionalTags: List<String> = emptyList(),
    votingType: String? = null,
    voteOptions: List<String> = emptyList()
): String = runBlocking {
    // The empty id is passed to createProblem, whose result supplies the id returned here.
    // createdAt is set minutesAgo × 60,000 ms before now, so 600 gives 10 hours ago. getOrThrow
    // makes a failed write or upvote fail the test.
    FirestoreRepository().createProblem(
        Problem(
            id = "",
            title = title,
            description = "Details of $title",
            category = category,
            createdAt = Date(System.currentTimeMillis() - minutesAgo * 60_000),
            authorId = authorId,
            replyCount = replyCount,
            emotionalTags = emotionalTags,
            votingType = votingType,
            voteOptions = voteOptions
        )
    ).getOrThrow().also { id ->
        repeat(upvoters) { FirestoreRepository().upvoteProblem(id, "fan$it").getOrThrow() }
    }
}

internal fun storedProblem(id: String): DocumentSnapshot = runBlocking {
    FirebaseFirestore.getInstance().collection("problems").document(id).get().await()
}
