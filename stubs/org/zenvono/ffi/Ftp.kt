/*
 * Opens an FTP or FTPS session with Apache Commons Net and serves the Remote operations over it,
 * each under the object's lock because one control connection carries every command. open()
 * installs a trust manager that accepts what the platform trusts or the site's pinned SHA-256
 * certificate, logs every command and reply with the password masked, connects, sets TLS
 * protection and passive binary mode, and on failure disconnects and throws a coded error,
 * preferring certificate_untrusted with the refused certificate's details. Reads and writes open a
 * data stream for the callback, then call completePendingCommand before the next command. Failed
 * replies become codes through replyError, and listings become entry objects with a Unix mode
 * rebuilt from the per-class permission flags.
 */
package org.zenvono.ffi

import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.apache.commons.net.ProtocolCommandEvent
import org.apache.commons.net.ProtocolCommandListener
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient
import org.json.JSONObject

/** An FTP, explicit FTPS or implicit FTPS session through Apache Commons Net. */
class Ftp private constructor(private val client: FTPClient, override val encrypted: Boolean, override val log: ConnLog) : Remote {

    @Synchronized
    override fun home(): String = client.printWorkingDirectory() ?: throw failure()

    @Synchronized
    override fun list(path: String): List<JSONObject> {
        val files = if (client.hasFeature("MLST")) client.mlistDir(path) else client.listFiles(path)
        if (!FTPReply.isPositiveCompletion(client.replyCode)) throw failure()
        return files.filter { it != null && it.name != "." && it.name != ".." }.map { entryOf(it.name, join(path, it.name), it) }
    }

    @Synchronized
    override fun stat(path: String): JSONObject {
        // A path MLST can't describe is one that isn't there, whatever reply code the server picks.
        val file = client.mlistFile(path) ?: throw failure().let { if (it.code == "failed") CoreError("not_found", it.message!!) else it }
        return entryOf(lastSegment(path), path, file)
    }

    @Synchronized
    override fun mkdir(path: String) = check(client.makeDirectory(path))

    @Synchronized
    override fun rename(from: String, to: String) = check(client.rename(from, to))

    @Synchronized
    override fun delete(path: String) {
        if (stat(path).getString("kind") == "dir") {
            for (child in list(path)) delete(child.getString("path"))
            check(client.removeDirectory(path))
        } else {
            check(client.deleteFile(path))
        }
    }

    @Synchronized
    override fun read(path: String, offset: Long, sink: (InputStream) -> Unit) {
        client.restartOffset = offset
        (client.retrieveFileStream(path) ?: throw failure()).use(sink)
        check(client.completePendingCommand())
    }

    @Synchronized
    override fun write(path: String, append: Boolean, source: (OutputStream) -> Unit) {
        ((if (append) client.appendFileStream(path) else client.storeFileStream(path)) ?: throw failure()).use(source)
        check(client.completePendingCommand())
    }

    @Synchronized
    override fun disconnect() {
        if (!client.isConnected) return
        runCatching { client.logout() }
        runCatching { client.disconnect() }
    }

    private fun check(ok: Boolean) {
        if (!ok) throw failure()
    }

    private fun failure() = replyError(client)

    private fun entryOf(name: String, path: String, f: FTPFile): JSONObject {
        var mode = 0
        for ((who, shift) in listOf(FTPFile.USER_ACCESS to 6, FTPFile.GROUP_ACCESS to 3, FTPFile.WORLD_ACCESS to 0)) {
            if (f.hasPermission(who, FTPFile.READ_PERMISSION)) mode = mode or (4 shl shift)
            if (f.hasPermission(who, FTPFile.WRITE_PERMISSION)) mode = mode or (2 shl shift)
            if (f.hasPermission(who, FTPFile.EXECUTE_PERMISSION)) mode = mode or (1 shl shift)
        }
        return entry(
            name, path,
            when { f.isDirectory -> "dir"; f.isSymbolicLink -> "symlink"; f.isFile -> "file"; else -> "other" },
            f.size.takeIf { it >= 0 }, f.timestamp?.timeInMillis?.div(1000), mode.takeIf { it != 0 },
        )
    }

    /** Trusts what the system trusts, or the certificate pinned for the site; remembers one it refused. */
    private class PinnedCertificates(private val pinned: String?) : X509TrustManager {
        private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        var refused: JSONObject? = null

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val reason = try {
                system.checkServerTrusted(chain, authType)
                return
            } catch (e: CertificateException) {
                if (chain[0].subjectX500Principal == chain[0].issuerX500Principal) "it is self-signed" else "its issuer is not trusted"
            }
            val sha256 = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString(":") { "%02X".format(it) }
            if (sha256 == pinned) return
            refused = JSONObject().put("type", "certificate").put("sha256", sha256)
                .put("subject", chain[0].subjectX500Principal.name).put("issuer", chain[0].issuerX500Principal.name)
                .put("reason", reason).put("notAfterUnix", chain[0].notAfter.time / 1000)
            throw CertificateException("untrusted certificate $sha256")
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        fun open(site: JSONObject, secrets: JSONObject, log: ConnLog): Ftp {
            val protocol = site.getString("protocol")
            val pins = PinnedCertificates(site.stringOrNull("certificateSha256"))
            val client = when (protocol) {
                "ftp" -> FTPClient()
                else -> FTPSClient("TLS", protocol == "ftpsImplicit").apply { trustManager = pins }
            }
            client.addProtocolCommandListener(object : ProtocolCommandListener {
                override fun protocolCommandSent(event: ProtocolCommandEvent) =
                    log.add("sent", if (event.command == "PASS") "PASS ****" else event.message.trim())

                override fun protocolReplyReceived(event: ProtocolCommandEvent) = log.add("received", event.message.trim())
            })
            client.connectTimeout = TIMEOUT_MS
            client.defaultTimeout = TIMEOUT_MS
            val host = site.getString("host")
            val port = site.getInt("port")
            log.info("Connecting to $host:$port")
            try {
                client.connect(host, port)
                client.soTimeout = TIMEOUT_MS
                if (!FTPReply.isPositiveCompletion(client.replyCode)) throw replyError(client)
                if (client is FTPSClient) {
                    client.execPBSZ(0)
                    client.execPROT("P")
                }
                val password = secrets.stringOrNull("password") ?: ""
                if (!client.login(site.getString("username"), password)) throw CoreError("auth_failed", client.replyString.trim())
                // PASV only for servers that need it; otherwise EPSV first, with PASV as commons-net's fallback.
                client.setUseEPSVwithIPv4(!site.getBoolean("pasvOnly"))
                client.enterLocalPassiveMode()
                client.setFileType(FTP.BINARY_FILE_TYPE)
            } catch (e: Exception) {
                if (client.isConnected) runCatching { client.disconnect() }
                pins.refused?.let {
                    log.add("error", "Untrusted certificate ${it.getString("sha256")}")
                    throw CoreError("certificate_untrusted", "untrusted certificate", it)
                }
                throw coded(e).also { log.add("error", it.message ?: it.code) }
            }
            log.info("Signed in")
            return Ftp(client, protocol != "ftp", log)
        }

        /** The coded error for the client's last reply. */
        fun replyError(client: FTPClient): CoreError {
            val text = client.replyString?.trim().orEmpty()
            return when {
                client.replyCode == 530 -> CoreError("auth_failed", text)
                client.replyCode in listOf(532, 553) || text.contains("permission", ignoreCase = true) -> CoreError("permission_denied", text)
                client.replyCode == 550 || Regex("not (found|exist)|no such", RegexOption.IGNORE_CASE).containsMatchIn(text) -> CoreError("not_found", text)
                else -> CoreError("failed", text.ifEmpty { "the server refused the request" })
            }
        }

        private const val TIMEOUT_MS = 15_000
    }
}
