/*
 * Runs an audio export for one note and reports the outcome in a snackbar, keeping isExporting
 * true from start to finish. On success it starts the share intent if one is given, then collapses
 * through onCollapse. A failed result or a thrown exception is only reported.
 */
package online.dortetor.transcriber.ui.notes

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.export.AudioExportResult
import online.dortetor.transcriber.export.NoteExportService

internal suspend fun exportWithPermissionCheckFirst(
    exportService: NoteExportService,
    note: Note,
    snackbarHostState: SnackbarHostState,
    isExporting: MutableState<Boolean>,
    context: Context,
    onCollapse: () -> Unit
) {
    isExporting.value = true
    try {
        when (val result = exportService.exportAudioFile(note)) {
            is AudioExportResult.Success -> {
                // Export was successful
                result.shareIntent?.let { intent ->
                    context.startActivity(intent)
                    // showSnackbar suspends until the snackbar is dismissed, so onCollapse and the
                    // flag reset in finally both wait for it.
                    snackbarHostState.showSnackbar("Audio file saved to Downloads folder and ready to share!")
                    onCollapse()
                } ?: run {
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
        // This runs on every exit path, including the error result and a caught exception.
        isExporting.value = false
    }
}
