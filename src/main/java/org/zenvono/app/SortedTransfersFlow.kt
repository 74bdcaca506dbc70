package org.zenvono.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.zenvono.core.TransferItem

/**
 * The transfers of the source map, highest id first, re-emitted on every update of the map.
 */
internal class SortedTransfersFlow(
    private val source: Flow<Map<*, TransferItem>>,
) : Flow<List<TransferItem>> {
    override suspend fun collect(collector: FlowCollector<List<TransferItem>>) {
        // Each collector gets its own wrapper and its own collection of the source.
        source.collect(SortedTransfersCollector(collector))
    }
}
