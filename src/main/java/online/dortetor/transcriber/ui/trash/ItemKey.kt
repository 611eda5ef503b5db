/*
 * Maps a list index to the key computed for the note at that position.
 */
package online.dortetor.transcriber.ui.trash

import online.dortetor.transcriber.data.entity.Note

internal class ItemKey(
    private val key: (Note) -> Any,
    private val items: List<Note>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
