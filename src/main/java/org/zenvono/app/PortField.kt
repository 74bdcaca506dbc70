package org.zenvono.app

import org.zenvono.core.Protocol

/** The editor's port text; until the user types one ([custom] false) it follows the protocol's default. */
data class PortField(val text: String, val custom: Boolean) {
    /** The port, or null when the text is not a port number. */
    fun port(): Int? = text.trim().toIntOrNull()?.takeIf { it in 1..65535 }

    fun withText(t: String) = PortField(t, true)

    fun withProtocol(p: Protocol, default: (Protocol) -> Int) = if (custom) this else PortField(default(p).toString(), false)
}
