/*
 * Renders the Activity tab entirely from what the caller passes in: a fixed heading, then one of a
 * spinner, an error message, an empty message or the list. The checks run in an order that prefers
 * showing notifications whenever any exist, so a reload or a failure with items already loaded
 * keeps the list on screen. Each row takes its icon and colour from one mapping over the
 * notification type. Rows hold no state and only report the tapped id.
 */
package com.example.crowdsolver.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * The Activity list: one row per notification (an icon for its type, title, message and time; an
 * unread one is tinted and dotted). A tap reports the notification's id.
 */
@Composable
fun PremiumNotificationsScreen(
    notifications: List<NotificationItem>,
    isLoading: Boolean,
    error: String?,
    onNotificationClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The heading sits in the outer column and stays fixed; only the LazyColumn below it scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Text(
            text = "Activity",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF1A1A1B),
            modifier = Modifier.padding(
                horizontal = CrowdSolveSpacing.md,
                vertical = CrowdSolveSpacing.md
            )
        )
        // Branches are tried top to bottom and the first match wins. For example, isLoading true
        // with 5 items goes to the list, and a non-null error with 5 items also shows the list
        // without the error. The spinner and the error text appear only while the list is empty.
        when {
            isLoading && notifications.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = CrowdSolveColors.PrimaryBlue)
                }
            }
            // The caller's error string is shown as the message exactly as given.
            error != null && notifications.isEmpty() -> {
                CenteredMessage(
                    icon = Icons.Default.ErrorOutline,
                    title = "Couldn't load activity",
                    message = error
                )
            }
            // Reached only when the list is empty, no load is running and there is no error, so it
            // stands for a finished load with nothing to show.
            notifications.isEmpty() -> {
                CenteredMessage(
                    icon = Icons.Outlined.NotificationsNone,
                    title = "No activity yet",
                    message = "Replies, upvotes and badges will show up here."
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = CrowdSolveSpacing.md)
                ) {
                    // Keying by id keeps each row's identity when items are inserted or reordered.
                    // Ids must be unique within the list, because LazyColumn throws on duplicate
                    // keys.
                    items(notifications, key = { it.id }) { notification ->
                        NotificationRow(
                            notification = notification,
                            onClick = { onNotificationClick(notification.id) }
                        )
                        // A divider follows every row, the last one included.
                        HorizontalDivider(color = Color(0xFFF3F4F6))
                    }
                }
            }
        }
    }
}

/**
 * Draws one notification row. An unread row gets a tinted background, a bold title and a trailing
 * dot; a read row is white with a medium-weight title. The background and clickable come before
 * the padding, so both the tint and the touch area cover the padded edges.
 */
@Composable
private fun NotificationRow(notification: NotificationItem, onClick: () -> Unit) {
    // Unpacks the Pair from notificationStyle into the icon and the colour used for both the icon
    // tint and its circle.
    val (icon, color) = notificationStyle(notification.type)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (notification.isRead) Color.White else CrowdSolveColors.PrimaryBlue.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(horizontal = CrowdSolveSpacing.md, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The circle uses the type's colour at 12% alpha behind the icon in full colour, giving
        // each type a matching pale badge.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(color.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // No content description, since the title beside it already says what happened.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = notification.title,
                fontWeight = if (notification.isRead) FontWeight.Medium else FontWeight.Bold,
                fontSize = 15.sp,
                color = Color(0xFF1A1A1B)
            )
            // The message is capped at three lines with an ellipsis, so long texts do not make one
            // row much taller than the rest.
            Text(
                text = notification.message,
                fontSize = 14.sp,
                color = Color(0xFF4B5563),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // The timestamp is a String shown as given; no formatting happens here.
            Text(text = notification.timestamp, fontSize = 12.sp, color = Color(0xFF9CA3AF))
        }
        // The dot carries an "Unread" description so screen readers announce a state that is
        // otherwise shown only by colour and weight.
        if (!notification.isRead) {
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(8.dp)
                    .background(CrowdSolveColors.PrimaryBlue, CircleShape)
                    .semantics { contentDescription = "Unread" }
            )
        }
    }
}

/**
 * This when is an expression with no else branch, so it must cover every NotificationType value. A
 * new type will not compile until it gets an icon and a colour here.
 */
private fun notificationStyle(type: NotificationType): Pair<ImageVector, Color> = when (type) {
    NotificationType.REPLY -> Icons.Default.ChatBubbleOutline to CrowdSolveColors.PrimaryBlue
    NotificationType.UPVOTE -> Icons.Default.ArrowUpward to Color(0xFFFF4500)
    NotificationType.SOLUTION -> Icons.Default.CheckCircle to CrowdSolveColors.Success
    NotificationType.BADGE -> Icons.Default.EmojiEvents to CrowdSolveColors.Gold
    NotificationType.LEVEL_UP -> Icons.AutoMirrored.Filled.TrendingUp to CrowdSolveColors.Purple
}

/**
 * Shared by the error and empty states: the content is centred in a box that fills the space left
 * below the heading, with xl padding on every side.
 */
@Composable
private fun CenteredMessage(icon: ImageVector, title: String, message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(CrowdSolveSpacing.xl),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = Color(0xFF9CA3AF)
            )
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF1A1A1B)
            )
            // Center alignment keeps multi-line messages centred under the icon, because the
            // column centres only the text box and not the lines inside it.
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF6B7280),
                textAlign = TextAlign.Center
            )
        }
    }
}
