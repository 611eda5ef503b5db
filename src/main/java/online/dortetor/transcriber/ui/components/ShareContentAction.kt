package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Shares content with optimization, without a target package.
 */
suspend fun shareContent(
    shareHelper: ShareHelper,
    content: String,
    title: String
) {
    // No packageName is passed, and both outcome callbacks are no-ops.
    shareHelper.shareWithOptimization(
        content = content,
        title = title,
        onSuccess = { },
        onError = { }
    )
}
