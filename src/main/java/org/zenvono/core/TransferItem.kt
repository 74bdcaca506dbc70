package org.zenvono.core

/**
 * One transfer as passed to TransferListener.onChange; progress is doneBytes against totalBytes,
 * which is null while the size is unknown.
 */
data class TransferItem(
    var id: ULong,
    var siteId: String,
    var direction: TransferDirection,
    var remote: String,
    var local: String,
    /** Display name. */
    var name: String,
    /** True when this entry stands for a whole directory. */
    var isFolder: Boolean,
    /** Total size in bytes, or null when not known. */
    var totalBytes: ULong?,
    /** Bytes completed so far. */
    var doneBytes: ULong,
    /** Current throughput in bytes per second. */
    var bytesPerSecond: ULong,
    var state: TransferState,
    /** The parent transfer's id, if any. */
    var parentId: ULong?,
)
