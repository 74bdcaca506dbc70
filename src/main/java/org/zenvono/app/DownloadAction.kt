/*
 * Downloads selected remote entries into a local directory, renaming on name collisions.
 */
package org.zenvono.app

import java.io.File
import org.zenvono.core.Collision
import org.zenvono.core.Entry

internal class DownloadAction(
    private val entries: List<Entry>,
    private val model: AppModel,
    private val state: BrowserState,
    private val dir: File,
) {
    suspend operator fun invoke() {
        for (entry in entries) {
            model.core.download(
                state.site.id,
                entry.path,
                localTarget(entry.name),
                Collision.RENAME,
            )
        }
    }

    /**
     * Normalizes dir and dir/name, then requires the target to sit strictly inside dir by path
     * components: "a.txt" passes, while "..", "." or "../x" throw IllegalArgumentException.
     */
    private fun localTarget(name: String): String {
        val base = dir.absoluteFile.toPath().normalize()
        val target = base.resolve(name).normalize()
        require(target.startsWith(base) && target != base) { "Invalid entry name: $name" }
        return target.toString()
    }
}
