/*
 * Immutable browse-screen snapshot for one site, with a derived list of the entries to show.
 */
package org.zenvono.app

import org.zenvono.core.Entry
import org.zenvono.core.Site

/** Browse-screen state. */
data class BrowserState(
    val site: Site,
    val encrypted: Boolean,
    val path: String = "/",
    val entries: List<Entry> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val selection: Set<String> = emptySet(),
    val sort: SortKey = SortKey.NAME,
    val query: String = "",
) {
    /**
     * Recomputed on every read: entries are sorted by sort first, then filtered by query.
     */
    val visible: List<Entry>
        get() = filterEntries(sortEntries(entries, sort), query)
}
