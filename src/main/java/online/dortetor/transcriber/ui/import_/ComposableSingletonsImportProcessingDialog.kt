/*
 * Holds two composable lambdas with a RowScope receiver, so either can fill any Row-scoped content
 * slot: a cancel label with an icon, and a plain retry label.
 */
package online.dortetor.transcriber.ui.import_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsImportProcessingDialogKt {
    /**
     * The icon has a null content description because the Text beside it already names the action,
     * and the 8dp spacer keeps them apart.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Cancel,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Cancel")
    }

    /**
     * Plain text, with no icon.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = { Text("Retry") }
}
