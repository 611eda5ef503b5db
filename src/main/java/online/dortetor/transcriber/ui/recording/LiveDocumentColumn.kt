/*
 * Renders a live transcript as a column of finished paragraphs followed by the still-open tail
 * text. Edit state lives in two caller-owned MutableState values: editingId picks which paragraph
 * shows as an editor, and draft holds that editor's text. Starting an edit seeds draft before
 * setting editingId, so the editor never opens with text left over from an earlier paragraph.
 */
package online.dortetor.transcriber.ui.recording

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.dortetor.transcriber.streaming.StreamingTranscriptionEngine

/**
 * Geschlossene Absaetze (der gerade bearbeitete als Editor ohne Textauswahl),
 * dazu das aktuelle Tail, sofern es nicht leer ist.
 */
@Composable
internal fun LiveDocumentColumn(
    paragraphs: List<StreamingTranscriptionEngine.LiveSegment>,
    state: StreamingTranscriptionEngine.State,
    editingId: MutableState<String?>,
    draft: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the paragraph whose id equals editingId becomes editable, and a null editingId
        // leaves every paragraph read-only.
        paragraphs.forEach { seg ->
            if (seg.id == editingId.value) {
                // Wrapping the editor here keeps it out of any surrounding text selection.
                DisableSelection {
                    LiveParagraphEditor(
                        text = draft.value,
                        onValueChange = { draft.value = it },
                    )
                }
            } else {
                LiveParagraph(
                    segment = seg,
                    onStartEdit = {
                        draft.value = seg.text
                        editingId.value = seg.id
                    },
                )
            }
        }
        // A blank tail, including one that is only whitespace, is skipped so that no empty italic
        // line or padding appears.
        if (state.tailText.isNotBlank()) {
            Text(
                text = state.tailText,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontStyle = FontStyle.Italic,
                modifier = Modifier.padding(bottom = 8.dp),
                lineHeight = 28.sp,
            )
        }
    }
}
