/*
 * Defines the file operations both session kinds share, a synchronized per-connection log of
 * timestamped JSON lines handed out as copies, and helpers: entry builds listing objects with JSON
 * nulls for unknown fields, join and lastSegment handle paths, and coded walks a cause chain to
 * pick an error code, network causes first.
 */
package org.zenvono.ffi

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/** A connected session's file operations, the same over SFTP and FTP(S). */
interface Remote {
    val encrypted: Boolean
    val log: ConnLog
    fun home(): String
    fun list(path: String): List<JSONObject>
    fun stat(path: String): JSONObject
    fun mkdir(path: String)
    fun rename(from: String, to: String)
    /** Deletes a file, or a folder with everything in it. */
    fun delete(path: String)
    /** Reads [path] from [offset] into [sink]. */
    fun read(path: String, offset: Long, sink: (InputStream) -> Unit)
    /** Writes [path] from [source], appending when [append]. */
    fun write(path: String, append: Boolean, source: (OutputStream) -> Unit)
    fun disconnect()
}

/** The log lines of one connection, from its first connect step on. */
class ConnLog {
    private val lines = JSONArray()

    @Synchronized
    fun add(direction: String, text: String) {
        lines.put(JSONObject().put("tsMs", System.currentTimeMillis()).put("direction", direction).put("text", text))
    }

    fun info(text: String) = add("info", text)

    @Synchronized
    fun lines(): JSONArray = JSONArray(lines.toString())
}

/** One listing entry in the shape the app's entryOf reads. */
fun entry(name: String, path: String, kind: String, size: Long?, modifiedUnix: Long?, permissions: Int?): JSONObject =
    JSONObject().put("name", name).put("path", path).put("kind", kind)
        .put("size", size ?: JSONObject.NULL).put("modifiedUnix", modifiedUnix ?: JSONObject.NULL)
        .put("permissions", permissions ?: JSONObject.NULL)

/** The string under [key], or null where it is JSON null or missing. */
fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

fun join(dir: String, name: String) = if (dir.endsWith("/")) dir + name else "$dir/$name"

fun lastSegment(path: String) = path.trimEnd('/').substringAfterLast('/').ifEmpty { "/" }

/** The error code for a failure of the network, TLS, JSch or SFTP. */
fun coded(e: Throwable): CoreError {
    if (e is CoreError) return e
    val chain = generateSequence(e) { it.cause }.toList()
    val message = chain.firstNotNullOfOrNull { it.message } ?: e.toString()
    return when {
        chain.any { it is UnknownHostException } -> CoreError("unknown_host", message)
        chain.any { it is ConnectException } -> CoreError("connection_refused", message)
        chain.any { it is SocketTimeoutException } -> CoreError("timeout", message)
        chain.any { it is SSLException } -> CoreError("tls_failed", message)
        e is SftpException -> when (e.id) {
            2 -> CoreError("not_found", message)
            3 -> CoreError("permission_denied", message)
            else -> CoreError("failed", message)
        }
        e is JSchException && (message.startsWith("Auth fail") || message.startsWith("Auth cancel")) -> CoreError("auth_failed", message)
        chain.any { it is IOException || it is JSchException } -> CoreError("network", message)
        else -> CoreError("internal", e.toString())
    }
}
