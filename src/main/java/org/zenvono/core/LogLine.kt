package org.zenvono.core

/** One protocol-log entry. */
data class LogLine(
    var tsMs: ULong,
    var direction: LogDirection,
    var text: String,
)
