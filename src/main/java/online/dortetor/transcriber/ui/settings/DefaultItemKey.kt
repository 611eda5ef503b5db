package online.dortetor.transcriber.ui.settings

/**
 * Default content type function: every item has none.
 */
internal object DefaultItemKey : (Any?) -> Any? {

    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
