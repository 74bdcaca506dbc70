package org.zenvono.core

/** Where in its lifecycle a transfer is. */
sealed class TransferState {
    /** Waiting to start. */
    object Queued : TransferState()
    /** Actively moving bytes. */
    object Running : TransferState()
    /** Paused. */
    object Paused : TransferState()
    /** Finished successfully. */
    object Done : TransferState()
    /** Skipped. */
    object Skipped : TransferState()
    /** Cancelled. */
    object Cancelled : TransferState()
    /** Failed; [code] identifies the failure, [message] describes it. */
    data class Failed(val code: String, val message: String) : TransferState()
}
