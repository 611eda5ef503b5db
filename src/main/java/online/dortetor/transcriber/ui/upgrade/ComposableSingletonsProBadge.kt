/*
 * Provides row content that draws nothing, for places needing a row lambda.
 */
package online.dortetor.transcriber.ui.upgrade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProBadge {
    // Empty row content
    val lambda_1: @Composable RowScope.() -> Unit = {
    }
}
