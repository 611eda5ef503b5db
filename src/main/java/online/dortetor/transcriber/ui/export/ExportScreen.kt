/*
 * Runs the note export flow for the given list of notes. The chosen format, the two include
 * options, an in-progress flag and the last ExportResult each live in a remembered MutableState
 * holder. The screen passes the holders themselves, not their values, to the item composables, and
 * the export button item also gets the service and the screen's coroutine scope. Once exportResult
 * holds a value, a last item shows success or failure. For a success, a tap asks the service for a
 * share intent and opens a chooser.
 */
package online.dortetor.transcriber.ui.export

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.export.ExportFormat
import online.dortetor.transcriber.export.ExportResult
import online.dortetor.transcriber.export.NoteExportService

/**
 * Export screen: summary, format, options and the export button, then the result. A successful
 * export is shared as a file through the FileProvider.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportScreen(
    notes: List<NoteWithTags>,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The service gets the application context, so it holds no reference to the Activity. remember
    // without keys keeps one instance across recompositions of this screen.
    val exportService = remember { NoteExportService(context.applicationContext) }
    // Plain remember, not rememberSaveable, so this state returns to its defaults when the
    // composition is recreated. The defaults are plain text, metadata and tags included, and no
    // result.
    val isExporting = remember { mutableStateOf(false) }
    val selectedFormat = remember { mutableStateOf(ExportFormat.PLAIN_TEXT) }
    val includeMetadata = remember { mutableStateOf(true) }
    val includeTags = remember { mutableStateOf(true) }
    val exportResult = remember { mutableStateOf<ExportResult?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.export_notes)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { ExportSummaryItem(notes, selectedFormat) }
            item { FormatSelectionItem(selectedFormat) }
            item { ExportOptionsItem(includeMetadata, includeTags) }
            item {
                ExportButton(notes, scope, exportService, isExporting, selectedFormat, includeMetadata, includeTags, exportResult)
            }
            // The result item exists only once an export has produced a result. It shows the
            // latest outcome below the button until exportResult is replaced.
            exportResult.value?.let { result ->
                item {
                    // createShareIntent may return null, and then the tap does nothing.
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the local context
                    // is not an Activity.
                    ExportResultCard(result) { success ->
                        exportService.createShareIntent(success)?.let { intent ->
                            context.startActivity(
                                Intent.createChooser(intent, "Share exported notes")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ExportResultCard(result: ExportResult, onShare: (ExportResult.Success) -> Unit) {
    // isSuccess only picks the container colour: secondaryContainer for a success, errorContainer
    // for any other result. The when below picks the content.
    val isSuccess = result is ExportResult.Success
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isSuccess) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.errorContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            when (result) {
                is ExportResult.Success -> {
                    Text(stringResource(R.string.export_success), style = MaterialTheme.typography.titleMedium)
                    // Only the file's name is shown, not its directory. With three notes it reads
                    // "3 notes saved to" followed by that name.
                    Text("${result.noteCount} notes saved to ${result.file.name}", style = MaterialTheme.typography.bodyMedium)
                    // result is smart-cast to Success inside this branch, so the share callback
                    // receives the exported file details directly.
                    Button(onClick = { onShare(result) }) {
                        Icon(Icons.Default.Share, contentDescription = null)
                        Text(stringResource(R.string.share), modifier = Modifier.padding(start = 8.dp))
                    }
                }
                is ExportResult.Error -> {
                    Text(stringResource(R.string.export_failed), style = MaterialTheme.typography.titleMedium)
                    // The service's error message is shown as given, under the localized failure
                    // title.
                    Text(result.message, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
