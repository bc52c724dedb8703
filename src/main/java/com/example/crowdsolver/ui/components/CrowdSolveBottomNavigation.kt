/*
 * Draws the five-tab bottom bar from a fixed list of BottomNavItem values and reports taps upward
 * through onNavigate with the tapped item's route; the bar keeps no state of its own. Selection is
 * worked out again on each composition by comparing currentRoute with each item's route, so the
 * caller must pass the route string exactly as the items define it for a tab to light up.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.crowdsolver.ui.theme.interFontFamily

/** The tabs in bar order, Post in the middle. */
private val bottomNavItems = listOf(
    BottomNavItem.Home,
    BottomNavItem.Solve,
    BottomNavItem.Post,
    BottomNavItem.Notifications,
    BottomNavItem.Profile
)

/**
 * The app's bottom bar. The selected tab shows its selectedIcon in its selectedColor; Activity
 * carries the unread notification count and Solve its own count, each only when above zero.
 */
@Composable
fun CrowdSolveBottomNavigation(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    notificationBadgeCount: Int,
    solveBadgeCount: Int
) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        bottomNavItems.forEach { item ->
            val selected = currentRoute == item.route
            // Only Notifications and Solve can carry a count; every other tab gets 0, which the
            // badge block below treats as no badge.
            val badgeCount = when (item) {
                BottomNavItem.Notifications -> notificationBadgeCount
                BottomNavItem.Solve -> solveBadgeCount
                else -> 0
            }
            // Tapping the tab that is already selected still calls onNavigate with its route; any
            // guard against navigating to the same place is up to the caller.
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(item.route) },
                icon = {
                    BadgedBox(
                        badge = {
                            if (badgeCount > 0) {
                                // The count is shown as plain digits with no cap, so 150 renders
                                // as "150"; zero and negative counts never reach here because of
                                // the check above.
                                Badge { Text(badgeCount.toString()) }
                            }
                        }
                    ) {
                        Icon(
                            imageVector = if (selected) item.selectedIcon else item.icon,
                            contentDescription = item.label
                        )
                    }
                },
                label = {
                    Text(
                        text = item.label,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        fontFamily = interFontFamily
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = item.selectedColor,
                    selectedTextColor = item.selectedColor,
                    indicatorColor = item.selectedColor.copy(alpha = 0.12f)
                )
            )
        }
    }
}
