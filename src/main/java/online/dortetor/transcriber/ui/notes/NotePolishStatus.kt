/*
 * Shows a progress line for a note whose transcript segments are still being corrected, and
 * provides the helpers that feed it. rememberPolishSegments turns the database's segment stream
 * for one note into Compose state. PolishStatusLine counts the segments flagged
 * isProvisionalInNote in that list, and provisionalRangesOf turns the same flag into character
 * ranges of the note text. All three only read the segment list and the flag.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.flowOf
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.TranscriptSegment

@Composable
fun PolishStatusLine(
    segments: List<TranscriptSegment>,
    modifier: Modifier = Modifier
) {
    val total = segments.size
    // Segments still flagged as provisional; every other segment counts as done.
    val remaining = segments.count { it.isProvisionalInNote }

    AnimatedVisibility(
        // Счётчик («обработано X из N») виден, только пока в очереди что-то
        // есть. Когда всё доисправлено, он исчезает целиком, а не остаётся
        // как «N из N».
        visible = total > 0 && remaining > 0,
        modifier = modifier
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = stringResource(
                        R.string.note_polishing_line,
                        (total - remaining + 1).coerceAtMost(total),
                        total
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = stringResource(R.string.note_polishing_hint),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontStyle = FontStyle.Italic,
                modifier = Modifier.padding(start = 20.dp)
            )
        }
    }
}

/** Диапазоны символов ещё не доисправленных сегментов с корректными границами. */
fun provisionalRangesOf(segments: List<TranscriptSegment>): List<IntRange> =
    segments
        .filter { it.isProvisionalInNote && it.charStart >= 0 && it.charEnd > it.charStart }
        .map { it.charStart until it.charEnd }

/** Подписка на реактивный Flow сегментов заметки. */
@Composable
fun rememberPolishSegments(noteId: String): State<List<TranscriptSegment>> {
    val context = LocalContext.current
    // Keyed on noteId, so switching to another note builds a new flow instead of reusing the
    // previous note's stream.
    val flow = remember(noteId) {
        // Реактивный поток сам пересобирает UI при любом изменении сегментов,
        // без ручного refresh. Сбой открытия базы не роняет экран: вместо
        // него — статический пустой поток, и контент заметки всё равно
        // отрисуется.
        runCatching {
            SimpleVoxaNotesDatabase.getDatabase(context).transcriptSegmentDao()
                .observeForNote(noteId)
        }.getOrElse { flowOf(emptyList()) }
    }
    // Because the initial value is an empty list, the status line stays hidden until the first
    // emission arrives.
    return flow.collectAsState(emptyList())
}
