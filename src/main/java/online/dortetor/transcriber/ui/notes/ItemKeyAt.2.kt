package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Maps a list index to the key of the note at that index.
 */
class ItemKeyAt(
    private val key: (Note) -> Any,
    private val items: List<Note>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; the key result is returned unchanged.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
