/*
 * Fills the export button's row with one of two layouts chosen by `isExporting`. While an export
 * runs it shows a small spinner and a fixed label; otherwise it shows a download icon and a label
 * that includes the note count.
 */
package online.dortetor.transcriber.ui.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.NoteWithTags

/**
 * Export button content. When exporting, shows a spinner + "Exporting..."
 * label; otherwise the download icon + "Export N Notes" label.
 */
@Composable
internal fun RowScope.ExportButtonContent(
    notes: List<NoteWithTags>,
    isExporting: MutableState<Boolean>
) {
    if (isExporting.value) {
        // The spinner uses onPrimary so it shows against the button's background, like the label
        // beside it.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Exporting...")
    } else {
        // The description is null because the text label next to the icon already names the
        // action.
        Icon(
            imageVector = Icons.Default.FileDownload,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The label is built from the list size, for example three notes gives "Export 3 Notes".
        Text("Export ${notes.size} Notes")
    }
}
