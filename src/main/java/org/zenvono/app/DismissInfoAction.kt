/*
 * Wraps AppModel.dismissInfo as a no-argument callback object.
 */
package org.zenvono.app

internal class DismissInfoAction(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.dismissInfo()
}
