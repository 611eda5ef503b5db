package online.dortetor.transcriber.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*
 * The INSTANCE contents that `ComposableSingletons$BackupRestoreScreenKt` wraps in lambda_1 to
 * lambda_5: the screen title, the back icon, the info card, and the two backup button rows.
 */

internal class `ComposableSingletons$BackupRestoreScreenKt$1` private constructor() {
    companion object {
        val INSTANCE: @Composable () -> Unit = { Text("Backup & Restore") }
    }
}

internal class `ComposableSingletons$BackupRestoreScreenKt$2` private constructor() {
    companion object {
        val INSTANCE: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    }
}

internal class `ComposableSingletons$BackupRestoreScreenKt$3` private constructor() {
    companion object {
        val INSTANCE = scoped<ColumnScope> {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = "Backups are encrypted with a key kept on this device, so they can only be restored here. Audio files are not included.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

internal class `ComposableSingletons$BackupRestoreScreenKt$4` private constructor() {
    companion object {
        val INSTANCE = scoped<RowScope> {
            Icon(
                imageVector = Icons.Default.Backup,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(text = "Create Backup")
        }
    }
}

internal class `ComposableSingletons$BackupRestoreScreenKt$5` private constructor() {
    companion object {
        val INSTANCE = scoped<RowScope> { Text(text = "Export File") }
    }
}
