package online.dortetor.transcriber.audio

import online.dortetor.transcriber.data.entity.preferredText
import online.dortetor.transcriber.streaming.PolishedNoteWriter

/** Backs the streaming polish hooks by reading and writing the note's text through the repository. */
internal class NoteTextWriter(
    private val service: AudioRecordingService,
) : PolishedNoteWriter {

    /**
     * Null when the note no longer exists.
     */
    override suspend fun readText(noteId: String): String? =
        service.noteRepository.getNoteById(noteId)?.preferredText()

    override suspend fun writeText(noteId: String, text: String): Boolean {
        // A missing note is reported as false; no note is created.
        val note = service.noteRepository.getNoteById(noteId) ?: return false
        // The same text is stored as both the transcript and the polished text.
        val updated = note.copy(
            transcribedText = text,
            enhancedText = text,
            updatedAt = System.currentTimeMillis()
        )
        // The outcome is only the repository result; the stored note is not re-read afterwards.
        return service.noteRepository.updateNote(updated).isSuccess
    }
}
