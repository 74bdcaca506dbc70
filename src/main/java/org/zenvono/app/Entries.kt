package org.zenvono.app

import org.zenvono.core.Entry
import org.zenvono.core.EntryKind

/** How the browser orders a listing; folders always come first. */
enum class SortKey(val label: String) {
    NAME("Name"), SIZE("Size"), DATE("Date"),
}

/** Folders first, then by [key]: name A–Z, size largest first, date newest first. */
fun sortEntries(entries: List<Entry>, key: SortKey): List<Entry> {
    val byKey: Comparator<Entry> = when (key) {
        SortKey.NAME -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        SortKey.SIZE -> compareByDescending<Entry> { it.size ?: 0uL }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        SortKey.DATE -> compareByDescending<Entry> { it.modifiedUnix ?: Long.MIN_VALUE }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
    }
    return entries.sortedWith(compareBy<Entry> { it.kind != EntryKind.DIR }.then(byKey))
}

/** The entries whose name contains [query], ignoring case; a blank query keeps all. */
fun filterEntries(entries: List<Entry>, query: String): List<Entry> =
    if (query.isBlank()) entries else entries.filter { it.name.contains(query.trim(), ignoreCase = true) }

/** [name] inside the remote folder [dir]. */
fun joinPath(dir: String, name: String): String = if (dir.endsWith("/")) dir + name else "$dir/$name"

/** The remote folder holding [path]; the root is its own parent. */
fun parentPath(path: String): String {
    val trimmed = path.trimEnd('/')
    val cut = trimmed.lastIndexOf('/')
    return if (cut <= 0) "/" else trimmed.substring(0, cut)
}

/** The root, then one crumb for each folder down to [path]. */
fun breadcrumbs(path: String): List<Crumb> {
    val crumbs = mutableListOf(Crumb("/", "/"))
    var at = ""
    for (part in path.split('/').filter { it.isNotEmpty() }) {
        at += "/$part"
        crumbs += Crumb(part, at)
    }
    return crumbs
}
