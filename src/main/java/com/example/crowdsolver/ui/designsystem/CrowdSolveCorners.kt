/*
 * Corner radius scale in dp, from none to full.
 */
package com.example.crowdsolver.ui.designsystem

import androidx.compose.ui.unit.dp

object CrowdSolveCorners {
    val none = 0.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val full = 999.dp
}
