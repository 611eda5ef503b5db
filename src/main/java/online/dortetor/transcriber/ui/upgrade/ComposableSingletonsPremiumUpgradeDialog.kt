/*
 * Holds the fixed button labels for the upgrade dialog as composable row content, each read
 * through stringResource so the text follows the current locale.
 */
package online.dortetor.transcriber.ui.upgrade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

internal object ComposableSingletonsPremiumUpgradeDialog {
    // Label of the dismiss button
    val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.maybe_later)
        )
    }

    // Label of the upgrade button
    val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.upgrade_now)
        )
    }
}
