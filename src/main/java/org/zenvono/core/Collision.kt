/*
 * Ways to handle a transfer collision; download and upload send each entry's wire string.
 */
package org.zenvono.core

enum class Collision(internal val wire: String) {
    OVERWRITE("overwrite"),
    RESUME("resume"),
    SKIP("skip"),
    RENAME("rename"),
}
