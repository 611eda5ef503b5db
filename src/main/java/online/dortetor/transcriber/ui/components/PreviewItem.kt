/*
 * Lazy-list item that shows the stored preview. Dismissing clears showPreviewState but leaves
 * previewContentState unchanged.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.sharing.FormattedContent

@Composable
internal fun LazyItemScope.PreviewItem(
    previewContentState: MutableState<FormattedContent?>,
    showPreviewState: MutableState<Boolean>
) {
    // Emit this item only after a preview exists, because !! throws when the value is null.
    PreviewSection(
        preview = previewContentState.value!!,
        onDismiss = { showPreviewState.value = false }
    )
}
