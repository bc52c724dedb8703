package com.example.crowdsolver.ui.components

/**
 * Turns a loading error into a sentence for the user; the raw message is only matched, never
 * shown.
 */
fun parseErrorToFriendlyMessage(error: Throwable): String {
    val message = error.message.orEmpty().lowercase()
    return when {
        "network" in message || "unavailable" in message || "offline" in message ||
            "timeout" in message || "timed out" in message || "unable to resolve host" in message ->
            "We couldn't reach the server. Check your internet connection and try again."
        "permission" in message || "denied" in message ->
            "You don't have permission to see these problems."
        "not authenticated" in message || "unauthenticated" in message ->
            "Your session has ended. Please sign in again."
        else -> "Something went wrong while loading problems. Please try again."
    }
}
