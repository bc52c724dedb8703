/*
 * Renders one outcome as a rounded, light-green card. The outcome's type string is mapped through
 * three matching `when` blocks to an icon, an accent colour and a heading label. Any type outside
 * the four known values falls back to the Update icon, grey and "Outcome". The card shows the
 * heading row, a fixed subtitle and the description. A "Chose:" badge appears only when a decision
 * is present, and the creation date is formatted by the private `formatDate` helper.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Outcome
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun OutcomeCard(
    outcome: Outcome,
    modifier: Modifier = Modifier
) {
    // Both "solved" and "decision_made" share CheckCircle, while every other value, unknown ones
    // included, gets Update.
    val typeIcon = when (outcome.type) {
        "solved" -> Icons.Default.CheckCircle
        "update" -> Icons.Default.Update
        "decision_made" -> Icons.Default.CheckCircle
        "still_working" -> Icons.Default.Update
        else -> Icons.Default.Update
    }

    // The accent colour tints both the heading icon and the decision badge, so the two always
    // match; unknown types share the grey of "still_working".
    val typeColor = when (outcome.type) {
        "solved" -> Color(0xFF10B981)
        "update" -> Color(0xFFF59E0B)
        "decision_made" -> Color(0xFF3B82F6)
        "still_working" -> Color(0xFF6B7280)
        else -> Color(0xFF6B7280)
    }

    val typeLabel = when (outcome.type) {
        "solved" -> "Problem Solved"
        "update" -> "Update"
        "decision_made" -> "Decision Made"
        "still_working" -> "Still Working On It"
        else -> "Outcome"
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF0FDF4))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description, so accessibility services rely on the label
                // text beside it.
                Icon(typeIcon, contentDescription = null, modifier = Modifier.size(20.dp), tint = typeColor)
                Text(
                    typeLabel,
                    fontSize = 16.sp,
                    color = Color(0xFF1F2937),
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                "Here's what happened next",
                fontSize = 11.sp,
                color = Color(0xFF6B7280),
                fontWeight = FontWeight.Normal
            )
        }

        Text(
            outcome.description,
            fontSize = 14.sp,
            color = Color(0xFF374151),
            lineHeight = 20.sp
        )

        // A non-null but empty decision still renders the badge, showing just "Chose: ".
        if (outcome.decision != null) {
            // The badge background is the accent colour at 10% alpha, while its text uses the
            // full-opacity colour; a solved card gets a faint green box with green text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(typeColor.copy(alpha = 0.1f))
                    .padding(8.dp)
            ) {
                Text(
                    "Chose: ${outcome.decision}",
                    color = typeColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // The date is reformatted on every recomposition, with no caching.
        Text(
            formatDate(outcome.createdAt),
            fontSize = 12.sp,
            color = Color(0xFF6B7280)
        )
    }
}

/**
 * A new formatter is built per call, using an abbreviated month, an unpadded day and a four-digit
 * year; the month name follows the device's default locale.
 */
private fun formatDate(date: Date): String {
    val sdf = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
    return sdf.format(date)
}
