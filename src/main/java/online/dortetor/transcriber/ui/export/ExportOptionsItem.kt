/*
 * Adapts the two include-option state holders to the value-and-callback form that
 * `ExportOptionsCard` takes.
 */
package online.dortetor.transcriber.ui.export

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Export options card (lazy item wrapper).
 */
@Composable
internal fun LazyItemScope.ExportOptionsItem(
    includeMetadata: MutableState<Boolean>,
    includeTags: MutableState<Boolean>
) {
    // Each callback is remembered with no key, so the card gets the same instance on every
    // recomposition.
    ExportOptionsCard(
        includeMetadata = includeMetadata.value,
        onIncludeMetadataChange = remember { { value: Boolean -> includeMetadata.value = value } },
        includeTags = includeTags.value,
        onIncludeTagsChange = remember { { value: Boolean -> includeTags.value = value } }
    )
}
