/*
 * Singleton function that ignores its argument and returns null for every item.
 */
package online.dortetor.transcriber.ui.notes

/** Default `contentType` of [androidx.compose.foundation.lazy.LazyListScope.items]. */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
