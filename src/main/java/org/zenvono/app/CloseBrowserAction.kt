package org.zenvono.app

import org.zenvono.core.Connection

internal class CloseBrowserAction(private val connection: Connection) {
    suspend operator fun invoke() {
        // Disconnect runs before close; if disconnect throws, close is skipped.
        connection.disconnect()
        connection.close()
    }
}
