/*
 * Renders the full-width export button for a lazy list. On click it launches `runExport` in the
 * supplied scope, which reads the format and option state holders, calls the export service and
 * writes into `exportResult`. The button is enabled only when no export is running and the note
 * list is non-empty. `runExport` sets `isExporting` at its start and clears it in its finally
 * block.
 */
package online.dortetor.transcriber.ui.export

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.export.ExportFormat
import online.dortetor.transcriber.export.ExportResult
import online.dortetor.transcriber.export.NoteExportService

/**
 * Export button. Disables while exporting or when no notes are available, and
 * runs the export on click via the provided coroutine scope.
 */
@Composable
internal fun LazyItemScope.ExportButton(
    notes: List<NoteWithTags>,
    scope: CoroutineScope,
    exportService: NoteExportService,
    isExporting: MutableState<Boolean>,
    selectedFormat: MutableState<ExportFormat>,
    includeMetadata: MutableState<Boolean>,
    includeTags: MutableState<Boolean>,
    exportResult: MutableState<ExportResult?>
) {
    // The click lambda is remembered on scope, service and notes only. It reads the option values
    // from their holders when the export runs, so changing a format or toggle does not require a
    // new lambda.
    Button(
        onClick = remember(
            scope,
            exportService,
            notes
        ) {
            {
                // The export is suspending work, so it runs in a coroutine on the caller's scope
                // rather than on the click itself.
                scope.launch {
                    runExport(
                        exportService = exportService,
                        notes = notes,
                        isExporting = isExporting,
                        selectedFormat = selectedFormat,
                        includeMetadata = includeMetadata,
                        includeTags = includeTags,
                        exportResult = exportResult
                    )
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = !isExporting.value && notes.isNotEmpty(),
        content = { ExportButtonContent(notes, isExporting) }
    )
}
