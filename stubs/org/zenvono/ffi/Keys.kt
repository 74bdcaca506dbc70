package org.zenvono.ffi

import org.json.JSONObject

/** SSH keys through JSch. */
object Keys {
    fun generate(comment: String): JSONObject = throw CoreError("unsupported", "keys.generate")
    fun publicLine(privateKey: String, passphrase: String?): String = throw CoreError("unsupported", "keys.public")
}
