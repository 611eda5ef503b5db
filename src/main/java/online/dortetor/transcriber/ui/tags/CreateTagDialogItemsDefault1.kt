package online.dortetor.transcriber.ui.tags

import kotlin.jvm.internal.Lambda

/** Yields null for every item of the create-tag dialog's colour list. */
object CreateTagDialogItemsDefault1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
