package org.zenvono.core

/** Generated key pair in OpenSSH format, with its fingerprint. */
data class GeneratedKey(
    var privateOpenssh: String,
    var publicOpenssh: String,
    var fingerprint: String,
)
