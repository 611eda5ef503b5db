package online.dortetor.transcriber.ui.export

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.export.ExportFormat
import online.dortetor.transcriber.export.ExportResult
import online.dortetor.transcriber.export.NoteExportService

/**
 * Drives the export operation end-to-end: sets export flag, calls the
 * `NoteExportService`, stores the result, and reports analytics on success.
 * Always resets the exporting flag in a finally block.
 */
internal suspend fun runExport(
    exportService: NoteExportService,
    notes: List<NoteWithTags>,
    isExporting: MutableState<Boolean>,
    selectedFormat: MutableState<ExportFormat>,
    includeMetadata: MutableState<Boolean>,
    includeTags: MutableState<Boolean>,
    exportResult: MutableState<ExportResult?>
) {
    // This is set before the service call, so the button stays disabled and shows the spinner for
    // the whole export.
    isExporting.value = true
    try {
        // Format and options are read once, when the export starts. Later toggles do not change an
        // export that is already running.
        val exportedFormat = selectedFormat.value
        val result = exportService.exportNotes(
            notes = notes,
            format = selectedFormat.value,
            includeMetadata = includeMetadata.value,
            includeTags = includeTags.value
        )
        exportResult.value = result

        // Analytics
        if (exportResult.value is ExportResult.Success) {
            PostHogAnalytics.noteExported(
                format = exportedFormat.name.lowercase(),
                noteCount = notes.size
            )
        }
    } finally {
        // This runs even if exportNotes throws or the coroutine is cancelled, so the button cannot
        // stay stuck. In that case exportResult keeps its previous value.
        isExporting.value = false
    }
}
