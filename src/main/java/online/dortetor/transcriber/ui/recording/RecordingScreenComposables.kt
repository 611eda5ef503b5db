/*
 * Defines three shared composable lambdas that draw button content: an 18 dp settings icon
 * followed by a label, and two text-only labels. Each lambda has a RowScope receiver, so it can be
 * passed straight in as the content slot of a Row-based composable such as a button. Labels are
 * read from string resources during composition.
 */
package online.dortetor.transcriber.ui.recording

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R

internal object RecordingScreenComposables {
    /**
     * The icon's null contentDescription marks it as decorative, so accessibility services read
     * only the label beside it.
     */
    internal val recordingModeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.recording_mode))
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }
}
