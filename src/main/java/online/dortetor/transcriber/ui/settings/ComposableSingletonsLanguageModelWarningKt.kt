/*
 * Supplies one row-scoped lambda that shows the language_open_models string, so the text follows
 * the device locale through resources.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

object ComposableSingletonsLanguageModelWarningKt {
    internal val lambda_1: @Composable RowScope.() -> Unit =  {
          Text(stringResource(R.string.language_open_models))
        }
}
