package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.SmartSuggestion

/**
 * Shares content to the app of the given suggestion
 */
suspend fun shareSuggestion(
    shareHelper: ShareHelper,
    content: String,
    title: String,
    suggestion: SmartSuggestion
) {
    // Both callbacks are no-ops, so errors and share records are dropped here and the caller must
    // record the share itself.
    val packageName = suggestion.appInfo.packageName
    
    // Use optimized sharing targeted at the suggested app
    shareHelper.shareWithOptimization(
        content = content,
        title = title,
        targetPackage = packageName,
        onSuccess = {},
        onError = {}
    )
}
