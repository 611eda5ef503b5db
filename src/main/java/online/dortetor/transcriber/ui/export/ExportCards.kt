/*
 * Stateless cards for the export screen. Each card receives its current values as parameters and
 * reports user changes only through callbacks, so the screen keeps all selection and option state.
 * The summary echoes the chosen format. The format card lists every ExportFormat entry as one
 * single-choice group. The options card builds its two switch rows with a private helper that
 * makes the whole row the touch target.
 */
package online.dortetor.transcriber.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.export.ExportFormat

/**
 * Summary of what the export will write: the number of notes and the chosen format.
 */
@Composable
internal fun ExportSummaryCard(notesCount: Int, selectedFormat: ExportFormat) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = stringResource(R.string.export_notes),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // For a count of 12, the text starts "12 notes as", followed by the format's
            // displayName and then its extension in parentheses after a dot.
            Text(
                text = "$notesCount notes as ${selectedFormat.displayName} (.${selectedFormat.extension})",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }
}

/**
 * One radio row per export format, with its description.
 */
@Composable
internal fun FormatSelectionCard(selectedFormat: ExportFormat, onFormatChange: (ExportFormat) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.export_format),
                style = MaterialTheme.typography.titleMedium
            )
            // Rows follow ExportFormat.entries in declaration order, so a new enum constant gets
            // its own row with no change here. The row matching selectedFormat shows as selected.
            ExportFormat.entries.forEach { format ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = format == selectedFormat,
                            onClick = { onFormatChange(format) },
                            role = Role.RadioButton
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick = null makes the RadioButton display-only, so each tap is handled
                    // once, by the row's selectable modifier.
                    RadioButton(selected = format == selectedFormat, onClick = null)
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(format.displayName, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = format.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * Two switches: write the notes' metadata, write their tags.
 */
@Composable
internal fun ExportOptionsCard(
    includeMetadata: Boolean,
    onIncludeMetadataChange: (Boolean) -> Unit,
    includeTags: Boolean,
    onIncludeTagsChange: (Boolean) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "Options", style = MaterialTheme.typography.titleMedium)
            // The switches do not store anything. The new Boolean goes straight to the callback,
            // and a switch only moves once the caller passes the updated value back in.
            OptionSwitchRow("Include metadata", "Dates, duration, confidence, language and color", includeMetadata, onIncludeMetadataChange)
            OptionSwitchRow("Include tags", "The tags of each note", includeTags, onIncludeTagsChange)
        }
    }
}

/**
 * The label and description share the width left after the switch, so long descriptions wrap
 * instead of pushing the switch off the row.
 */
@Composable
private fun OptionSwitchRow(label: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable on the row makes the full row the switch's touch target, and it passes the
    // negated current value to onCheckedChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Switch)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // With onCheckedChange = null the Switch only displays the value, so each toggle comes
        // from the row alone and is reported once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
