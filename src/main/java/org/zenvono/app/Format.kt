package org.zenvono.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.zenvono.core.Protocol

/** Bytes in the largest unit that keeps the number at least 1, e.g. "1.5 MB". */
fun formatSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < UNITS.lastIndex) { value /= 1024; unit++ }
    return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
}

fun formatSize(bytes: ULong): String = formatSize(bytes.toLong())

private val UNITS = listOf("B", "KB", "MB", "GB", "TB")

/** A modification time (seconds since the epoch) as local date and time. */
fun formatDate(unix: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(unix * 1000))

fun formatSpeed(bytesPerSecond: Long): String = "${formatSize(bytesPerSecond)}/s"

/** Time left for [remaining] bytes at [bytesPerSecond], or null when it can't be told. */
fun formatEta(remaining: Long, bytesPerSecond: Long): String? {
    if (bytesPerSecond <= 0 || remaining < 0) return null
    val s = (remaining + bytesPerSecond - 1) / bytesPerSecond
    return when {
        s < 60 -> "${s}s left"
        s < 3600 -> "${s / 60}m ${s % 60}s left"
        else -> "${s / 3600}h ${s % 3600 / 60}m left"
    }
}

fun protocolLabel(p: Protocol): String = when (p) {
    Protocol.SFTP -> "SFTP"
    Protocol.FTPS_EXPLICIT -> "FTPS (explicit)"
    Protocol.FTPS_IMPLICIT -> "FTPS (implicit)"
    Protocol.FTP -> "FTP"
}

/** A sentence for a core failure; an unknown code shows the core's own message. */
fun errorMessage(code: String, message: String): String = when (code) {
    "connection_refused" -> "The server refused the connection. Check the host and port."
    "unknown_host" -> "Couldn't find that server. Check the host name."
    "timeout" -> "The server didn't answer in time."
    "network" -> "Couldn't reach the server: $message"
    "auth_failed" -> "Sign-in failed. Check the username and the password or key."
    "no_key" -> "No key is saved for this server. Edit it to add one."
    "not_found" -> "That file or folder isn't there any more."
    "permission_denied" -> "The server doesn't allow that."
    "already_exists" -> "Something with that name is already there."
    "key_invalid" -> "That isn't a private key the app can read."
    "key_passphrase" -> "The passphrase for that key is wrong or missing."
    "tls_failed" -> "The secure connection failed: $message"
    else -> message.ifBlank { code }
}
