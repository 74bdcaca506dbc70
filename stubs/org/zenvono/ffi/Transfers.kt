package org.zenvono.ffi

import org.json.JSONObject

/** The transfer queue of one instance; [changes] long-polls for the items changed since the last poll. */
class Transfers(private val sites: SiteStore) {
    private val lock = Object()
    private val items = LinkedHashMap<Long, JSONObject>()
    private val changed = LinkedHashSet<Long>()

    fun list(): List<JSONObject> = synchronized(lock) { items.values.map { JSONObject(it.toString()) } }

    fun changes(timeoutMs: Long): List<JSONObject> = synchronized(lock) {
        val until = System.currentTimeMillis() + timeoutMs
        while (changed.isEmpty()) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        val out = changed.mapNotNull { items[it]?.let { o -> JSONObject(o.toString()) } }
        changed.clear()
        out
    }
}
