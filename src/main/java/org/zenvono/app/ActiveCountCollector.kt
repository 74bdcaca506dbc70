package org.zenvono.app

import kotlinx.coroutines.flow.FlowCollector
import org.zenvono.core.TransferItem

/** Counts active non-folder transfers from each [List] tick and forwards the count. */
internal class ActiveCountCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<List<TransferItem>> {
    override suspend fun emit(value: List<TransferItem>) {
        // Two active files plus one active folder emit 2. An empty list emits 0.
        val count = value.count { it.state.isActive && !it.isFolder }
        downstream.emit(count)
    }
}
