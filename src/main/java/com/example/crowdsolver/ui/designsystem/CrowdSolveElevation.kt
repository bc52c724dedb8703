/*
 * Elevation steps in dp, from flat to the highest level.
 */
package com.example.crowdsolver.ui.designsystem

import androidx.compose.ui.unit.dp

object CrowdSolveElevation {
    val none = 0.dp
    val sm = 2.dp
    val md = 4.dp
    val lg = 8.dp
    val xl = 16.dp
}
