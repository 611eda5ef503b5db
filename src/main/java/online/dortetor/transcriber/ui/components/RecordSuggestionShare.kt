/*
 * Records a share to the suggested app in shareHistoryManager, tagged with a content type. Any
 * exception from type detection or recording is logged as a warning and not rethrown.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.sharing.ContentType
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager
import online.dortetor.transcriber.sharing.SmartSuggestion
import timber.log.Timber

/**
 * Records a share to the suggested app so suggestions can learn from it
 */
suspend fun recordSuggestionShare(
    shareHelper: ShareHelper,
    content: String,
    shareHistoryManager: ShareHistoryManager,
    suggestion: SmartSuggestion,
    hasError: MutableState<Boolean>
) {
    try {
        // When hasError is true, the content is not inspected and the share is tagged GENERAL.
        // Otherwise, detectContentType chooses the type.
        val type = if (hasError.value) ContentType.GENERAL else {
            shareHelper.detectContentType(content)
        }
        
        shareHistoryManager.recordShare(
            packageName = suggestion.appInfo.packageName,
            appName = suggestion.appInfo.appName,
            contentType = type
        )
    } catch (e: Exception) {
        // The failure is logged and swallowed, so the caller never sees it.
        Timber.w(e, "Failed to record share for learning")
    }
}
