package com.example.crowdsolver.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.crowdsolver.ui.components.SwipeHintCardContent

/**
 * The quick-actions hint card at the top of the feed. Its close button hides it; the saveable
 * flag keeps it hidden when the item scrolls out of the list and back.
 */
@Composable
fun SwipeHint(showHint: Boolean) {
    val isVisible = rememberSaveable { mutableStateOf(true) }
    AnimatedVisibility(
        visible = showHint && isVisible.value,
        exit = shrinkVertically() + fadeOut()
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFFEFF6FF)
        ) {
            SwipeHintCardContent(
                onDismiss = {},
                isVisible = isVisible
            )
        }
    }
}
