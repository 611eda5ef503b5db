package online.dortetor.transcriber.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.ShareDestination
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager

/**
 * Click handler of a compact destination chip: shares to the destination (optimized) or opens the
 * plain text share, then records the destination in the share history.
 */
class CompactShareAction(
    private val useOptimization: Boolean,
    private val coroutineScope: CoroutineScope,
    private val shareHelper: ShareHelper,
    private val content: String,
    private val title: String,
    private val shareHistoryManager: ShareHistoryManager,
    private val destination: ShareDestination
) : () -> Unit {
    override fun invoke() {
        if (useOptimization) {
            coroutineScope.launch {
                shareToDestination(shareHelper, content, title, destination)
            }
        } else {
            shareHelper.shareText(content, title) {}
        }
        shareHistoryManager.recordShare(destination.packageName, destination.appName)
    }
}
