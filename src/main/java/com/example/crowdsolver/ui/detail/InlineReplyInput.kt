package com.example.crowdsolver.ui.detail

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveCorners
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing

/**
 * Premium Material 3 reply input with modern design.
 * 
 * Features:
 * - Clean rounded rectangle design with elevation
 * - Smooth focus/unfocus transitions
 * - Material icon-based send button
 * - Inline error display
 * - Automatic clearing on success
 * - Replying to indicator
 * - Subtle animations and micro-interactions
 * 
 * @param replyingToName Optional username being replied to (null for new reply)
 * @param onCancelReply Callback to cancel reply (show only when replyingToName is not null)
 * @param isAnonymous Whether posting anonymously
 * @param onToggleAnonymous Callback to toggle anonymous mode
 * @param toggleEnabled Whether anonymous toggle is allowed
 * @param onReplySubmit Callback with (content, isAnonymous) parameters
 * @param isPostingReply Whether reply is being submitted
 * @param replyError Error message to display
 */
@Composable
fun InlineReplyInput(
    onReplySubmit: (content: String, isAnonymous: Boolean) -> Unit,
    isPostingReply: Boolean = false,
    replyError: String? = null,
    replyingToName: String? = null,
    onCancelReply: () -> Unit = {},
    isAnonymous: Boolean = false,
    onToggleAnonymous: () -> Unit = {},
    toggleEnabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // The draft lives only in remember, so it is lost on configuration change or when this
    // composable leaves the composition. The caller never sees the draft until submit.
    var replyText by remember { mutableStateOf("") }
    // This is driven only by onFocusChanged on the text field. It feeds the elevation, background,
    // border, scale and helper-alpha animations.
    var isFocused by remember { mutableStateOf(false) }
    
    // Track when posting changes from true to false (successful submission); a submit sets it too,
    // since a post that ends at once is never seen posting
    var wasPosting by remember { mutableStateOf(false) }
    
    // Clear form on successful submission
    LaunchedEffect(isPostingReply, wasPosting) {
        // Clear text when posting finishes successfully (no error)
        if (wasPosting && !isPostingReply && replyError == null) {
            replyText = ""
        }
        // This runs after the check above, so the check compares against the previous isPostingReply
        // value. If the order were swapped, wasPosting would always equal isPostingReply and the field
        // would never clear. The first run is with wasPosting false, so opening the screen while
        // already posting clears nothing.
        wasPosting = isPostingReply
    }
    
    // Smooth animations
    val elevation by animateFloatAsState(
        targetValue = if (isFocused) 16f else 8f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
        label = "input_elevation"
    )
    
    // Both container colour slots get this value, so the background fades over 200 ms instead of
    // snapping when focus changes.
    val backgroundColor by animateColorAsState(
        targetValue = if (isFocused) Color(0xFFF0F7FF) else Color(0xFFF7F8FA),
        animationSpec = tween(200),
        label = "input_background"
    )
    
    // The same animated colour is passed as both the focused and unfocused border. The switch
    // between the two comes from this animation and not from the text field's own focus styling.
    val borderColor by animateColorAsState(
        targetValue = if (isFocused) {
            CrowdSolveColors.PrimaryBlue
        } else {
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
        },
        animationSpec = tween(200),
        label = "input_border"
    )
    
    // Send button enabled when there's text and no post is in progress
    val isEnabled = replyText.trim().isNotBlank() && !isPostingReply

    // Only the top corners are rounded, so the input sits flush against the bottom edge of the
    // screen. The shadow elevation animates between 8 and 16 dp with focus.
    Surface(
        modifier = modifier.fillMaxWidth(),
        tonalElevation = 0.dp,
        shadowElevation = elevation.dp,
        color = Color.White,
        shape = RoundedCornerShape(
            topStart = 20.dp,
            topEnd = 20.dp,
            bottomStart = 0.dp,
            bottomEnd = 0.dp
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(CrowdSolveSpacing.md)
        ) {
            // Replying to indicator
            if (replyingToName != null) {
                // This row is shown only when replyingToName is non-null. The cancel action is left to
                // the caller, which is expected to set replyingToName back to null.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = CrowdSolveSpacing.sm),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Accent dot
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(CrowdSolveColors.PrimaryTeal)
                        )
                        
                        // replyingToName is shown exactly as given, with no prefix or formatting
                        // added.
                        Text(
                            text = "Replying to $replyingToName",
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            fontWeight = FontWeight.Medium
                        )
                    }
                    
                    // Ghost cancel button
                    TextButton(
                        onClick = onCancelReply,
                        contentPadding = PaddingValues(
                            horizontal = 8.dp,
                            vertical = 4.dp
                        )
                    ) {
                        Text(
                            text = "Cancel",
                            style = MaterialTheme.typography.bodySmall,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            
            // Error message
            if (replyError != null) {
                // The error is shown whenever replyError is non-null, whatever the posting state. It
                // stays until the caller clears it; nothing here dismisses it.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = CrowdSolveSpacing.sm),
                    color = CrowdSolveColors.Error.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(CrowdSolveCorners.sm)
                ) {
                    Text(
                        text = replyError,
                        modifier = Modifier.padding(CrowdSolveSpacing.md),
                        color = CrowdSolveColors.Error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            
            // Main input row with avatar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = CrowdSolveSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
            ) {
                // User avatar
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    CrowdSolveColors.PrimaryGradientStart,
                                    CrowdSolveColors.PrimaryGradientEnd
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar always shows a fixed placeholder glyph; no user data is passed in
                    // for it.
                    Text(
                        text = "?",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 16.sp)
                    )
                }
                
                // Reply text field
                // Animate text field scale on focus
                val textFieldScale by animateFloatAsState(
                    targetValue = if (isFocused) 1.01f else 1f,
                    animationSpec = spring(dampingRatio = 0.85f, stiffness = 500f),
                    label = "textfield_scale"
                )
                
                // The field is disabled while posting, so nothing can be typed between a submit
                // and the result. A disabled OutlinedTextField uses the disabled colour slots,
                // which the colors block does not override, so borderColor and backgroundColor do
                // not apply in that state.
                OutlinedTextField(
                    value = replyText,
                    onValueChange = { replyText = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp, max = 120.dp)
                        .scale(textFieldScale)
                        .onFocusChanged { isFocused = it.isFocused },
                    enabled = !isPostingReply,
                    placeholder = {
                        Text(
                            text = if (replyingToName != null) {
                                "Write your reply..."
                            } else {
                                "Write your suggestion..."
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 15.sp,
                        letterSpacing = 0.sp,
                        lineHeight = 22.sp
                    ),
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedBorderColor = borderColor,
                        unfocusedBorderColor = borderColor,
                        focusedContainerColor = backgroundColor,
                        unfocusedContainerColor = backgroundColor
                    ),
                    maxLines = 4
                )
                
                // Send button with material icon
                val sendButtonScale by animateFloatAsState(
                    targetValue = if (isEnabled) 1.05f else 1f,
                    animationSpec = spring(dampingRatio = 0.7f, stiffness = 400f),
                    label = "send_button_scale"
                )
                
                // The button can always be clicked, and the guard inside onClick blocks blank or
                // in-flight submits. The disabled look comes only from the colour and scale
                // choices below.
                FloatingActionButton(
                    onClick = {
                        if (isEnabled) {
                            // The trimmed text is sent, but the flag passed is the caller's
                            // isAnonymous as of this composition. The toggle callback alone never
                            // changes what is sent until the caller recomposes with a new value.
                            onReplySubmit(replyText.trim(), isAnonymous)
                            // The LaunchedEffect above clears the field once the post ends without
                            // replyError; a failed post keeps the typed text.
                            wasPosting = true
                        }
                    },
                    modifier = Modifier
                        .size(56.dp)
                        .scale(sendButtonScale),
                    containerColor = if (isEnabled) {
                        CrowdSolveColors.PrimaryBlue
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                    contentColor = if (isEnabled) {
                        Color.White
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                    }
                ) {
                    // The spinner replaces the icon whenever isPostingReply is true, even though the
                    // container colour then follows isEnabled. Since isEnabled is false while
                    // posting, the white spinner sits on the surfaceVariant colour.
                    if (isPostingReply) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.5.dp,
                            color = Color.White
                        )
                    } else {
                        // The content description says suggestion even when a reply is being
                        // written, unlike the placeholder and helper text, which switch wording
                        // with replyingToName.
                        Icon(
                            imageVector = Icons.Default.Send,
                            contentDescription = "Send suggestion",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            }
            
            // Helper text, more visible on focus or once text is entered
            val helperTextAlpha by animateFloatAsState(
                targetValue = if (isFocused || replyText.isNotEmpty()) 0.8f else 0.6f,
                animationSpec = tween(200),
                label = "helper_text_alpha"
            )
            
            // The wording follows replyingToName in the same way as the placeholder. The alpha rises
            // from 0.6 to 0.8 once the field has focus or any text, including spaces.
            Text(
                text = if (replyingToName != null) {
                    "Your reply will continue the conversation"
                } else {
                    "What would you do in this situation?"
                },
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .alpha(helperTextAlpha)
                    .padding(
                        start = CrowdSolveSpacing.md + 40.dp + CrowdSolveSpacing.sm,
                        top = CrowdSolveSpacing.xs
                    )
            )

            // Anonymous toggle; off (disabled) where the caller forces anonymity
            Row(
                modifier = Modifier
                    .padding(start = CrowdSolveSpacing.md + 40.dp)
                    .toggleable(
                        value = isAnonymous,
                        enabled = toggleEnabled,
                        role = Role.Checkbox,
                        onValueChange = { onToggleAnonymous() }
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = isAnonymous, onCheckedChange = null, enabled = toggleEnabled)
                Text(
                    text = "Post anonymously",
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
