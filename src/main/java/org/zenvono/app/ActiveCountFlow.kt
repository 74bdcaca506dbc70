package org.zenvono.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.zenvono.core.TransferItem

/**
 * How many transfers are still active, re-emitted on every update of the source list.
 * Folders do not count.
 */
internal class ActiveCountFlow(
    private val source: Flow<List<TransferItem>>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each source list is counted from scratch, and nothing carries between emissions.
        source.collect(ActiveCountCollector(collector))
    }
}
