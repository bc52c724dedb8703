package com.example.crowdsolver.ui.home

import androidx.compose.runtime.Composable
import com.example.crowdsolver.ui.components.FullScreenError

/**
 * Full-screen message shown by HomeScreen when nothing is loaded and loading failed.
 */
@Composable
fun ErrorState(
    message: String,
    onRetry: () -> Unit
) {
    FullScreenError(title = "Something went wrong", message = message, onRetry = onRetry)
}
