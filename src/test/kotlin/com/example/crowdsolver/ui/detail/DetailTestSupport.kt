/*
 * Shared helpers for the detail-screen tests. Accounts are created and signed in through
 * AuthRepository, using an email derived from the name and one fixed password. Problems and
 * replies are seeded through FirestoreRepository, and the helpers read documents straight from
 * Firestore so tests can check what the screen wrote. Each call blocks with runBlocking, so the
 * data is in place before the next line runs.
 */
package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.signUpTestUser
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

// Helpers of the detail tests: accounts, seeded data, store reads and waiting on the screen.

internal const val PASSWORD = "secret1"

internal fun email(name: String) = "${name.lowercase()}@example.com"

/** Creates the account and leaves it signed in; returns its uid. */
internal fun signUp(name: String): String = signUpTestUser(name, email(name), PASSWORD)

/**
 * This only succeeds for a name already created with signUp, since both use the same email and
 * PASSWORD. It switches the signed-in user back to that account.
 */
internal fun signIn(name: String): String = runBlocking {
    AuthRepository().signIn(email(name), PASSWORD).getOrThrow()
}

internal fun seedProblem(
    authorId: String,
    title: String = "Should I switch teams?",
    isAnonymous: Boolean = false,
    solved: Boolean = false,
    votingType: String? = null,
    voteOptions: List<String> = emptyList()
): String = runBlocking {
    // The description and the Career category are fixed. The AI helper test looks for this
    // description in the request it sends.
    FirestoreRepository().createProblem(
        Problem(
            title = title,
            description = "My lead offered me a move to the platform team.",
            category = "Career",
            createdAt = Date(),
            authorId = authorId,
            isAnonymous = isAnonymous,
            solved = solved,
            votingType = votingType,
            voteOptions = voteOptions
        )
    ).getOrThrow()
}

internal fun seedReply(problemId: String, authorId: String, content: String): String = runBlocking {
    // The reply is written with an empty id and the repository's id is returned, so tests can
    // compare it with stored documents.
    FirestoreRepository().createReply(
        Reply(id = "", problemId = problemId, content = content, authorId = authorId, createdAt = Date())
    ).getOrThrow()
}

internal fun storedReplies(problemId: String): List<DocumentSnapshot> = runBlocking {
    // This query goes straight to Firestore rather than through the repository, so it shows
    // exactly what the screen stored for this problem.
    FirebaseFirestore.getInstance().collection("replies").whereEqualTo("problemId", problemId).get().await().documents
}

internal fun storedDoc(collection: String, id: String): DocumentSnapshot = runBlocking {
    FirebaseFirestore.getInstance().collection(collection).document(id).get().await()
}

internal fun storedNotifications(userId: String): List<DocumentSnapshot> = runBlocking {
    // Notifications are matched on their userId field, so this returns everything addressed to
    // that user.
    FirebaseFirestore.getInstance().collection("notifications").whereEqualTo("userId", userId).get().await().documents
}
