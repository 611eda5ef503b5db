/*
 * Provides one row-scoped lambda that lays out, from left to right, a 16 dp delete icon, a 4 dp
 * gap and the text Remove in medium label type. It must be placed in a slot with a RowScope
 * receiver.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsModelCardKt3 {
    /**
     * The icon's contentDescription is null because the Remove text next to it already names the
     * action, so screen readers announce it only once.
     */
    val lambda1: @Composable RowScope.() -> Unit =  {
        Icon(
            imageVector = Icons.Default.Delete,
            modifier = Modifier.Companion.size(16.dp),
            contentDescription = null,
        )
        Spacer(Modifier.Companion.width(4.dp))
        Text(
            text = "Remove",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
