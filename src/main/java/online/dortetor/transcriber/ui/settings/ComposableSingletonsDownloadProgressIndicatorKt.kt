/*
 * Provides two fixed 20 dp icon lambdas: a cancel glyph tinted with the theme's error color and a
 * refresh glyph tinted with its primary color. Each is an object field, so it is created once and
 * reused.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDownloadProgressIndicatorKt {
    /**
     * The content description gives screen readers a name for this icon.
     */
    internal val lambda_1: @Composable () -> Unit =  {
          Icon(
              imageVector = Icons.Default.Cancel,
              contentDescription = "Cancel download",
              modifier = Modifier.size(20.dp),
              tint = MaterialTheme.colorScheme.error,
          )
        }
    /**
     * The primary tint sets retry apart from the error-colored cancel icon.
     */
    internal val lambda_2: @Composable () -> Unit =  {
          Icon(
              imageVector = Icons.Default.Refresh,
              contentDescription = "Retry download",
              modifier = Modifier.size(20.dp),
              tint = MaterialTheme.colorScheme.primary,
          )
        }
}
