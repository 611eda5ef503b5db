package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.envelope.Envelope
import online.dortetor.transcriber.envelope.buildPayload

/**
 * "Copy for AI" chips of a note: one chip per envelope shown on notes (EnvelopeRepository's
 * enabledEnvelopesFlow, default first). A tap copies that envelope's payload for the note.
 */
@Composable
fun CopyForAiChips(
    note: Note,
    envelopes: List<Envelope>,
    clipboardService: ClipboardService,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        envelopes.forEach { envelope ->
            AssistChip(
                onClick = { scope.launch { copyEnvelopePayload(clipboardService, envelope, note) } },
                label = { Text(envelope.title) }
            )
        }
    }
}

/**
 * Copies the envelope's payload for the note as an AI payload: whole up to 1M chars, with no
 * large-content prompt.
 */
suspend fun copyEnvelopePayload(clipboardService: ClipboardService, envelope: Envelope, note: Note) {
    clipboardService.copyText(
        content = buildPayload(envelope, note),
        label = "VoxaNotes ${envelope.title}",
        isLargePayload = true
    )
}
