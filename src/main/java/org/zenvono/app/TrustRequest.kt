package org.zenvono.app

import org.zenvono.core.TrustPrompt

/** A host key or certificate of [host] (site [siteId]) waiting for the user's trust. */
data class TrustRequest(val siteId: String, val host: String, val prompt: TrustPrompt)
