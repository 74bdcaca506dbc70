/*
 * Renders one browse-list row by index: it looks up the entry, marks it selected when its path is
 * in the state's selection, and hands EntryRow its tap and long-press callbacks.
 */
package org.zenvono.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback

import org.zenvono.core.Entry

/**
 * Content for one browse-list row; the tap and long-press actions are remembered per entry.
 */
internal class EntryItemContent(
    private val items: List<Entry>,
    private val state: BrowserState,
    private val selecting: Boolean,
    private val model: AppModel,
    private val haptic: HapticFeedback,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val entry = items[index]
        val selected = entry.path in state.selection
        // Also keyed on selecting, so entering or leaving selection mode rebuilds the tap action
        // with the new behaviour.
        val onClick = remember(selecting, model, entry) { EntryTapAction(selecting, model, entry) }
        val onLongClick = remember(haptic, model, entry) { EntryLongPressAction(haptic, model, entry) }
        EntryRow(entry, selected, onClick, onLongClick)
    }
}
