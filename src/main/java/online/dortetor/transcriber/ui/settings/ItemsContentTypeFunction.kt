package online.dortetor.transcriber.ui.settings

import online.dortetor.transcriber.data.entity.WhisperModel

// Maps a list index to the content type of the item at that index.
internal class ItemsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<WhisperModel>
) : Function1<Int, Any?> {
    /**
     * As with the key function, index must lie within items.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
