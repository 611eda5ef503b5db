package online.dortetor.transcriber.ui.settings

/**
 * Maps an item index to the key of the item at that index.
 */
internal class ItemKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The index must be within items; an out-of-range index makes List.get throw
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
