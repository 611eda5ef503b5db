/*
 * Lays out the dialog body in one column. A header comes first. While loading, only a centred
 * spinner follows it; otherwise a scrolling list follows, with suggested apps, format selection,
 * an optional preview and platform groups, and then the action buttons. The list items get the
 * caller's MutableState holders rather than plain values, so they can both read and change the
 * shared selection and preview state. This function reads isLoading, suggestedApps, showPreview,
 * previewContent and availablePlatforms, so changes made by child items or the caller recompose
 * it.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.FormattedContent
import online.dortetor.transcriber.sharing.PlatformType
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Declared on ColumnScope, so it can only be called from inside a column layout such as the Card
 * content.
 */
@Composable
internal fun ColumnScope.OptimizedShareDialogCardContent(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    isLoading: MutableState<Boolean>,
    suggestedApps: MutableState<List<AppInfo>>,
    selectedFormatType: MutableState<String>,
    previewContent: MutableState<FormattedContent?>,
    showPreview: MutableState<Boolean>,
    availablePlatforms: MutableState<Map<PlatformType, List<AppInfo>>>
) {
        // Fills the card so that the header stays at the top and the list's weight can take the
        // space between the header and the buttons.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            ShareDialogHeader(
                "Share with Optimization",
                onDismiss
            )
            
            // When this is true, the action buttons are also left out, so nothing can be shared
            // until loading finishes.
            if (isLoading.value) {
                // Takes all the space below the header so the spinner is centred in the card's
                // remaining area.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // Content
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
            // Suggested Apps Section
            if (suggestedApps.value.isNotEmpty()) {
                // Added only for a non-empty list; an empty suggestion list leaves out the whole
                // section rather than showing an empty item.
                item {
                    // Receives the selected format holder, so a share started from a suggestion
                    // can use the format chosen in the selection item.
                    SuggestedAppsItem(
                        scope = scope,
                        shareHelper = shareHelper,
                        content = content,
                        title = title,
                        onDismiss = onDismiss,
                        suggestedAppsState = suggestedApps,
                        selectedFormatTypeState = selectedFormatType)
                }
            }
            
            // Format Selection
            item {
                // Always shown. It gets the preview holders, so a format change made here can fill
                // in previewContent and turn on showPreview.
                FormatSelectionItem(
                    scope = scope,
                    shareHelper = shareHelper,
                    content = content,
                    title = title,
                    selectedFormatTypeState = selectedFormatType,
                    previewContentState = previewContent,
                    showPreviewState = showPreview
                )
            }
            
            // Preview Section
            val previewValue = previewContent.value
            // The value is copied into a local first so the null check holds for one read. If
            // showPreview is true but no preview has been produced yet, no item is added.
            if (showPreview.value && previewValue != null) {
                item {
                    // Gets the holders rather than previewValue, so it can change or hide the
                    // preview itself.
                    PreviewItem(
                        previewContentState = previewContent,
                        showPreviewState = showPreview
                    )
                }
            }
            
            // Platform List
                    sharePlatformItems(
                        groups = availablePlatforms.value.entries.toList(),
                        scope = scope,
                        shareHelper = shareHelper,
                        content = content,
                        title = title,
                        onDismiss = onDismiss,
                        selectedFormatType = selectedFormatType
                    )
                }
                
                    // Action Buttons
                    ShareDialogActions(
                        {
                            // The share runs in the scope passed in, so it is not tied to this
                            // composition. The click handler returns at once.
                            scope.launch {
                                // selectedFormatType.value is read when the coroutine runs, so the
                                // format last picked in FormatSelectionItem is used.
                                shareOptimizedDialog(
                                    helper = shareHelper,
                                    content = content,
                                    title = title,
                                    formatType = selectedFormatType.value,
                                    onDismiss = onDismiss
                                )
                            }
                        },
                        onDismiss
                    )
                }
            }
}
