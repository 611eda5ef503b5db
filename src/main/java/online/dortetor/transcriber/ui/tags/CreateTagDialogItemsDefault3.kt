package online.dortetor.transcriber.ui.tags

import kotlin.jvm.internal.Lambda

/** Maps an item index of the create-tag dialog's colour list to the item's content type. */
class CreateTagDialogItemsDefault3<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An out-of-range index throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
