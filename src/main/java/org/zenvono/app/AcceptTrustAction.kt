/*
 * Accepts a pending trust prompt by pinning the prompt's SHA-256 fingerprint to its site.
 */
package org.zenvono.app

import org.zenvono.core.Site
import org.zenvono.core.TrustPrompt

internal class AcceptTrustAction(
    private val request: TrustRequest,
    private val model: AppModel,
) {
    suspend operator fun invoke(): Site {
        // The exhaustive when picks trustHostKey or trustCertificate by prompt kind; the returned
        // Site comes from core.
        return when (val prompt = request.prompt) {
            is TrustPrompt.HostKey ->
                model.core.trustHostKey(request.siteId, prompt.sha256)

            is TrustPrompt.Certificate ->
                model.core.trustCertificate(
                    request.siteId,
                    prompt.sha256,
                )
        }
    }
}
