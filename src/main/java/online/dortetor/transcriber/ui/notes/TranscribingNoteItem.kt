package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders the placeholder item shown while transcription is in progress.
 *
 * @param transcriptionProgress Progress label shown on the placeholder card.
 */
internal class TranscribingNoteItem(
    private val transcriptionProgress: String
) {

    /**
     * Builds the shimmer placeholder card item.
     *
     * **Steps:** Render the shared shimmer note card -> Show progress text or a default message if blank.
     *
     * @receiver Lazy column item scope used by the list.
     */
    @Composable
    operator fun LazyItemScope.invoke() = ShimmerNoteCard(progress = transcriptionProgress.ifBlank { "Transcribing audio..." })
}
