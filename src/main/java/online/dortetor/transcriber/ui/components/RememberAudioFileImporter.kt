/*
 * Connects the system document picker to an AudioFileImporter. The returned lambda opens
 * OpenDocument with the importer's MIME types. A non-null URI from the picker goes to
 * processSelectedFile in a coroutine scoped to this composition. A cancelled pick is only logged.
 */
package online.dortetor.transcriber.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ads.ImportInterstitialAdManager
import timber.log.Timber

/**
 * Composable function to create and manage the audio file importer; the returned function opens
 * the document picker for the importer's audio types.
 */
@Composable
fun rememberAudioFileImporter(
    onFileSelected: (File) -> Unit,
    onError: (String) -> Unit = {},
    adManager: ImportInterstitialAdManager? = null
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // remember has no keys, so the importer keeps the context and callbacks from the first
    // composition. Later changes to onFileSelected, onError or adManager never reach it.
    val audioFileImporter = remember {
        AudioFileImporter(context, onFileSelected, onError, adManager)
    }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                Timber.d("[AUDIO_PICKER] User selected audio URI: $uri")
                // rememberCoroutineScope is cancelled when this composable leaves the composition,
                // and processing still running is cancelled with it.
                scope.launch { audioFileImporter.processSelectedFile(uri) }
            } else {
                Timber.d("[AUDIO_PICKER] Audio picker cancelled")
            }
        }
    )

    return {
        Timber.d("[AUDIO_PICKER] Launching document picker for audio files")
        launcher.launch(audioFileImporter.getSupportedMimeTypes())
    }
}
