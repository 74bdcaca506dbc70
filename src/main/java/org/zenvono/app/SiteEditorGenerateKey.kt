/*
 * Fills the private and public key fields from a newly generated key pair, reporting any exception
 * through the model's message instead.
 */
package org.zenvono.app

import androidx.compose.runtime.MutableState

internal suspend fun generateSiteKey(
    model: AppModel,
    privateKey: MutableState<String>,
    publicLine: MutableState<String?>,
) {
    try {
        val key = model.generateKey("zenvono@android")
        privateKey.value = key.privateOpenssh
        publicLine.value = key.publicOpenssh
    } catch (e: Exception) {
        model.message(model.describeError(e))
    }
}
