package org.zenvono.app

import org.zenvono.core.Connection

internal class DisconnectOldAction(private val old: Connection) {
    /**
     * Disconnect runs before close; if disconnect throws, close is skipped.
     */
    suspend operator fun invoke() {
        old.disconnect()
        old.close()
    }
}
