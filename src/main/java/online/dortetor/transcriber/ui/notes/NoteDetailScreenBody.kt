package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.IntRange
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Body composable for Note Detail Screen
 * Shows the optional audio section above the TranscriptTab
 */
class NoteDetailScreenBody(
    private val note: Note,
    private val snackbarHostState: SnackbarHostState,
    private val coroutineScope: CoroutineScope,
    private val clipboardService: ClipboardService,
    private val shareHelper: ShareHelper,
    private val currentHighlightRange: MutableState<IntRange?>
) {
    /**
     * Called as body(paddingValues), so an instance reads like a composable call.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Padding comes before background, so the padded inset area is left unpainted.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Inline audio controls, placed above the weighted transcript content.
            note.audioFileName?.let { fileName ->
                CompactAudioSection(
                    audioFileName = fileName,
                    note = note,
                    snackbarHostState = snackbarHostState,
                    coroutineScope = coroutineScope,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 8.dp)
                )
            }

            // Transcript-first Reading View (always shown)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The callback is remembered so TranscriptTab gets the same lambda on each
                // recomposition; it writes the shared MutableState, whose read above recomposes
                // this body. Any negative bound clears the highlight. The engine's word end is
                // exclusive: (4, 9) gives 4 until 9, the indices 4 to 8, while (-1, 9) gives null.
                // A start not below the end yields an empty range, not null.
                TranscriptTab(
                    transcript = note,
                    clipboardService = clipboardService,
                    shareHelper = shareHelper,
                    snackbarHostState = snackbarHostState,
                    coroutineScope = coroutineScope,
                    highlightRange = currentHighlightRange.value,
                    onHighlightRange = remember {
                        { start: Int, end: Int ->
                            currentHighlightRange.value = if (start >= 0 && end >= 0) (start until end) else null
                        }
                    }
                )
            }
        }
    }
}
