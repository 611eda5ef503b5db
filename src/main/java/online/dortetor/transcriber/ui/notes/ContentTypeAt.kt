package online.dortetor.transcriber.ui.notes

/** Body of the `contentType` parameter for [androidx.compose.foundation.lazy.LazyListScope.items]: the content type of the item at an index. */
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Index must be below items.size, else the list lookup throws.
     */
    override fun invoke(it: Int): Any? = contentType(items[it])
}
