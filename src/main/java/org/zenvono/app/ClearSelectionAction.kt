/*
 * Wraps AppModel.clearSelection as a no-argument callback object.
 */
package org.zenvono.app

internal class ClearSelectionAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.clearSelection()
}
