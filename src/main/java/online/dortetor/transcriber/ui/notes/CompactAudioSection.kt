/*
 * Shows a note's recording in a card: a player for the file, a header row that expands and
 * collapses, and an export button inside the expanded part. Expansion and the exporting flag are
 * local remembered state. The export runs in the caller's coroutine scope through
 * exportWithPermissionCheckFirst. That helper receives the service, the note, the snackbar host,
 * the exporting flag holder, the context and a callback that collapses the section.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.export.NoteExportService
import online.dortetor.transcriber.ui.components.AudioPlayer

/**
 * The note's recording: a player, and under the expandable header the "Export Audio" button that
 * saves the file to Downloads and opens the share sheet.
 */
@Composable
fun CompactAudioSection(
    audioFileName: String,
    note: Note,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Both flags reset when the section leaves composition. The button reads the same isExporting
    // holder that is passed to the export helper.
    val isExpanded = remember { mutableStateOf(false) }
    val isExporting = remember { mutableStateOf(false) }
    // The service is keyed on context, so a new context builds a new service. It receives the
    // local context itself, not the application context.
    val exportService = remember(context) { NoteExportService(context) }
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // audioFileName serves as the player's file path and as the header text, so it must be
            // a value AudioPlayer accepts as a path.
            AudioPlayer(audioFilePath = audioFileName, modifier = Modifier.fillMaxWidth())
            // The whole header row toggles expansion. The icon shows ExpandLess while the section
            // is open and ExpandMore while it is closed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isExpanded.value = !isExpanded.value },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(audioFileName, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
                Icon(
                    imageVector = if (isExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null
                )
            }
            // The button is composed only while expanded, so the collapse callback given to the
            // helper also removes it from the screen.
            AnimatedVisibility(visible = isExpanded.value) {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            exportWithPermissionCheckFirst(
                                exportService, note, snackbarHostState, isExporting, context,
                                onCollapse = { isExpanded.value = false }
                            )
                        }
                    },
                    enabled = !isExporting.value
                ) {
                    // The button's content is chosen from the current exporting flag.
                    ExportButtonContent(isExporting.value)
                }
            }
        }
    }
}
