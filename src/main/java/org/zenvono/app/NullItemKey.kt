package org.zenvono.app

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for null and non-null items alike.
     */
    override fun invoke(item: Any?): Any? = null
}
