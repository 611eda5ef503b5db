package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Default content type for a note in the list: none.
 */
object NullItemKeyB : Function1<Note, Any?> {
    /**
     * Every note gets the same null type, so all rows share it.
     */
    override fun invoke(item: Note): Any? {
        return null
    }
}
