/*
 * Draws a row of text tabs, each with an icon and a 3 dp underline bar, above a thin divider, and
 * reports taps through onTabSelected without changing any state itself. Selection comes from
 * comparing each tab string with selectedTab, so the caller must pass the tapped value back to
 * move the highlight. If selectedTab matches no entry, no tab is highlighted; duplicate strings
 * would both light up.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Text tabs under the header (Trending | Recent); the selected one is underlined.
 */
@Composable
fun SubNavigationTabs(
    selectedTab: String,
    tabs: List<String>,
    onTabSelected: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            tabs.forEach { tab ->
                val isSelected = tab == selectedTab
                // Selected text is dark and unselected grey; the icon and underline take the
                // orange accent only for the selected tab.
                val color = if (isSelected) Color(0xFF111827) else Color(0xFF6B7280)
                // clickable comes before padding, so the 8 dp side padding is part of the tap
                // area; the semantics let accessibility services announce each item as a tab and
                // whether it is selected.
                Column(
                    modifier = Modifier
                        .clickable { onTabSelected(tab) }
                        .semantics {
                            role = Role.Tab
                            selected = isSelected
                        }
                        .padding(horizontal = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only the exact string Trending gets the fire icon; every other tab,
                        // whatever its name, gets the clock icon.
                        Icon(
                            imageVector = if (tab == "Trending") Icons.Filled.LocalFireDepartment else Icons.Outlined.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (isSelected) Color(0xFFFF6B35) else color
                        )
                        Text(
                            text = tab,
                            color = color,
                            fontSize = 14.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            fontFamily = interFontFamily
                        )
                    }
                    // The bar is drawn for every tab, transparent when unselected, so all tabs
                    // keep the same height and the row does not shift when the selection changes.
                    Box(
                        modifier = Modifier
                            .width(48.dp)
                            .height(3.dp)
                            .background(
                                if (isSelected) Color(0xFFFF6B35) else Color.Transparent,
                                RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp)
                            )
                    )
                }
            }
        }
        // The divider spans the full width, outside the row's 12 dp side padding.
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFF3F4F6))
    }
}
