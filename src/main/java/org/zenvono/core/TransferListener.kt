package org.zenvono.core

/**
 * Receives a transfer's state transitions and progress.
 */
interface TransferListener {
    /**
     * One callback carries both state transitions and progress; read item.state and doneBytes.
     */
    fun onChange(item: TransferItem)
}
