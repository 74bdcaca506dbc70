/*
 * Builds a one-line transfer progress label from the file count, percent and direction flags.
 */
package org.zenvono.app

data class ActivitySummary(
    val files: Int,
    val percent: Int,
    val uploading: Boolean,
    val downloading: Boolean,
) {
    fun getText(): String {
        // Both flags give Transferring, and having neither flag set still falls through to
        // Downloading.
        val verb = when {
            uploading && downloading -> "Transferring"
            uploading -> "Uploading"
            else -> "Downloading"
        }
        val noun = if (files == 1) "file" else "files"
        return "$verb $files $noun… $percent%"
    }
}
