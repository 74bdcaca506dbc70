/*
 * Comparator that SortedTransfersCollector uses to sort each map update.
 */
package org.zenvono.app

import org.zenvono.core.TransferItem

/** Highest id first. */
internal class TransfersByIdDescending : Comparator<TransferItem> {
    /**
     * Passing b before a reverses natural order, so id 7 sorts before id 3.
     */
    override fun compare(a: TransferItem, b: TransferItem): Int = compareValues(b.id, a.id)
}
