/*
 * Renders a one-row hint card that tells the user about swiping and long-pressing cards, with a
 * close button at the end. The caller owns visibility through the passed MutableState: pressing
 * close sets it to false and then runs the caller's onDismiss callback. The row runs from a
 * circular decorative icon, through a text column that fills the free width, to the dismiss
 * button.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.SwipeRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Swipe hint card content
 */
@Composable
fun SwipeHintCardContent(
    onDismiss: () -> Unit,
    isVisible: MutableState<Boolean>
) {
    // Keyed on onDismiss, so recompositions reuse the same click lambda until the caller passes a
    // different callback, and a new lambda is built only then.
    val dismissAction = remember(onDismiss) { 
        { 
            // The card is hidden before the callback runs, so onDismiss already sees isVisible as
            // false.
            isVisible.value = false
            onDismiss() 
        } 
    }
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A 40dp circle filled with the icon's tint at 10% alpha sits behind a 24dp icon, leaving
        // an 8dp ring on each side.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(Color(0xFF3B82F6).copy(alpha = 0.1f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription makes accessibility services skip this icon; the texts
            // next to it carry the meaning.
            Icon(
                imageVector = Icons.Outlined.SwipeRight,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFF3B82F6)
            )
        }
        
        // weight(1f) gives the text column all width left after the fixed 40dp icon, the 32dp
        // button and the 12dp gaps, which pushes the button to the row's end.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                "\uD83D\uDCA1 Quick Actions",
                color = Color(0xFF1E40AF),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            Text(
                "Swipe cards or long-press for more options",
                color = Color(0xFF3B82F6),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = interFontFamily
            )
        }
        
        // This button's touch target is limited to 32dp, and it wraps a 16dp icon.
        IconButton(
            onClick = dismissAction,
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Dismiss hints",
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF3B82F6)
            )
        }
    }
}
