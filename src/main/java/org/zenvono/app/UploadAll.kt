package org.zenvono.app

import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enqueues the picked documents one at a time, in order. A per-file failure is reported and the
 * loop continues with the rest; the transfer service is started once if any upload was enqueued.
 */
internal suspend fun uploadAll(model: AppModel, uris: List<Uri>, state: BrowserState) {
    val started = Ref.IntRef()
    for (uri in uris) {
        try {
            // Name lookup, staging and enqueueing run on the IO dispatcher, one file at a time.
            withContext(Dispatchers.IO) {
                uploadFile(model, uri, state, started)
            }
        } catch (e: CancellationException) {
            // A cancelled scope ends the loop: nothing more is enqueued or started.
            throw e
        } catch (e: Exception) {
            // A failed file is reported, and the remaining files still upload.
            model.say(model.describe(e))
        }
    }
    // Only enqueued uploads are counted, so zero means nothing was started.
    if (started.element > 0) {
        TransferService.start(model.app)
        model.say(if (started.element == 1) "Uploading 1 file" else "Uploading ${started.element} files")
    }
}
