package online.dortetor.transcriber.ui.tags

import kotlin.jvm.internal.Lambda

/** Maps an item index of the edit-tag dialog's colour list to the item's key. */
class EditTagDialogItemsDefault2<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
