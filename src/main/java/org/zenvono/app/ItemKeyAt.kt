package org.zenvono.app

/** LazyList key: invokes the user-supplied key on the item at [index]. */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; LazyList needs the returned keys to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
