package online.dortetor.transcriber.ui.tags

import online.dortetor.transcriber.data.entity.Tag

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeFunction(private val contentType: (Tag) -> Any?, private val items: List<Tag>) : (Int) -> Any? {
    /**
     * index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
