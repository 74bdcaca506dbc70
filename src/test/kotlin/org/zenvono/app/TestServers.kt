package org.zenvono.app

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.apache.ftpserver.DataConnectionConfigurationFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.ssl.SslConfigurationFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.TransferRatePermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.digest.BuiltinDigests
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.DirectoryHandle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpSubsystemFactory

fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

/** In-process SFTP server (MINA SSHD) on 127.0.0.1 over a temp folder; a new instance has a new host key. */
class TestSftpServer(val root: Path = Files.createTempDirectory("sftp-root"), port: Int = 0) : AutoCloseable {
    val user = "alice"
    val password = "secret"
    val authorizedKeys = CopyOnWriteArrayList<PublicKey>()
    /** Listing a folder whose name is a key here waits until its latch opens. */
    val held = ConcurrentHashMap<String, CountDownLatch>()
    private val sshd: SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempDirectory("hostkey").resolve("host.ser"))
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && p == password }
        publickeyAuthenticator = PublickeyAuthenticator { u, key, _ -> u == user && authorizedKeys.any { it == key } }
        subsystemFactories = listOf(SftpSubsystemFactory.Builder().build().apply {
            addSftpEventListener(object : SftpEventListener {
                override fun readingEntries(session: ServerSession, remoteHandle: String, localHandle: DirectoryHandle) {
                    held[localHandle.file.fileName?.toString() ?: ""]?.await()
                }
            })
        })
        fileSystemFactory = VirtualFileSystemFactory(root)
        start()
    }
    val port: Int get() = sshd.port
    val fingerprint: String get() = KeyUtils.getFingerPrint(BuiltinDigests.sha256, sshd.keyPairProvider.loadKeys(null).first().public)
    val sessions: Int get() = sshd.activeSessions.size
    override fun close() { held.values.forEach { it.countDown() }; sshd.stop(true) }
}

/**
 * In-process FTP server: plain and explicit FTPS (AUTH TLS) on [port], implicit FTPS on [implicitPort];
 * [rate] limits each transfer to that many bytes a second.
 */
class TestFtpServer(val root: Path = Files.createTempDirectory("ftp-root"), rate: Int = 0) : AutoCloseable {
    val user = "bob"
    val password = "secret"
    val port = freePort()
    val implicitPort = freePort()
    private val server: FtpServer

    init {
        // a self-signed certificate made now with the JDK's keytool
        val keystore = Files.createTempDirectory("ftp-ks").resolve("ks.p12").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keystore.path, "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        check(p.waitFor() == 0) { "keytool failed: $out" }
        val ssl = SslConfigurationFactory().apply {
            keystoreFile = keystore; keystorePassword = "changeit"; keystoreType = "PKCS12"; keyPassword = "changeit"
        }.createSslConfiguration()
        val f = FtpServerFactory()
        for ((name, listenPort) in listOf("default" to port, "implicit" to implicitPort)) {
            f.addListener(name, ListenerFactory().apply {
                serverAddress = "127.0.0.1"; this.port = listenPort
                sslConfiguration = ssl; isImplicitSsl = name == "implicit"
                dataConnectionConfiguration = DataConnectionConfigurationFactory().apply {
                    passiveAddress = "127.0.0.1"; passiveExternalAddress = "127.0.0.1"; passivePorts = "0"
                }.createDataConnectionConfiguration()
            }.createListener())
        }
        f.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                name = user; password = this@TestFtpServer.password; homeDirectory = root.toString()
                authorities = listOf(WritePermission()) + if (rate > 0) listOf(TransferRatePermission(rate, rate)) else emptyList()
            })
        }
        server = f.createServer()
        server.start()
    }

    override fun close() = server.stop()
}
