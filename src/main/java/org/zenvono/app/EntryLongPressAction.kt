/*
 * Long-press callback for a browse row: it plays the long-press haptic, then toggles the entry's
 * path in the selection in either mode.
 */
package org.zenvono.app

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import org.zenvono.core.Entry

internal class EntryLongPressAction(
    private val haptic: HapticFeedback,
    private val model: AppModel,
    private val entry: Entry,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        model.toggleSelect(entry.path)
    }
}
