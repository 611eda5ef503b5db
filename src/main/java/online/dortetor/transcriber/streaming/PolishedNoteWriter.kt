package online.dortetor.transcriber.streaming

/**
 * Reads and writes a polished note's text under its stored-note id.
 */
interface PolishedNoteWriter {
    /** The note's current text, or `null`. */
    suspend fun readText(noteId: String): String?

    /** Overwrites the note's text and reports whether the write succeeded. */
    suspend fun writeText(noteId: String, text: String): Boolean
}
