package com.example.crowdsolver.ui.components

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shown when the feed has no problem to show, with a button to post the first one.
 */
@Composable
fun NoProblemsEmptyState(onPostClick: () -> Unit) {
    MessagePage(
        icon = Icons.Default.QuestionAnswer,
        accent = Color(0xFF3B82F6),
        iconShape = CircleShape,
        iconBoxSize = 96.dp,
        title = "No problems yet",
        message = "Be the first to share a problem and get help from the community!",
        buttonLabel = "Post a problem",
        onButtonClick = onPostClick
    )
}
