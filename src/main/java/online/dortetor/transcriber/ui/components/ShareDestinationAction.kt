/*
 * Sends content and title through ShareHelper's optimized share path, aimed at one destination's
 * package.
 */
package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.sharing.ShareDestination
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Shares content to the destination's package with optimization.
 */
suspend fun shareToDestination(
    shareHelper: ShareHelper,
    content: String,
    title: String,
    destination: ShareDestination
) {
    // The success and error callbacks are empty, so the result is not passed back to the caller.
    shareHelper.shareWithOptimization(
        content = content,
        title = title,
        targetPackage = destination.packageName,
        onSuccess = { },
        onError = { }
    )
}
