/*
 * Binds an operation to a connection and browser state, running it later without arguments.
 */
package org.zenvono.app

import org.zenvono.core.Connection

internal class OpAction(
    private val block: suspend (Connection, BrowserState) -> Unit,
    private val connection: Connection,
    private val state: BrowserState,
) {
    suspend operator fun invoke() {
        block(connection, state)
    }
}
