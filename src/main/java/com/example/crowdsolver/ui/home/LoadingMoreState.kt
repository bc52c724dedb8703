/*
 * A footer row with a small spinner and a "loading more" label, for the end of a paged list while
 * the next page is fetched. It takes no input and keeps no state, so whether it appears is decided
 * entirely by the caller.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom row of the feed while the next page loads.
 */
@Composable
fun LoadingMoreState() {
    // fillMaxWidth is needed for Arrangement.Center to centre the spinner and label across the
    // list's full width. The vertical padding gives the footer some room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Color(0xFF3B82F6)
        )
        Text(
            text = "Loading more problems...",
            modifier = Modifier.padding(start = 10.dp),
            color = Color(0xFF6B7280),
            fontSize = 13.sp
        )
    }
}
