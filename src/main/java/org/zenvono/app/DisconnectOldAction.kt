package org.zenvono.app

import org.zenvono.core.Connection

internal class DisconnectOldAction(private val old: Connection) {
    /**
     * Disconnect runs before close; close runs even if disconnect throws.
     */
    suspend operator fun invoke() {
        try {
            old.disconnect()
        } finally {
            old.close()
        }
    }
}
