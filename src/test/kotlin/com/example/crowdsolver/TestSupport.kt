package com.example.crowdsolver

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.utils.DatabaseSeeder
import com.google.firebase.FirebaseStubs
import java.util.Date
import kotlinx.coroutines.runBlocking

/*
 * Shared test fixture: everything goes through the app's own classes and the Firebase stand-ins.
 * Call resetStandIns() first in each test (the stand-ins are process-wide).
 */

/** Clears the in-memory Firestore, the accounts and the signed-in user. */
fun resetStandIns() = FirebaseStubs.reset()

/** Signs up (which signs in) through AuthRepository, creating the users document; returns the uid. */
fun signUpTestUser(
    name: String = "Ann Lee",
    email: String = "ann@example.com",
    password: String = "secret1"
): String = runBlocking { AuthRepository().signUp(name, email, password) }.getOrThrow()

/** Stores one problem through FirestoreRepository.createProblem; returns its id. */
fun storeTestProblem(
    authorId: String,
    title: String = "Leaky kitchen tap",
    description: String = "It drips all night.",
    category: String = "Lifestyle",
    createdAt: Date = Date()
): String = runBlocking {
    FirestoreRepository().createProblem(
        Problem(title = title, description = description, category = category, createdAt = createdAt, authorId = authorId)
    )
}.getOrThrow()

/** Stores count sample problems with the app's DatabaseSeeder; returns how many were stored. */
fun seedTestProblems(count: Int, authorId: String = "seed_author"): Int = runBlocking {
    DatabaseSeeder.seedProblems(count = count, authorId = authorId, firestoreRepository = FirestoreRepository())
}.getOrThrow()

/** Waits up to 10 s until some node shows [text] (or contains it, with [substring]). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
