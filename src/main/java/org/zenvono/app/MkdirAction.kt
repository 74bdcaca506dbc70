/*
 * Creates a directory named name inside the browser's current path on the connection.
 */
package org.zenvono.app

import org.zenvono.core.Connection

internal class MkdirAction(private val name: String) {
    suspend operator fun invoke(
        connection: Connection,
        state: BrowserState,
    ) {
        connection.mkdir(joinPath(state.path, name))
    }
}
