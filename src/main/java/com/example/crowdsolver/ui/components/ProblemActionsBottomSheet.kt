/*
 * Renders the action menu shown for one problem as a modal bottom sheet, plus a separate
 * delete-confirmation dialog. ProblemActionsBottomSheet draws a title header, then a list of rows
 * built by the private BottomSheetAction helper, each wired straight to a caller-supplied
 * callback. The boolean flags isBookmarked, isFollowingAuthor and isOwnProblem only choose which
 * rows, icons and labels appear; all state lives with the caller. Neither composable closes itself
 * after an action, so the caller decides when to drop the sheet or dialog from composition.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Actions bottom sheet for a problem.
 * Shows options: Save, Share, Copy Link, Follow Author, Report — or Edit/Delete for own problems.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProblemActionsBottomSheet(
    problem: Problem,
    isBookmarked: Boolean,
    onDismiss: () -> Unit,
    onBookmark: () -> Unit,
    onShare: () -> Unit,
    onCopyLink: () -> Unit,
    onReport: () -> Unit,
    onFollow: () -> Unit,
    isFollowingAuthor: Boolean = false,
    isOwnProblem: Boolean = false,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    // onDismiss fires only for sheet-level dismissal (swipe down or scrim tap); tapping an action
    // row calls that row's callback alone, so a caller wanting the sheet to close after an action
    // must do so in its own callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = Color.White,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The 32.dp bottom padding keeps the last action row clear of the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 32.dp)
        ) {
            // Header: problem title preview
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                // maxLines = 2 caps the header height, so long titles are cut off rather than
                // pushing the actions down.
                Text(
                    text = problem.title,
                    color = Color(0xFF1F2937),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFontFamily,
                    maxLines = 2
                )
                Spacer(modifier = Modifier.height(4.dp))
                // A null author falls back to "Anonymous", giving "by Anonymous • " followed by
                // the category as string interpolation renders it.
                Text(
                    text = "by ${problem.author?.name ?: "Anonymous"} • ${problem.category}",
                    color = Color(0xFF6B7280),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = interFontFamily
                )
            }

            // Separates the read-only header from the tappable actions.
            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF3F4F6))
            Spacer(modifier = Modifier.height(8.dp))

            // Action items
            BottomSheetAction(
                icon = if (isBookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                label = if (isBookmarked) "Remove from Saved" else "Save for Later",
                onClick = onBookmark,
                iconTint = if (isBookmarked) Color(0xFF3B82F6) else Color(0xFF6B7280)
            )

            // Share and Copy Link are shown to every user, owner or not.
            BottomSheetAction(
                icon = Icons.Outlined.Share,
                label = "Share",
                onClick = onShare
            )

            BottomSheetAction(
                icon = Icons.Outlined.Link,
                label = "Copy Link",
                onClick = onCopyLink
            )

            // Follow/Unfollow author (not shown for own problems)
            if (!isOwnProblem) {
                // The icon and label flip together with isFollowingAuthor, but onFollow is the
                // same callback either way, so the caller must toggle based on its own state.
                BottomSheetAction(
                    icon = if (isFollowingAuthor) Icons.Filled.PersonRemove else Icons.Outlined.PersonAdd,
                    label = if (isFollowingAuthor) "Unfollow Author" else "Follow Author",
                    onClick = onFollow
                )
            }

            // The vertical padding on this divider doubles as spacing between the general actions
            // above and the owner or report actions below.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                thickness = 1.dp,
                color = Color(0xFFF3F4F6)
            )

            // Exactly one branch renders: owners get Edit/Delete, everyone else gets Report. For
            // example, isOwnProblem = true with onEdit set and onDelete null shows only Edit here,
            // while isOwnProblem = false shows Report and ignores both onEdit and onDelete.
            if (isOwnProblem) {
                // Owner actions: Edit + Delete
                if (onEdit != null) {
                    BottomSheetAction(
                        icon = Icons.Outlined.Edit,
                        label = "Edit Problem",
                        onClick = onEdit
                    )
                }
                if (onDelete != null) {
                    // Red tint and label mark this as destructive; the row calls onDelete
                    // directly, and this sheet does not show ConfirmDeleteDialog itself.
                    BottomSheetAction(
                        icon = Icons.Outlined.Delete,
                        label = "Delete Problem",
                        onClick = onDelete,
                        iconTint = Color(0xFFEF4444),
                        labelColor = Color(0xFFEF4444)
                    )
                }
            } else {
                // Non-owner: Report
                BottomSheetAction(
                    icon = Icons.Outlined.Flag,
                    label = "Report Problem",
                    onClick = onReport,
                    iconTint = Color(0xFFEF4444),
                    labelColor = Color(0xFFEF4444)
                )
            }
        }
    }
}

/**
 * Draws one full-width action row; the defaults give a grey icon and dark label, and destructive
 * rows override both with red.
 */
@Composable
private fun BottomSheetAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    iconTint: Color = Color(0xFF6B7280),
    labelColor: Color = Color(0xFF1F2937)
) {
    // clickable is applied before padding, so the whole padded full-width row is the touch target,
    // not just the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The label doubles as the icon's contentDescription, so accessibility services announce
        // the action by the same text the user sees.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = iconTint
        )
        Text(
            text = label,
            color = labelColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = interFontFamily
        )
    }
}

/**
 * Confirmation dialog for deleting a problem.
 */
@Composable
fun ConfirmDeleteDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Both the Cancel button and an outside tap or back press call onDismiss, so the caller cannot
    // tell them apart; onConfirm only reports the choice and does not close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Delete Problem",
                fontFamily = interFontFamily,
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            Text(
                "Are you sure you want to delete this problem? This action cannot be undone.",
                fontFamily = interFontFamily,
                fontSize = 14.sp
            )
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Color(0xFFEF4444)
                )
            ) {
                // Red content colour on this button matches the Delete row in the sheet, marking
                // the irreversible choice.
                Text("Delete", fontFamily = interFontFamily, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel keeps the default button colour, so it stays visually distinct from the
                // red confirm action.
                Text("Cancel", fontFamily = interFontFamily)
            }
        }
    )
}
