package org.zenvono.app

import org.zenvono.core.Connection

internal class CloseBrowserAction(private val connection: Connection) {
    suspend operator fun invoke() {
        // Disconnect runs before close; close runs even if disconnect throws.
        try {
            connection.disconnect()
        } finally {
            connection.close()
        }
    }
}
