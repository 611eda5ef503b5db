/*
 * Draws a small share panel: a "Quick Share" heading above one row that holds a button for each of
 * the first three top destinations, then a generic Share button and a More button. Every share
 * button checks useOptimization when clicked. When it is true, the share runs as a coroutine in
 * the given scope. When it is false, shareHelper.shareText is called directly with an empty
 * callback. Only the destination buttons write to shareHistoryManager.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.ShareDestination
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager

/**
 * Quick share bar content
 */
@Composable
fun ColumnScope.QuickShareBarContent(
    useOptimization: Boolean,
    scope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    onShowMoreOptions: () -> Unit,
    topDestinations: State<List<ShareDestination>>,
    shareHistoryManager: ShareHistoryManager
) {
    // This inner column pads the panel by 12dp and puts 8dp between the heading and the button
    // row.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Quick Share",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // App-specific quick buttons
            topDestinations.value.take(3).forEach { destination ->
                val onClick = remember(useOptimization, scope, shareHelper, content, title, destination, shareHistoryManager) {
                    {
                        // The handler is remembered with all seven captured values as keys, so it
                        // is rebuilt only when one of them changes. The useOptimization check runs
                        // on each click, not when the handler is built.
                        if (useOptimization) {
                            scope.launch {
                                // The share is launched and not awaited, so the click handler
                                // returns before the share finishes.
                                shareToDestination(shareHelper, content, title, destination)
                            }
                        } else {
                            // This path ignores the destination, because shareText gets only
                            // content and title. A destination button here shares exactly like the
                            // generic Share button.
                            shareHelper.shareText(content, title) {}
                        }
                        // This runs on both paths right after the share starts, not after it
                        // completes. History is written even if the launched share later fails.
                        shareHistoryManager.recordShare(destination.packageName, destination.appName)
                    }
                }
                // take(3) gives fewer buttons when there are fewer destinations. With an empty
                // list, only Share and More appear.
                QuickShareButton(destination, onClick)
            }

            // Generic share button
            val onQuickShare: () -> Unit = remember(useOptimization, scope, shareHelper, content, title) {
                {
                    // This uses the same branch as the destination buttons, but with five keys and
                    // no history recording.
                    if (useOptimization) {
                        scope.launch {
                            shareContent(shareHelper, content, title)
                        }
                    } else {
                        shareHelper.shareText(content, title) {}
                    }
                }
            }
            // The content lambda gives this button its label.
            FilledTonalButton(
                onClick = onQuickShare,
                modifier = Modifier.height(36.dp)
            ) {
                Text("Share")
            }

            // More options button
            OutlinedButton(
                onClick = onShowMoreOptions,
                modifier = Modifier.height(36.dp)
            ) {
                // More does nothing here beyond calling the caller's onShowMoreOptions.
                Text("More")
            }
        }
    }
}
