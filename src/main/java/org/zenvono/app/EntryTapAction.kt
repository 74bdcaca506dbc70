/*
 * Tap callback for a browse row: selection mode is checked first and toggles the entry, even a
 * directory; otherwise directories open and other entries go to stat.
 */
package org.zenvono.app

import org.zenvono.core.Entry
import org.zenvono.core.EntryKind

internal class EntryTapAction(
    private val selecting: Boolean,
    private val model: AppModel,
    private val entry: Entry,
) : () -> Unit {
    override fun invoke() {
        when {
            selecting -> model.toggleSelect(entry.path)
            entry.kind == EntryKind.DIR -> model.open(entry.path)
            else -> model.stat(entry)
        }
    }
}
