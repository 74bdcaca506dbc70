package org.zenvono.app

import kotlinx.coroutines.flow.FlowCollector
import org.zenvono.core.TransferItem

/** Bridges each [Map] tick to the sorted [List] downstream by mapping and forwarding. */
internal class SortedTransfersCollector(
    private val downstream: FlowCollector<List<TransferItem>>,
) : FlowCollector<Map<*, TransferItem>> {
    override suspend fun emit(value: Map<*, TransferItem>) {
        // Keys are ignored. The sort is stable, so equal ids keep map order.
        val sorted = value.values.sortedWith(TransfersByIdDescending())
        downstream.emit(sorted)
    }
}
