/*
 * Collects an outcome for a problem in a dialog and builds an Outcome from it when Share is
 * pressed. Three pieces of local state are set by chips and a text field: the type key, the
 * description text and an optional chosen option. The option row appears only when the problem has
 * a voting type and options. Share passes the Outcome to onShare and then calls onDismiss, so the
 * caller does not close the dialog itself, and the keys in OUTCOME_TYPES are what end up in
 * Outcome.type.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.model.Outcome
import java.util.Date

// The outcome types OutcomeCard shows, with its labels
private val OUTCOME_TYPES = listOf(
    "solved" to "Problem Solved",
    "update" to "Update",
    "decision_made" to "Decision Made",
    "still_working" to "Still Working On It"
)

/**
 * Lets the problem's author tell what happened: a type, a description and, for a problem with a
 * vote, optionally the option chosen. Share hands the outcome on and closes the dialog; it is
 * enabled once the description is not blank.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OutcomeSharingDialog(
    problemTitle: String,
    votingType: String?,
    voteOptions: List<String>,
    onDismiss: () -> Unit,
    onShare: (Outcome) -> Unit
) {
    // Starts on the first key, so a type is always set and Share never has to handle a missing
    // one.
    var type by remember { mutableStateOf(OUTCOME_TYPES.first().first) }
    var description by remember { mutableStateOf("") }
    // Null means no option chosen; it stays null when the option row is hidden, since only those
    // chips set it.
    var decision by remember { mutableStateOf<String?>(null) }

    // All three values live in remember with no key, so they start fresh each time the dialog
    // enters the composition, and Cancel or an outside tap discards them without calling onShare.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Share the outcome", fontWeight = FontWeight.Bold) },
        text = {
            // Scrolls on short screens, where the options would be cut off
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(problemTitle, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping an already selected type chip sets the same key again, so one type
                    // is always selected, unlike the option chips below.
                    OUTCOME_TYPES.forEach { (key, label) ->
                        FilterChip(
                            selected = type == key,
                            onClick = { type = key },
                            label = { Text(label) }
                        )
                    }
                }
                // The text is trimmed only when shared; Share stays disabled while it is blank, so
                // an Outcome never carries an empty description.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("What happened?") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3
                )
                // Both checks are needed: a voting type with an empty option list would otherwise
                // show the question with no chips under it.
                if (votingType != null && voteOptions.isNotEmpty()) {
                    Text("What did you choose?", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        voteOptions.forEach { option ->
                            FilterChip(
                                selected = decision == option,
                                // A second tap clears the choice
                                onClick = { decision = if (decision == option) null else option },
                                label = { Text(option) }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = description.isNotBlank(),
                onClick = {
                    onShare(
                        Outcome(
                            type = type,
                            description = description.trim(),
                            decision = decision,
                            createdAt = Date(),
                            authorId = AuthRepository().getCurrentUserId().orEmpty()
                        )
                    )
                    onDismiss()
                }
            ) { Text("Share") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
