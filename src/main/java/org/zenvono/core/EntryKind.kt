/*
 * Classifies listing entries as file, directory, symlink or other, each with an internal lowercase
 * wire string.
 */
package org.zenvono.core

enum class EntryKind(internal val wire: String) {
    FILE("file"), DIR("dir"), SYMLINK("symlink"), OTHER("other"),
}
