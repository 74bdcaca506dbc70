package org.zenvono.app

import android.net.Uri
import kotlin.jvm.internal.Ref
import org.zenvono.core.Collision

/**
 * Uploads one picked document: stages it, enqueues the upload and hands the staged file to the
 * backend against the new transfer. If enqueueing fails, the staged file is deleted here.
 *
 * Returns the number of uploads started before this one.
 */
internal suspend fun uploadFile(model: AppModel, uri: Uri, state: BrowserState, started: Ref.IntRef): Int {
    val name = model.displayName(uri)
    val staged = model.backend.stageUpload(uri, name)
    return try {
        // RENAME is passed so that a name clash is not settled by overwriting.
        val transferId = model.core.upload(
            state.site.id,
            staged.absolutePath,
            joinPath(state.path, name),
            Collision.RENAME,
            name,
        )
        model.backend.holdStaged(transferId, staged)
        // Post-increment returns the count before this upload, e.g. 0 for the first.
        started.element++
    } catch (e: Exception) {
        // This also runs if holdStaged fails, and the error still propagates.
        staged.delete()
        throw e
    }
}
