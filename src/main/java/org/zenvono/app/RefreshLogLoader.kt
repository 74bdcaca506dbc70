package org.zenvono.app

import org.zenvono.core.Connection
import org.zenvono.core.LogLine

/**
 * Log lines to show: from the live connection when there is one, otherwise the saved log of the
 * failed connection; empty when neither exists or the saved log can't be read.
 */
internal suspend fun refreshLogLoader(
    conn: Connection?,
    failed: String?,
    model: AppModel,
): List<LogLine> = when {
    conn != null -> conn.log()
    // A saved log that cannot be read yields no lines instead of failing the refresh.
    failed != null -> runCatching { model.core.connectLog(failed) }.getOrDefault(emptyList())
    else -> emptyList()
}
