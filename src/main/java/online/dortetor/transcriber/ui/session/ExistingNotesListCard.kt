/*
 * Wraps the existing-notes list in an elevated card with rounded corners. All parameters except
 * modifier go unchanged to ExistingNotesListContent, so the card adds only sizing and styling.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import online.dortetor.transcriber.clipboard.ClipboardService

/**
 * searchQuery is a MutableState held by the caller, so the content can read and change the query
 * without this card keeping any state of its own.
 */
@Composable
internal fun ExistingNotesListCard(
        modifier: Modifier,
        selectedNoteId: String?,
        onDismiss: () -> Unit,
        searchQuery: MutableState<String>,
        isLoading: Boolean,
        filteredNotes: List<NotePreview>,
        notes: List<NotePreview>,
        onNoteSelected: (NotePreview) -> Unit,
        clipboardService: ClipboardService,
        coroutineScope: CoroutineScope,
        onConfirm: () -> Unit
) {
  // Padding comes after the size modifiers, so it shrinks the visible card inside the reserved
  // area: of 800dp available height, 680dp is taken and the card surface is 648dp tall.
  Card(
          modifier = modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(16.dp),
          shape = RoundedCornerShape(16.dp),
          elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
  ) {
    ExistingNotesListContent(
            selectedNoteId = selectedNoteId,
            onDismiss = onDismiss,
            searchQuery = searchQuery,
            isLoading = isLoading,
            filteredNotes = filteredNotes,
            notes = notes,
            onNoteSelected = onNoteSelected,
            clipboardService = clipboardService,
            coroutineScope = coroutineScope,
            onConfirm = onConfirm
    )
  }
}
