package org.zenvono.app

/** LazyList contentType: invokes the user-supplied contentType on the item at [index]. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items; a null content type may be returned.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
