/*
 * Connects the selected-format state holder to `FormatSelectionCard` as a value and a change
 * callback.
 */
package online.dortetor.transcriber.ui.export

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import online.dortetor.transcriber.export.ExportFormat

/**
 * Format selection card (lazy item wrapper).
 */
@Composable
internal fun LazyItemScope.FormatSelectionItem(
    selectedFormat: MutableState<ExportFormat>
) {
    // A choice in the card writes straight into the shared holder, which the summary and export
    // paths also read.
    FormatSelectionCard(
        selectedFormat = selectedFormat.value,
        onFormatChange = remember { { format: ExportFormat -> selectedFormat.value = format } }
    )
}
