/*
 * Shows the inside of an export control placed in a row. While an export runs it shows a small
 * spinner; otherwise it shows a download icon, a gap and the label.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ExportButtonContent(
    isExporting: Boolean
) {
    // While exporting, the spinner replaces both the icon and the label, so the row holds only one
    // 16dp indicator. The onPrimary colour keeps it readable on a primary-coloured container.
    if (isExporting) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Export Audio")
    }
}
