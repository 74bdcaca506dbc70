package org.zenvono.app

import org.zenvono.core.Connection
import org.zenvono.core.Entry

/** Renames the entry within its parent directory. */
internal suspend fun renameEntry(connection: Connection, state: BrowserState, entry: Entry, newName: String) {
    // Only the last path segment changes, so the entry stays in its directory.
    connection.rename(entry.path, joinPath(parentPath(entry.path), newName))
}
