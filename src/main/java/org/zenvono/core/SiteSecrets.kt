package org.zenvono.core

/**
 * Secret material supplied alongside a site for a session.
 */
data class SiteSecrets(
    /** Login password. */
    var password: String? = null,
    /** Private key text. */
    var privateKey: String? = null,
    /** Passphrase for an encrypted [privateKey]. */
    var passphrase: String? = null,
)
