/*
 * Deletes each selected entry by path in list order; an exception stops the remaining deletions.
 */
package org.zenvono.app

import org.zenvono.core.Connection
import org.zenvono.core.Entry

internal class DeleteAction(private val entries: List<Entry>) {
    suspend operator fun invoke(
        connection: Connection,
        state: BrowserState,
    ) {
        for (entry in entries) connection.delete(entry.path)
    }
}
