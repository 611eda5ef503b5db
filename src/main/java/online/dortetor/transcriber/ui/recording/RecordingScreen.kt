/*
 * Renders the recording screen from state the caller owns, and keeps only its own correction
 * state: which live paragraph is open, the draft text and a short-lived notice. The streaming
 * state feeds the status line, the copy-all button and the document column, which receives the
 * edit state as mutable holders. Saving a correction learns term rules from the old and new text,
 * hands the edit to the caller, shows a notice and closes the editor. The notice clears itself
 * after three seconds. The start/stop button appears only once microphone permission is granted.
 */
package online.dortetor.transcriber.ui.recording

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.dortetor.transcriber.R
import online.dortetor.transcriber.audio.WaveletAnalysisResult
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.streaming.LiveTierMetrics
import online.dortetor.transcriber.streaming.StreamingTranscriptionEngine
import online.dortetor.transcriber.streaming.UserTermRules
import online.dortetor.transcriber.ui.session.SessionMode

/**
 * The recording screen: where the recording goes, the live document the streaming engine writes,
 * the level and duration, and the start/stop button. A live paragraph opens as an editor on tap;
 * saving hands the correction to [onEditLiveSegment].
 */
@Composable
fun RecordingScreen(
    isRecording: Boolean,
    recordingDuration: Long,
    volume: Float,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    permissionGranted: Boolean,
    onRequestPermission: () -> Unit,
    sessionMode: SessionMode,
    selectedNoteTitle: String?,
    activeModel: WhisperModel?,
    waveletAnalysis: WaveletAnalysisResult?,
    streaming: StreamingTranscriptionEngine.State?,
    liveTierMetrics: LiveTierMetrics?,
    nerdMode: Boolean,
    onSessionChoiceClick: () -> Unit,
    onEditLiveSegment: (segmentId: String, text: String) -> Unit,
) {
    // Id of the paragraph under correction, or null. This screen only ever clears it. It is handed
    // on only to LiveDocumentColumn. If the id drops out of liveSegments, the edit controls below
    // disappear even though the id is still stored.
    val editingId = remember { mutableStateOf<String?>(null) }
    // Editor text for the open paragraph. Neither save nor cancel resets it, so it keeps the last
    // text until something sets it again.
    val draft = remember { mutableStateOf("") }
    // Outcome of the last save. Its term is the first corrected term that UserTermRules.learn
    // returned, or null if learn returned none.
    val notice = remember { mutableStateOf<EditNotice?>(null) }
    val clipboard = LocalClipboardManager.current

    // Keyed on the notice, so each new notice restarts the three-second timer. Clearing it to null
    // also restarts the effect, but the null branch does nothing.
    LaunchedEffect(notice.value) {
        if (notice.value != null) {
            delay(3000)
            notice.value = null
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Disabled while recording, so the recording's destination cannot change mid-recording.
        OutlinedButton(
            onClick = onSessionChoiceClick,
            enabled = !isRecording,
            content = RecordingScreenComposables.recordingModeButtonContent,
        )
        // The note title is shown only when the mode is append and a title is present. Otherwise
        // the generic mode description is shown.
        Text(
            text = if (sessionMode == SessionMode.APPEND_TO_EXISTING && selectedNoteTitle != null) {
                "${stringResource(R.string.append_to_existing)}: $selectedNoteTitle"
            } else {
                stringResource(R.string.recording_mode_description)
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        activeModel?.let {
            Text(text = it.displayName, style = MaterialTheme.typography.labelMedium)
        }
        // The overlay needs both the flag and metrics. The wavelet line also needs an analysis.
        // For example, f0 123.4 and voice 0.456 give "f0 123 Hz  voice 0.46". String.format uses
        // the default locale, so the decimal separator can be a comma.
        if (nerdMode && liveTierMetrics != null) {
            NerdModeOverlay(metrics = liveTierMetrics)
            waveletAnalysis?.let {
                Text("f0 %.0f Hz  voice %.2f".format(it.fundamentalFrequency, it.voiceActivity), fontSize = 10.sp)
            }
        }

        // weight(1f) gives the card all the height the fixed items above and below leave free.
        Card(modifier = Modifier.weight(1f).fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                val paragraphs = streaming?.liveSegments.orEmpty()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when {
                            // Order matters here. Polishing wins over everything, and "done" needs
                            // at least one segment in total. So total 5 with 0 remaining shows
                            // done, total 5 with 2 remaining shows the provisional hint, and total
                            // 0 with 0 remaining shows nothing.
                            streaming == null -> ""
                            streaming.polishing -> stringResource(R.string.streaming_polishing)
                            streaming.segmentsTotal > 0 && streaming.segmentsRemaining == 0 ->
                                stringResource(R.string.streaming_segments_done)
                            streaming.segmentsRemaining > 0 -> stringResource(R.string.streaming_provisional_hint)
                            else -> ""
                        },
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Shown only when displayText has non-blank content, and it copies displayText
                    // rather than the paragraphs.
                    if (streaming != null && streaming.displayText.isNotBlank()) {
                        IconButton(onClick = { clipboard.setText(AnnotatedString(streaming.displayText)) }) {
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = stringResource(R.string.recording_live_copy_all),
                            )
                        }
                    }
                }
                // The inner column scrolls by itself and takes whatever height the card has left.
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // The placeholder is shown when there is no state at all, or when there are no
                    // paragraphs and the tail is blank. A non-blank tail alone is enough to show
                    // the document.
                    if (streaming == null || (paragraphs.isEmpty() && streaming.tailText.isBlank())) {
                        Text(
                            text = stringResource(R.string.recording_document_placeholder),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        LiveDocumentColumn(
                            paragraphs = paragraphs,
                            state = streaming,
                            editingId = editingId,
                            draft = draft,
                        )
                    }
                }
                // Looked up again on every recomposition from the current paragraphs. editing.text
                // is therefore the paragraph's current text, and that is what the correction is
                // compared against.
                val editing = paragraphs.firstOrNull { it.id == editingId.value }
                if (editing != null) {
                    Text(
                        text = stringResource(R.string.recording_live_edit_hint),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel only closes the editor and leaves the draft as it is.
                        TextButton(onClick = { editingId.value = null }, content = RecordingScreenComposables.cancelButtonContent)
                        // Learning uses the trimmed draft, but the callback receives the draft
                        // untrimmed. If learn returns several rules, the notice shows only the
                        // first one. The editing id is cleared last, after the callback and notice
                        // have used editing.
                        Button(
                            onClick = {
                                val learned = UserTermRules.learn(editing.text, draft.value.trim())
                                onEditLiveSegment(editing.id, draft.value)
                                notice.value = EditNotice(learned.firstOrNull()?.corrected)
                                editingId.value = null
                            },
                            content = RecordingScreenComposables.saveButtonContent,
                        )
                    }
                }
                // Either names the learned term or gives the generic saved message, until the
                // timer above clears it.
                notice.value?.let {
                    Text(
                        text = it.term?.let { term -> "${stringResource(R.string.recording_live_terms_saved)}: $term" }
                            ?: stringResource(R.string.recording_live_edit_saved),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        Text(
            text = formatDuration(recordingDuration),
            style = MaterialTheme.typography.headlineMedium,
        )
        // The volume is clamped, so 1.3 shows a full bar and a negative value shows an empty one.
        LinearProgressIndicator(
            progress = { volume.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp),
        )

        // Without permission, the start button is replaced by a grant request, so recording cannot
        // start from here.
        if (!permissionGranted) {
            Text(stringResource(R.string.microphone_permission))
            Button(onClick = onRequestPermission) { Text(stringResource(R.string.grant_permission)) }
        } else {
            // A single button toggles recording. Its action, icon, description and the hint below
            // all follow isRecording.
            LargeFloatingActionButton(onClick = if (isRecording) onStopRecording else onStartRecording) {
                Icon(
                    imageVector = if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                    contentDescription = stringResource(if (isRecording) R.string.stop_recording else R.string.start_recording),
                    modifier = Modifier.size(36.dp),
                )
            }
            Text(
                text = stringResource(if (isRecording) R.string.tap_stop_recording else R.string.tap_start_recording),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The ready hint shows only when idle with no streaming state, so leftover state from a
        // finished run hides it.
        if (!isRecording && streaming == null) {
            Text(stringResource(R.string.ready_to_record), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(4.dp))
    }
}

/** One closed live paragraph; provisional text is shown paler until it is consolidated. */
@Composable
internal fun LiveParagraph(
    segment: StreamingTranscriptionEngine.LiveSegment,
    onStartEdit: () -> Unit,
) {
    // The whole paragraph is the click target. Provisional text is set in italics and the variant
    // colour.
    Text(
        text = segment.text,
        style = MaterialTheme.typography.bodyLarge,
        color = if (segment.isProvisional) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        fontStyle = if (segment.isProvisional) FontStyle.Italic else FontStyle.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onStartEdit).padding(bottom = 8.dp),
        lineHeight = 28.sp,
    )
}

/** The paragraph being corrected. */
@Composable
internal fun LiveParagraphEditor(
    text: String,
    onValueChange: (String) -> Unit,
) {
    // A controlled field. It shows the passed text, so typing appears only if onValueChange feeds
    // the new value back in.
    OutlinedTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}

// mm:ss of the recording so far.
private fun formatDuration(ms: Long): String {
    // Integer division truncates. 125999 ms gives 125 s, shown as "02:05". Minutes do not roll
    // over into hours, so 3725000 ms gives "62:05".
    val seconds = ms / 1000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
