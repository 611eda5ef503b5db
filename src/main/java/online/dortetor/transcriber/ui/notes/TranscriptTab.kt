/*
 * Lays out a note's reading view in one vertically scrolling column with 12dp gaps. Metadata comes
 * from toEnhancedMetadata and polish segments from rememberPolishSegments. The same segment list
 * feeds both the status line and the provisional ranges the renderer marks. Read-aloud reports
 * word positions up through onHighlightRange, and the caller hands the current range back as
 * highlightRange for the renderer.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.ui.colors.noteColorSwatch
import online.dortetor.transcriber.ui.components.ColoredTextRenderer
import online.dortetor.transcriber.ui.components.CompactTtsButton

/**
 * Reading view of a note: category, sessions and word count, the polishing progress line, read
 * aloud with word highlight, and the text in its colour segments with selection copy and share.
 */
@Composable
fun TranscriptTab(
    transcript: Note,
    clipboardService: ClipboardService,
    shareHelper: ShareHelper,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    highlightRange: IntRange?,
    onHighlightRange: (Int, Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Not remembered, so the classifier and the counts run again on every recomposition.
    val metadata = transcript.toEnhancedMetadata()
    // Keyed by note id; .value reads the current segment list.
    val segments = rememberPolishSegments(transcript.id).value
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CategoryChip(category = metadata.category)
            // The indicator colour comes from the note's stored hex value through
            // NoteColor.fromHex.
            SessionTypeIndicator(
                sessionCount = metadata.sessionCount,
                color = noteColorSwatch(NoteColor.fromHex(transcript.color))
            )
        }
        DetailedWordCountDisplay(
            wordCount = metadata.wordCount,
            readingTime = calculateReadingTime(metadata.wordCount)
        )
        PolishStatusLine(segments = segments)
        // Read-aloud uses enhanced text only when it is not blank, whereas toEnhancedMetadata
        // takes any non-null enhancedText. For a blank enhancement, the spoken text and the
        // counted text therefore differ.
        CompactTtsButton(
            text = transcript.enhancedText?.takeIf { it.isNotBlank() } ?: transcript.transcribedText,
            language = transcript.language,
            onWordHighlight = onHighlightRange
        )
        // The renderer gets two kinds of marking: the single spoken-word range and the provisional
        // segment ranges.
        ColoredTextRenderer(
            note = transcript,
            clipboardService = clipboardService,
            shareHelper = shareHelper,
            snackbarHostState = snackbarHostState,
            coroutineScope = coroutineScope,
            highlightRange = highlightRange,
            multipleHighlightRanges = provisionalRangesOf(segments)
        )
    }
}
