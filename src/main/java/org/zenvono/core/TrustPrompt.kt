package org.zenvono.core

/**
 * A trust decision awaiting the user's answer.
 */
sealed class TrustPrompt {
    /**
     * An SSH host key to verify. [expected] is the previously known
     * fingerprint, or null when there is none.
     */
    data class HostKey(
        val algorithm: String,
        val sha256: String,
        val expected: String?,
    ) : TrustPrompt()

    /**
     * A certificate to verify: [reason] says why it needs confirmation,
     * [notAfterUnix] is its expiry, if known, and [sha256] its fingerprint.
     */
    data class Certificate(
        val sha256: String,
        val subject: String,
        val issuer: String,
        val reason: String,
        val notAfterUnix: Long?,
    ) : TrustPrompt()
}
