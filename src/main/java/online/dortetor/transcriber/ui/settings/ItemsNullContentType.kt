package online.dortetor.transcriber.ui.settings

// Default content type for list items: no item has a content type.
internal object ItemsNullContentType : Function1<Any?, Any?> {
    /**
     * Null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
