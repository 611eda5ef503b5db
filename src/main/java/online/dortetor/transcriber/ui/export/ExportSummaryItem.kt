/*
 * Passes the note count and the current format value to `ExportSummaryCard` for display.
 */
package online.dortetor.transcriber.ui.export

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.export.ExportFormat

/**
 * Export summary card (notes count + format).
 */
@Composable
internal fun LazyItemScope.ExportSummaryItem(
    notes: List<NoteWithTags>,
    selectedFormat: MutableState<ExportFormat>
) {
    // Reading `.value` here makes this item recompose when the selected format changes.
    ExportSummaryCard(
        notesCount = notes.size,
        selectedFormat = selectedFormat.value
    )
}
