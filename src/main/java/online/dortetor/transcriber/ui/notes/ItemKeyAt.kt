package online.dortetor.transcriber.ui.notes

/** Body of the `key` parameter for [androidx.compose.foundation.lazy.LazyListScope.items]. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Index must be below items.size, else the list lookup throws.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
