/*
 * Renders a collapsible panel for filtering by emotional state, with one "All Issues" chip plus
 * one chip per EmotionalState value. Selection is hoisted: EmotionalFilterChips keeps no selected
 * value of its own. It reports taps through onEmotionSelected and redraws from whatever
 * selectedEmotion the caller passes back. Only the expanded/collapsed flag is held locally. Each
 * chip is drawn by the private EmotionalChip, which animates its colors when its isSelected flag
 * flips.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * selectedEmotion and every value sent to onEmotionSelected are either null, meaning no filter, or
 * the name of an EmotionalState value, matched by exact string equality. The panel's tinted
 * background and the icon tint appear whenever selectedEmotion is non-null.
 */
@Composable
fun EmotionalFilterChips(
    selectedEmotion: String?,
    onEmotionSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
    showHint: Boolean = false
) {
    // remember has no keys, so this start value is computed only once while the panel stays in
    // composition. For example, with showHint false and a selection set, the panel opens expanded.
    // If the caller later clears the selection, it stays open until the header is tapped. Later
    // changes to showHint are ignored the same way.
    var isExpanded by remember { mutableStateOf(selectedEmotion != null || showHint) }
    
    // Main filter container
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = if (selectedEmotion != null) 
                    Color(0xFFF0F9FF) 
                else 
                    Color(0xFFFAFAFA),
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header with toggle button
        val interactionSource = remember { MutableInteractionSource() }
        // The same interaction source is passed to clickable below, so the pressed flag tracks
        // touches on the header.
        val isPressed by interactionSource.collectIsPressedAsState()

        // clickable sits after background and before padding, so the whole padded header is the
        // touch target. With indication disabled there is no ripple, and the gray isPressed fill
        // is the only press feedback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = if (isPressed) Color(0xFFF3F4F6) else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null // We handle the visual feedback manually
                ) { isExpanded = !isExpanded }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weight gives this group all width not used by the Show/Hide indicator. That
            // keeps SpaceBetween pinning the indicator to the end edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Emotional icon with background
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(
                            color = if (selectedEmotion != null) 
                                Color(0xFF3B82F6).copy(alpha = 0.15f) 
                            else 
                                Color(0xFFE5E7EB),
                            shape = RoundedCornerShape(8.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "💭",
                        fontSize = 18.sp
                    )
                }
                
                // Text content
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Find problems by emotion",
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = Color(0xFF1A1A1A),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.W600
                        )
                    )
                    // The subtitle, the Show/Hide label and the arrow all read isExpanded, so one
                    // tap updates all three together.
                    Text(
                        text = if (isExpanded) "Tap to collapse filters" else "Tap to see emotional filters",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = Color(0xFF6B7280),
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        ),
                        maxLines = 1
                    )
                }
            }
            
            // Arrow indicator with background
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = if (isExpanded) "Hide" else "Show",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = Color(0xFF3B82F6),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
                
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(
                            color = Color(0xFF3B82F6).copy(alpha = 0.1f),
                            shape = RoundedCornerShape(6.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isExpanded) "▲" else "▼",
                        color = Color(0xFF3B82F6),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        
        // Filter chips with animation
        AnimatedVisibility(
            visible = isExpanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // AnimatedVisibility composes this row only while it is visible or still animating
            // out. Collapsing therefore drops the chips after the shrink and fade finish.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // "All" option
                item {
                    // This chip is selected exactly when no filter is active. Tapping it reports
                    // null even if nothing is selected, so the caller can receive repeated nulls.
                    EmotionalChip(
                        emoji = "💬",
                        label = "All Issues",
                        isSelected = selectedEmotion == null,
                        onClick = { onEmotionSelected(null) },
                        color = Color(0xFF3B82F6)
                    )
                }
                
                // Emotional states
                items(EmotionalState.values().toList()) { emotion ->
                    val isSelected = selectedEmotion == emotion.name
                    val color = emotion.color

                    // Tapping the already selected chip reports null instead of its name, so each
                    // chip toggles. When selectedEmotion equals this value's name, a tap clears
                    // the filter, and the caller's returned null then marks All Issues as
                    // selected.
                    EmotionalChip(
                        emoji = emotion.emoji,
                        label = emotion.label,
                        isSelected = isSelected,
                        onClick = {
                            onEmotionSelected(if (isSelected) null else emotion.name)
                        },
                        color = color
                    )
                }
            }
        }
    }
}

/**
 * Draws one pill-shaped chip whose colors come from color. A selected chip gets color at 12% alpha
 * behind text in color itself, and an unselected one uses a fixed gray pair. isCompact switches
 * radius, padding, gap and font sizes to a smaller variant.
 */
@Composable
private fun EmotionalChip(
    emoji: String,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    isCompact: Boolean = false
) {
    // Both colors animate toward their target over 200 ms. A selection change therefore crossfades
    // on the chip losing selection and on the one gaining it.
    val backgroundColor by animateColorAsState(
        targetValue = if (isSelected) 
            color.copy(alpha = 0.12f)
        else 
            Color(0xFFF3F4F6),
        animationSpec = tween(200),
        label = "chipBg"
    )
    
    val textColor by animateColorAsState(
        targetValue = if (isSelected) 
            color
        else 
            Color(0xFF6B7280),
        animationSpec = tween(200),
        label = "chipText"
    )
    
    val cornerRadius = if (isCompact) 16.dp else 20.dp
    
    // clip comes first, so the background and the click ripple follow the rounded shape. Padding
    // comes after clickable, so the padded area is also tappable. At default size a chip is 12 dp
    // padding, the emoji, a 6 dp gap, the label and another 12 dp, with 20 dp corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .padding(
                horizontal = if (isCompact) 10.dp else 12.dp, 
                vertical = if (isCompact) 6.dp else 8.dp
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (isCompact) 5.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = emoji,
                fontSize = if (isCompact) 14.sp else 16.sp
            )
            
            // Only the label uses the animated textColor, while the emoji keeps its own glyph
            // colors. The font weight switches between Medium and SemiBold without animation.
            Text(
                text = label,
                color = textColor,
                fontSize = if (isCompact) 12.sp else 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
            )
        }
    }
}
