package online.dortetor.transcriber.clipboard

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Quick copy function for single-tap copying
 */
@Composable
fun clipboardQuickCopy(
    content: String,
    onSuccess: () -> Unit = {}
): () -> Unit {
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    
    // The lambda is rebuilt only when the clipboard manager, the text or the callback changes. An
    // onSuccess lambda created fresh on each recomposition therefore rebuilds it every time.
    return remember(clipboardManager, content, onSuccess) {
        {
            // Clipboard errors are logged and swallowed, so onSuccess runs only after setText
            // returns normally.
            try {
                clipboardManager.setText(AnnotatedString(content))
                // Logs the length, never the copied text.
                Timber.d("Quick copy successful: ${content.length} chars")
                onSuccess()
            } catch (e: Exception) {
                Timber.e(e, "Quick copy failed")
            }
        }
    }
}

/**
 * Composable function to get clipboard service instance
 */
@Composable
fun rememberClipboardService(
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    scope: CoroutineScope? = null
): ClipboardService {
    val context: Context = LocalContext.current
    // Keyed on all three inputs, so a new context, host state or scope yields a new service. The
    // default host state is itself remembered, so it stays stable.
    return remember(context, snackbarHostState, scope) {
        ClipboardService(context, snackbarHostState, scope)
    }
}
