package org.zenvono.core

/** Listing entry. */
data class Entry(
    var name: String,
    var path: String,
    var kind: EntryKind,
    var size: ULong?,
    var modifiedUnix: Long?,
    var permissions: UInt?,
)
