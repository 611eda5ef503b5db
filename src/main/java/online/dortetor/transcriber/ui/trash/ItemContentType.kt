/*
 * Turns a per-note content-type function into an index lookup over a fixed note list.
 */
package online.dortetor.transcriber.ui.trash

import online.dortetor.transcriber.data.entity.Note

internal class ItemContentType(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
