/*
 * Holds the saved settings of one remote server connection, including pinned fingerprints and
 * last-connected time.
 */
package org.zenvono.core

data class Site(
    var id: String,
    var name: String,
    var protocol: Protocol,
    var host: String,
    var port: UShort,
    var username: String,
    var auth: AuthKind,
    var initialPath: String,
    var hostKeySha256: String?,
    var certificateSha256: String?,
    var pasvOnly: Boolean,
    var lastConnectedUnix: Long?,
)
