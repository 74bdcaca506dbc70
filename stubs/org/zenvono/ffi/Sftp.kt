/*
 * Runs SFTP over a JSch session and channel, each operation synchronized and most logged as a sent
 * command. open() replaces known_hosts with a repository that accepts only the site's pinned
 * SHA-256 host key and records any other key it is shown, then signs in by key or password. If
 * connecting fails after such a record, the error is host_key_unknown or host_key_changed with the
 * key's details, so the app can ask for trust; otherwise it is a coded network or auth error.
 * Folders are deleted depth first by listing, and lstat makes a symlink to a folder be removed as
 * a link.
 */
package org.zenvono.ffi

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpATTRS
import com.jcraft.jsch.SftpProgressMonitor
import com.jcraft.jsch.UserInfo
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import org.json.JSONObject

/** An SFTP session through JSch. */
class Sftp private constructor(private val session: Session, private val sftp: ChannelSftp, override val log: ConnLog) : Remote {
    override val encrypted = true

    @Synchronized
    override fun home(): String = sftp.home

    @Synchronized
    override fun list(path: String): List<JSONObject> {
        log.add("sent", "ls $path")
        return sftp.ls(path).map { it as ChannelSftp.LsEntry }
            .filter { it.filename != "." && it.filename != ".." }
            .map { entryOf(it.filename, join(path, it.filename), it.attrs) }
    }

    @Synchronized
    override fun stat(path: String): JSONObject = entryOf(lastSegment(path), path, sftp.lstat(path))

    @Synchronized
    override fun mkdir(path: String) {
        log.add("sent", "mkdir $path")
        sftp.mkdir(path)
    }

    @Synchronized
    override fun rename(from: String, to: String) {
        log.add("sent", "rename $from $to")
        sftp.rename(from, to)
    }

    @Synchronized
    override fun delete(path: String) {
        if (sftp.lstat(path).isDir) {
            for (child in list(path)) delete(child.getString("path"))
            log.add("sent", "rmdir $path")
            sftp.rmdir(path)
        } else {
            log.add("sent", "rm $path")
            sftp.rm(path)
        }
    }

    @Synchronized
    override fun read(path: String, offset: Long, sink: (InputStream) -> Unit) {
        log.add("sent", "get $path from $offset")
        sftp.get(path, null, offset).use(sink)
    }

    @Synchronized
    override fun write(path: String, append: Boolean, source: (OutputStream) -> Unit) {
        log.add("sent", "put $path" + if (append) " (append)" else "")
        sftp.put(path, null as SftpProgressMonitor?, if (append) ChannelSftp.APPEND else ChannelSftp.OVERWRITE).use(source)
    }

    @Synchronized
    override fun disconnect() {
        if (!session.isConnected) return
        log.info("Disconnecting")
        sftp.disconnect()
        session.disconnect()
    }

    private fun entryOf(name: String, path: String, a: SftpATTRS) = entry(
        name, path,
        when { a.isDir -> "dir"; a.isLink -> "symlink"; a.isReg -> "file"; else -> "other" },
        a.size, a.mTime.toLong(), a.permissions,
    )

    /** Accepts only the pinned host key and remembers the one it was shown. */
    private class PinnedHostKeys(private val pinned: String?) : HostKeyRepository {
        var seen: JSONObject? = null

        override fun check(host: String, key: ByteArray): Int {
            val sha256 = Keys.fingerprint(key)
            if (sha256 == pinned) return HostKeyRepository.OK
            val nameLength = ByteBuffer.wrap(key, 0, 4).int
            seen = JSONObject().put("type", "hostKey").put("algorithm", String(key, 4, nameLength, Charsets.US_ASCII))
                .put("sha256", sha256).put("expected", pinned ?: JSONObject.NULL)
            return if (pinned == null) HostKeyRepository.NOT_INCLUDED else HostKeyRepository.CHANGED
        }

        override fun add(hostkey: HostKey, ui: UserInfo?) {}
        override fun remove(host: String, type: String?) {}
        override fun remove(host: String, type: String?, key: ByteArray?) {}
        override fun getKnownHostsRepositoryID() = "pinned"
        override fun getHostKey(): Array<HostKey> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
    }

    companion object {
        fun open(site: JSONObject, secrets: JSONObject, log: ConnLog): Sftp {
            val jsch = Keys.jsch()
            val keyAuth = site.getString("auth") == "key"
            val host = site.getString("host")
            val port = site.getInt("port")
            val user = site.getString("username")
            val pins = PinnedHostKeys(site.stringOrNull("hostKeySha256"))
            jsch.hostKeyRepository = pins
            if (keyAuth) {
                val key = secrets.stringOrNull("privateKey")?.takeIf { it.isNotEmpty() }
                    ?: throw CoreError("no_key", "no private key is saved for this site")
                val passphrase = secrets.stringOrNull("passphrase")
                jsch.addIdentity("site", key.toByteArray(), null, passphrase?.toByteArray())
            }
            log.info("Connecting to $host:$port")
            val session = jsch.getSession(user, host, port)
            session.setConfig("StrictHostKeyChecking", "yes")
            session.setConfig("PreferredAuthentications", if (keyAuth) "publickey" else "password,keyboard-interactive")
            if (!keyAuth) session.setPassword(secrets.stringOrNull("password") ?: "")
            log.info("Signing in as $user with " + if (keyAuth) "a key" else "a password")
            try {
                session.connect(TIMEOUT_MS)
            } catch (e: Exception) {
                pins.seen?.let { trust ->
                    val changed = !trust.isNull("expected")
                    log.add("error", (if (changed) "Host key changed: " else "Unknown host key: ") + trust.getString("sha256"))
                    throw CoreError(if (changed) "host_key_changed" else "host_key_unknown", "host key ${trust.getString("sha256")}", trust)
                }
                throw coded(e).also { log.add("error", it.message ?: it.code) }
            }
            log.info("Host key ${Keys.fingerprint(session.hostKey.key.let { java.util.Base64.getDecoder().decode(it) })} accepted; signed in")
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(TIMEOUT_MS)
            log.info("SFTP session open")
            return Sftp(session, channel, log)
        }

        private const val TIMEOUT_MS = 15_000
    }
}
