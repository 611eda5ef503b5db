package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Shares the content through ShareHelper without targeting a specific app,
 * dismissing once the formatted content has been shared.
 */
suspend fun shareOptimizedDialog(
    helper: ShareHelper,
    content: String,
    title: String,
    formatType: String,
    onDismiss: () -> Unit
) {
    // No app is passed here. Error messages from the helper are dropped.
    helper.shareWithOptimization(
        content = content,
        title = title,
        formatType = formatType,
        onSuccess = { onDismiss() },
        onError = { _ -> }
    )
}
