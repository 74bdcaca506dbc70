/*
 * Wraps AppModel.refresh as a no-argument callback object.
 */
package org.zenvono.app

internal class RefreshAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refresh()
}
