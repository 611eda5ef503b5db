/*
 * Lazy-list item that connects FormatSelectionSection to shared state. Choosing a format stores it
 * in selectedFormatTypeState, then launches a coroutine on scope that asks ShareHelper for a
 * formatted preview of content and title and puts the result in previewContentState. The toggle
 * flips showPreviewState.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.FormattedContent
import online.dortetor.transcriber.sharing.ShareHelper

@Composable
internal fun LazyItemScope.FormatSelectionItem(
    scope: CoroutineScope,
    shareHelper: ShareHelper,
    content: String,
    title: String,
    selectedFormatTypeState: MutableState<String>,
    previewContentState: MutableState<FormattedContent?>,
    showPreviewState: MutableState<Boolean>
) {
    FormatSelectionSection(
        selectedFormatType = selectedFormatTypeState.value,
        onFormatSelected = { formatType ->
            selectedFormatTypeState.value = formatType
            scope.launch {
                // Any exception from previewFormatting is discarded. The new format stays
                // selected, but previewContentState keeps the earlier preview.
                try {
                    val preview = shareHelper.previewFormatting(
                        content = content,
                        title = title,
                        formatType = formatType
                    )
                    previewContentState.value = preview
                } catch (_: Exception) { }
            }
        },
        onTogglePreview = { showPreviewState.value = !showPreviewState.value }
    )
}
