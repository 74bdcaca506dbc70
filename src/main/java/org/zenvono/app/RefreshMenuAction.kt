/*
 * Makes the same AppModel.refresh call as RefreshAction, as a no-argument callback.
 */
package org.zenvono.app

internal class RefreshMenuAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refresh()
}
