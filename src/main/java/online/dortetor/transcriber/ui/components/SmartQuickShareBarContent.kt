/*
 * Renders a compact share bar in a column: a header, then either a spinner while isLoading is
 * true, or a row of one-tap suggestion buttons followed by an "All" button and a button that calls
 * onShowMoreOptions. The caller owns all loading, error and suggestion state and passes it in as
 * State holders. This composable only reads that state and recomposes when it changes. Each
 * suggestion button starts a share through ShareHelper, optimized or plain depending on
 * useOptimization. It also launches a separate coroutine on the caller's scope that records the
 * share in ShareHistoryManager.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.PlatformType
import online.dortetor.transcriber.sharing.ShareDestination
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager
import online.dortetor.transcriber.sharing.SmartSuggestion
import online.dortetor.transcriber.sharing.SuggestionType

// Smart Quick Share Bar Component
// Shows immediate suggestions with loading state management
@Composable
private fun ColumnScope.SmartQuickShareBarContent(
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    useOptimization: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    shareHistoryManager: ShareHistoryManager,
    smartSuggestions: androidx.compose.runtime.MutableState<List<SmartSuggestion>>,
    hasError: androidx.compose.runtime.MutableState<Boolean>,
    topDestinations: androidx.compose.runtime.State<List<ShareDestination>>,
    onShowMoreOptions: () -> Unit,
) {
    // Padding is 12dp, and the 8dp spacing separates the header row from the suggestions or
    // spinner below it.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Smart header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This icon is decorative, so contentDescription is null and accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "Smart Share",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }

        // Suggestions row with loading state
        if (isLoading.value) {
            // The spinner box has the same 36dp height as the buttons that replace it, so the bar
            // keeps its height when loading ends.
            Box(
                modifier = Modifier.fillMaxWidth().height(36.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Show suggestions or fallback to top destinations
                val suggestions = if (hasError.value || smartSuggestions.value.isEmpty()) {
                    // This fallback is used when hasError is true or the smart list is empty. It
                    // wraps up to three top destinations as suggestions with a fixed score of 5.0
                    // and the GENERAL platform. For example, with hasError false, no smart
                    // suggestions and five top destinations, the first three are shown with the
                    // reason "Frequently used". If topDestinations is also empty, no suggestion
                    // buttons appear and only the All and options buttons remain.
                    topDestinations.value.take(3).map { destination ->
                        SmartSuggestion(
                            appInfo = AppInfo(destination.packageName, destination.appName, PlatformType.GENERAL),
                            score = 5.0,
                            reason = if (hasError.value) "Fallback option" else "Frequently used",
                            suggestionType = SuggestionType.USAGE_PATTERN
                        )
                    }
                } else {
                    // Smart suggestions are shown as given, with no cap on their count, unlike the
                    // fallback's limit of three.
                    smartSuggestions.value
                }

                // isErrorFallback receives hasError.value, so it is true only in the error
                // fallback, not when the fallback comes from an empty smart list.
                suggestions.forEach { suggestion ->
                    SmartShareButton(
                        suggestion = suggestion,
                        isErrorFallback = hasError.value,
                        onClick = {
                            if (useOptimization) {
                                // The optimized share runs in a coroutine on the caller's scope
                                // and targets the package of the clicked suggestion.
                                scope.launch {
                                    try {
                                        // If onError is reported, the fallback calls shareText
                                        // with only content and title, so that share carries no
                                        // target package.
                                        shareHelper.shareWithOptimization(
                                            content = content,
                                            title = title,
                                            targetPackage = suggestion.appInfo.packageName,
                                            onSuccess = { result ->
                                                println("DEBUG: Quick share success - ${result?.formatType}")
                                            },
                                            onError = { error ->
                                                // Fallback to regular sharing
                                                shareHelper.shareText(content, title) {
                                                    // No callbacks needed
                                                }
                                            }
                                        )
                                    } catch (e: Exception) {
                                        // Only exceptions thrown by shareWithOptimization end up
                                        // here, and they are just logged. The plain-share fallback
                                        // runs only when it reports an error.
                                        println("DEBUG: Quick share error: ${e.message}")
                                    }
                                }
                            } else {
                                // Without optimization, the share starts directly in the click
                                // handler with no coroutine and no target package.
                                shareHelper.shareText(content, title) {
                                    // No callbacks needed
                                }
                            }
                            // Record usage
                            scope.launch {
                                try {
                                    // Recording runs in its own coroutine, separate from the share
                                    // coroutine, so it does not wait for the share and does not
                                    // depend on its outcome. getLaunchIntentForPackage returns
                                    // null when the package has no launchable activity, and then
                                    // nothing is recorded.
                                    val intent = shareHelper.context
                                        .packageManager
                                        .getLaunchIntentForPackage(suggestion.appInfo.packageName)
                                    if (intent != null) {
                                        // The content type stored with the record is derived from
                                        // the shared text by detectContentType.
                                        shareHistoryManager.recordShare(
                                            packageName = suggestion.appInfo.packageName,
                                            appName = suggestion.appInfo.appName,
                                            contentType = shareHelper.detectContentType(content)
                                        )
                                    }
                                } catch (e: Exception) {
                                    // Recording failures are only printed, so they never reach the
                                    // UI or interrupt the share.
                                    println("DEBUG: Failed to record quick share: ${e.message}")
                                }
                            }
                        }
                    )
                }

                // All options button
                FilledTonalButton(
                    onClick = if (useOptimization) {
                        {
                            // The "All" handler is chosen from useOptimization at composition
                            // time. The optimized variant calls shareWithOptimization with no
                            // target package inside a coroutine.
                            scope.launch {
                                try {
                                    shareHelper.shareWithOptimization(content, title) {
                                        // No callbacks needed for bulk sharing
                                    }
                                } catch (e: Exception) {
                                    println("DEBUG: Share all error: ${e.message}")
                                }
                            }
                        }
                    } else {
                        {
                            // The plain "All" variant shares synchronously on click, like the
                            // plain suggestion path.
                            shareHelper.shareText(content, title) {
                                // No callbacks needed
                            }
                        }
                    },
                    modifier = Modifier.height(36.dp)
                ) {
                    Text(
                        text = "All",
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // Smart options button
                OutlinedButton(
                    onClick = onShowMoreOptions,
                    modifier = Modifier.height(36.dp)
                ) {
                    // This icon-only button hands control to the caller through onShowMoreOptions
                    // and does no sharing itself.
                    Icon(
                        imageVector = Icons.Default.Psychology,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}
