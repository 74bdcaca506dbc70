/*
 * Loads a picked file's text into the private key field, then refreshes the public key line from
 * it and the current passphrase.
 */
package org.zenvono.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun importSiteKey(
    model: AppModel,
    context: Context,
    uri: Uri,
    privateKey: MutableState<String>,
    passphrase: MutableState<String>,
    publicLine: MutableState<String?>,
) {
    try {
        val text = readKeyText(context, uri)
        privateKey.value = text
        updatePublicKey(model, text, publicLine, passphrase)
    } catch (e: Exception) {
        // Only reading can fail here, since updatePublicKey swallows its own errors.
        model.message("Couldn't read that file.")
    }
}
