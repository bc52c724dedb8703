/*
 * Defines five bottom navigation entries as singleton objects of a sealed class, so a when over
 * BottomNavItem can be exhaustive without an else branch. Each entry pairs a string route and a
 * label with an unselected icon, a selected icon and a highlight color; if the selected values are
 * left out, they fall back to the idle icon and the blue default.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed class representing bottom navigation items.
 * Each item has a unique route, selected/unselected icons, and a highlight color.
 */
sealed class BottomNavItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon,
    val selectedColor: Color = Color(0xFF3B82F6)  // Blue default
) {
    /**
     * Route and label differ here, and both icons are the same filled icon, so selection shows
     * only through the color.
     */
    object Home : BottomNavItem(
        route = "home",
        label = "Trending",
        icon = Icons.Default.LocalFireDepartment,  // Fire icon
        selectedIcon = Icons.Default.LocalFireDepartment,
        selectedColor = Color(0xFFFF6B35)  // Burning orange/red (fire color)
    )

    /**
     * The icon is outlined when idle and filled when selected; this blue equals the constructor
     * default, as in the entries below.
     */
    object Solve : BottomNavItem(
        route = "solve",
        label = "Solve",
        icon = Icons.Outlined.QuestionAnswer,
        selectedIcon = Icons.Default.QuestionAnswer,
        selectedColor = Color(0xFF3B82F6)  // Blue
    )

    /**
     * The route "notifications" is shown with the label "Activity".
     */
    object Notifications : BottomNavItem(
        route = "notifications",
        label = "Activity",
        icon = Icons.Outlined.History,
        selectedIcon = Icons.Default.History,
        selectedColor = Color(0xFF3B82F6)  // Blue
    )

    object Post : BottomNavItem(
        route = "post",
        label = "Post",
        icon = Icons.Outlined.AddCircle,
        selectedIcon = Icons.Default.AddCircle,
        selectedColor = Color(0xFF3B82F6)  // Blue
    )

    /**
     * The five entries use five different route strings.
     */
    object Profile : BottomNavItem(
        route = "profile",
        label = "Profile",
        icon = Icons.Outlined.AccountCircle,
        selectedIcon = Icons.Default.AccountCircle,
        selectedColor = Color(0xFF3B82F6)  // Blue
    )
}
