/*
 * Derives the public key line from the key text, passing the passphrase only when it isn't blank.
 */
package org.zenvono.app

import androidx.compose.runtime.MutableState

internal suspend fun updatePublicKey(
    model: AppModel,
    k: String,
    publicLine: MutableState<String?>,
    passphrase: MutableState<String>,
) {
    // Any failure clears the shown public key line.
    publicLine.value =
        runCatching {
            val p = passphrase.value.takeIf { it.isNotBlank() }
            model.publicKey(k, p)
        }.getOrNull()
}
