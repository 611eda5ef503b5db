package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Maps a list index to the content type of the note at that index.
 */
class ItemContentTypeAt(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; a null type from contentType passes through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
