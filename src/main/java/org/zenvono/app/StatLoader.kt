package org.zenvono.app

import org.zenvono.core.Connection
import org.zenvono.core.Entry

/** Stats the entry's path on the connection. */
internal suspend fun statLoader(conn: Connection, entry: Entry): Entry {
    // The passed entry only supplies the path; the result comes from the connection.
    return conn.stat(entry.path)
}
