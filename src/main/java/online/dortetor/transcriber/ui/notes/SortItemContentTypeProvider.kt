/*
 * Turns a per-criteria content-type function into a lookup by index; an index outside items
 * throws.
 */
package online.dortetor.transcriber.ui.notes

private class SortItemContentTypeProvider(
    private val contentType: (SortCriteria) -> Any?,
    private val items: List<SortCriteria>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
