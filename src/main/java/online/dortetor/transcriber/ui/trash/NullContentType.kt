/*
 * Reports no content type for any item, whatever value arrives.
 */
package online.dortetor.transcriber.ui.trash

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
