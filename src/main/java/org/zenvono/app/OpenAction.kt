/*
 * Wraps AppModel.open as a callback that takes the path to open.
 */
package org.zenvono.app

internal class OpenAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(path: String) = model.open(path)
}
