/*
 * Exports a note's audio and tells the user the result in a snackbar, while the isExporting flag
 * stays true for the whole call. Only a successful result launches the optional share intent and
 * calls onCollapse. An error result or a thrown exception leaves the view open and shows the
 * message.
 */
package online.dortetor.transcriber.ui.notes

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.export.AudioExportResult
import online.dortetor.transcriber.export.NoteExportService

private suspend fun exportWithPermissionCheckSecond(
    exportService: NoteExportService,
    note: Note,
    snackbarHostState: SnackbarHostState,
    isExporting: MutableState<Boolean>,
    context: Context,
    onCollapse: () -> Unit
) {
    // Raised before the export starts, and cleared by the finally block whether the export
    // succeeds, returns an error or throws.
    isExporting.value = true
    try {
        when (val result = exportService.exportAudioFile(note)) {
            is AudioExportResult.Success -> {
                // Export was successful
                result.shareIntent?.let { intent ->
                    context.startActivity(intent)
                    snackbarHostState.showSnackbar("Audio file saved to Downloads folder and ready to share!")
                    onCollapse()
                } ?: run {
                    // A success with no share intent still collapses, but only after the shorter
                    // message has been dismissed.
                    snackbarHostState.showSnackbar("Audio saved to Downloads folder")
                    onCollapse()
                }
            }

            is AudioExportResult.Error -> {
                snackbarHostState.showSnackbar("Export failed: ${result.message}")
            }
        }
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Export failed: ${e.message}")
    } finally {
        isExporting.value = false
    }
}
