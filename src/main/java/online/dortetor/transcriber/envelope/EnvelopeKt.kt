@file:JvmName("EnvelopeKt")

package online.dortetor.transcriber.envelope

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.preferredText

/** At or below this many chars, the transcript is inlined with quotes; above it, fenced. */
private const val FENCE_THRESHOLD_CHARS = 600

/**
 * SimpleDateFormat is not thread-safe, so this shared instance must not format concurrently.
 * Locale is fixed at class initialization.
 */
private val PAYLOAD_DATE_FORMAT = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())

/**
 * Assembles the text payload for an envelope.
 *
 * - Blank transcript -> empty string.
 * - Raw envelope -> the trimmed transcript text alone.
 * - Otherwise -> a <context> block with date and duration, the quoted or fenced transcript,
 *   and the envelope's instruction body.
 */
fun buildPayload(envelope: Envelope, note: Note): String {
    val transcript = note.preferredText().trim()
    if (transcript.isBlank()) return ""
    if (envelope.isRaw) return transcript
    return buildString {
        append("<context>\n")
        append("Voice note · ").append(PAYLOAD_DATE_FORMAT.format(Date(note.timestamp)))
        // The duration is in milliseconds and truncates to whole seconds, e.g. 125400 ms gives
        // 2m5s. Under one second, no duration is printed.
        val total = (note.duration / 1000).toInt()
        if (total > 0) append(" · ").append(total / 60).append("m").append(total % 60).append("s")
        append("\n</context>\n\nHere is a raw voice transcript (expect disfluencies):\n\n")
        // Exactly 600 chars still goes in quotes; 601 or more is fenced.
        if (transcript.length > FENCE_THRESHOLD_CHARS) {
            append("```\n").append(transcript).append("\n```\n\n")
        } else {
            append('"').append(transcript).append("\"\n\n")
        }
        append(envelope.body)
    }
}
