package online.dortetor.transcriber.ui.tags

import online.dortetor.transcriber.data.entity.Tag

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyFunction(private val key: (Tag) -> Any, private val items: List<Tag>) : (Int) -> Any? {
    /**
     * index must lie within items. The keys must be unique across the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
