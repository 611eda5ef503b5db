/*
 * Turns a per-criteria key function into a lookup by index; an index outside items throws.
 */
package online.dortetor.transcriber.ui.notes

private class SortItemKeyProvider(
    private val key: (SortCriteria) -> Any?,
    private val items: List<SortCriteria>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
