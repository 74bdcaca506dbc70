/*
 * Wraps AppModel.setQuery as a callback that forwards each new query string.
 */
package org.zenvono.app

internal class SetQueryAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(query: String) = model.setQuery(query)
}
