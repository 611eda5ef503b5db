package online.dortetor.transcriber.video

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ads.ImportInterstitialAdManager
import online.dortetor.transcriber.video.model.VideoImportResult
import timber.log.Timber

/**
 * Composable function to create and manage video file importer
 */
@Composable
fun rememberVideoFileImporter(
    onVideoImported: (VideoImportPayload) -> Unit,
    onError: (String) -> Unit = {},
    importInterstitialAdManager: ImportInterstitialAdManager? = null
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // Created once without keys, so later callbacks, context or ad manager passed in are ignored.
    val videoFileImporter = remember {
        VideoFileImporter(context, onVideoImported, onError, importInterstitialAdManager)
    }
    
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                Timber.d("[VIDEO_PICKER] User selected video URI: $uri")
                
                // The scope is tied to this composition; leaving it cancels an import in progress.
                scope.launch {
                    videoFileImporter.processSelectedFile(uri).collect { result ->
                        when (result) {
                            is VideoImportResult.Success -> {
                                Timber.d("[VIDEO_PICKER] Video import completed successfully")
                            }
                            is VideoImportResult.Error -> {
                                Timber.e("[VIDEO_PICKER] Video import failed: ${result.message}")
                                // Only errors reach onError here; success and progress are just
                                // logged.
                                onError(result.message)
                            }
                            is VideoImportResult.Progress -> {
                                Timber.d("[VIDEO_PICKER] Video import progress: ${result.progress}")
                            }
                        }
                    }
                }
            } else {
                // A null URI means the picker was dismissed; no error is reported.
                Timber.d("[VIDEO_PICKER] Video picker cancelled")
            }
        }
    )
    
    return { 
        Timber.d("[VIDEO_PICKER] Launching document picker for video files")
        launcher.launch(arrayOf("video/*")) 
    }
}
