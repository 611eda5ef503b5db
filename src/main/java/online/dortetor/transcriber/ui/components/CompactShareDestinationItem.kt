/*
 * Renders one share destination from a lazy list as a compact assist chip labelled with the
 * destination's app name. The click handler is built by CompactShareAction from the sharing inputs
 * and the chosen destination. It is remembered, so recomposition reuses it and it is rebuilt only
 * when one of those keys changes.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

import kotlinx.coroutines.CoroutineScope

import online.dortetor.transcriber.sharing.ShareDestination
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager

/**
 * Lazy list item for compact destination item.
 */
@Composable
fun LazyItemScope.CompactShareDestinationItem(
    index: Int,
    items: List<ShareDestination>,
    useOptimization: Boolean,
    coroutineScope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    shareHistoryManager: ShareHistoryManager
) {
    // index must lie within items' bounds, or the lookup throws.
    val destination = items[index]
    val action = remember(destination, useOptimization, coroutineScope, shareHelper, content, title, shareHistoryManager) {
        CompactShareAction(useOptimization, coroutineScope, shareHelper, content, title, shareHistoryManager, destination)
    }

    AssistChip(
        onClick = action,
        label = { DestinationLabel(destination) }
    )
}

/**
 * Chip label: the destination's app name on one line.
 */
@Composable
private fun DestinationLabel(destination: ShareDestination) {
    // A single line with an ellipsis keeps a long app name from making the chip taller.
    Text(
        text = destination.appName,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
