/*
 * Spacing scale in dp, with steps of 4, 8, 16, 24, 32, 48 and 64.
 */
package com.example.crowdsolver.ui.designsystem

import androidx.compose.ui.unit.dp

object CrowdSolveSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 48.dp
    val xxxl = 64.dp
}
