/*
 * Renders one row of a lazy notes list. It takes the preview at index, marks it selected when its
 * id equals selectedNoteId, and passes selection and copy actions to NotePreviewCard. Copying runs
 * in the caller's coroutine scope.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import online.dortetor.transcriber.clipboard.ClipboardService

/**
 * The opt-in is needed for animateItemPlacement, which is experimental API on the LazyItemScope
 * receiver. Rows slide over 300 ms when list positions change.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.NotesListItem(
        index: Int,
        items: List<NotePreview>,
        selectedNoteId: String?,
        onNoteSelected: (NotePreview) -> Unit,
        coroutineScope: CoroutineScope,
        clipboardService: ClipboardService
) {
  // index must lie within items, or this throws IndexOutOfBoundsException.
  val preview = items[index]
  // A null selectedNoteId leaves every row unselected, since preview ids are non-null.
  val isSelected = preview.id == selectedNoteId
  NotePreviewCard(
          preview = preview,
          isSelected = isSelected,
          onSelect = { onNoteSelected(preview) },
          onCopy = { coroutineScope.launch { clipboardService.copyText(preview.previewText, "VoxaNotes Note Preview") } },
          modifier = Modifier.fillMaxWidth().animateItemPlacement(animationSpec = tween(300))
  )
}
