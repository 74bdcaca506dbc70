package org.zenvono.core

import org.json.JSONArray
import org.json.JSONObject

/** A live, connected session: filesystem operations over one host. */
class Connection internal constructor(
    private val core: Long,
    private val conn: Long,
    @get:JvmName("isEncrypted") val encrypted: Boolean,
) : AutoCloseable {

    /**
     * Every call names this connection as "conn" ahead of the caller's pairs.
     */
    private fun c(method: String, vararg pairs: Pair<String, Any?>): Any? =
        call(method, core, params("conn" to conn, *pairs))

    /** The remote home directory. */
    fun home(): String = c("conn.home") as String

    fun list(path: String): List<Entry> =
        (c("conn.list", "path" to path) as JSONArray).map { it.entryOf() }

    fun stat(path: String): Entry = (c("conn.stat", "path" to path) as JSONObject).entryOf()

    fun mkdir(path: String) {
        c("conn.mkdir", "path" to path)
    }

    fun rename(from: String, to: String) {
        c("conn.rename", "from" to from, "to" to to)
    }

    fun delete(path: String) {
        c("conn.delete", "path" to path)
    }

    /** Log lines of this connection. */
    fun log(): List<LogLine> = (c("conn.log") as JSONArray).map { it.logLineOf() }

    /** End the session. */
    fun disconnect() {
        c("conn.disconnect")
    }

    /**
     * Swallows ZenvonoException so close works in use blocks; disconnect is separate.
     */
    override fun close() {
        try {
            c("conn.release")
        } catch (_: ZenvonoException) {
        }
    }
}
