package online.dortetor.transcriber.streaming

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import online.dortetor.transcriber.data.entity.TranscriptSegment

// Nested value types for live segments, recovered sessions, snapshots and engine state,
// plus a private per-segment holder.
class StreamingTranscriptionEngine {
    /** One slot in the live transcript's segment list. */
    data class LiveSegment(
        val id: String,
        val index: Int,
        val text: String,
        val isProvisional: Boolean,
        val isEdited: Boolean,
    )

    data class Recovered(
        val sessionId: String,
        val text: String,
        val modelName: String,
        val recoveredSegments: Int,
        val lostSegments: Int,
    )

    private class Segment(row: TranscriptSegment, val capped: Boolean) {
        @Volatile var consolidated: String? = null
        @Volatile var failed: Boolean = false
        @Volatile var locked: Boolean = false
        @Volatile var pendingInNote: Boolean = false
        @Volatile var row: TranscriptSegment = row
        @Volatile var textInNote: String = ""

        /** Start offset of this segment's text in the note; -1 until placed. */
        @Volatile var noteStart: Int = -1
    }

    data class State(
        val active: Boolean = false,
        val consolidatedText: String = "",
        val provisionalText: String = "",
        val liveSegments: List<LiveSegment> = emptyList(),
        val tailText: String = "",
        val segmentsTotal: Int = 0,
        val segmentsConsolidated: Int = 0,
        val polishing: Boolean = false,
        val liveTierRunning: Boolean = false,
        val error: String? = null,
    ) {
        /** Consolidated and provisional text joined into one view. */
        val displayText: String get() = StreamingTranscriptionEngine.joinSpoken(consolidatedText, provisionalText)

        /** Segments not yet consolidated, never negative. */
        val segmentsRemaining: Int get() = (segmentsTotal - segmentsConsolidated).coerceAtLeast(0)
    }

    private val _state = MutableStateFlow(State())
    private val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Iteration works on a snapshot, so readers never see a concurrent modification. Each write
     * copies the whole array.
     */
    private val segments = CopyOnWriteArrayList<Segment>()
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionId: String

    companion object {
        /**
         * Joins committed and in-flight text. With committed text empty the provisional text passes
         * through trimmed and without a leading space; otherwise only the words of the provisional
         * text that don't repeat the end of the committed text are appended.
         */
        internal fun joinSpoken(
            consolidatedText: String,
            provisionalText: String,
        ): String {
            // An empty provisional string returns the consolidated text exactly as is, trailing
            // whitespace included; only the branches below trim it.
            if (provisionalText.isEmpty()) return consolidatedText
            val tail = provisionalText.trim()
            if (consolidatedText.isEmpty()) return tail
            // Trailing whitespace on the committed text is removed so exactly one space separates
            // it from the appended words.
            return "${consolidatedText.trimEnd()} ${tail.dropDuplicateWordPrefixWith(consolidatedText)}"
        }
    }

    data class Snapshot(
        val text: String,
        val modelName: String,
        val segments: Int,
        val provisionalSegments: Int,
    ) {
        /**
         * Whitespace-only text counts as empty, whatever the segment counts say.
         */
        val isEmpty: Boolean get() = text.isBlank()
    }
}
