package online.dortetor.transcriber.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

/** Capture-free content of the settings search fields. */
internal object ComposableSingletonsSettingsScreenKt {
    // Settings search placeholder.
    val lambda3: @Composable () -> Unit = { Text(stringResource(R.string.search)) }
    // Settings search leading icon.
    val lambda4: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
    // Settings search clear icon.
    val lambda5: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.clear_search)) }
    // Transcription-language search clear icon.
    val lambda17: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.clear_search)) }
}
