package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.sharing.FormattedContent
import online.dortetor.transcriber.sharing.ShareHelper

internal suspend fun shareQuickContent(shareHelper: ShareHelper, content: String, title: String) {
    // Success and error callbacks are no-ops, so neither reaches this function's caller.
    shareHelper.shareWithOptimization(
        content = content,
        title = title,
        onSuccess = { _: FormattedContent? -> },
        onError = { _: String -> }
    )
}
