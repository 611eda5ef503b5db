package online.dortetor.transcriber.ui.tags

import online.dortetor.transcriber.data.entity.Tag

/** Default content type for list items: always null. */
internal object DefaultItemKey : (Tag) -> Any? {
    /**
     * Every tag gets the same null content type, so all rows share one type.
     */
    override fun invoke(item: Tag): Any? = null
}
