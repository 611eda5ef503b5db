package online.dortetor.transcriber.ui.settings

import online.dortetor.transcriber.data.entity.WhisperModel

// Maps a list index to the key of the item at that index.
internal class ItemsKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<WhisperModel>
) : Function1<Int, Any> {
    /**
     * index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
