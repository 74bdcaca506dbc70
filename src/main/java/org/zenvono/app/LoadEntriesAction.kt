/*
 * Lists the entries at one path over an existing connection.
 */
package org.zenvono.app

import org.zenvono.core.Connection
import org.zenvono.core.Entry

internal class LoadEntriesAction(
    private val conn: Connection,
    private val path: String,
) {
    suspend operator fun invoke(): List<Entry> = conn.list(path)
}
