/*
 * Reads a whole content URI as UTF-8 text on the IO dispatcher.
 */
package org.zenvono.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readKeyText(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) {
        // Throws when the resolver gives no stream.
        context.contentResolver.openInputStream(uri)!!
            .use { String(it.readBytes(), Charsets.UTF_8) }
    }
