package online.dortetor.transcriber.ui.settings

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The index must be within items; an out-of-range index makes List.get throw
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
