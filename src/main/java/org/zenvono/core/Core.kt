/*
 * Wraps one core instance opened on a data directory and routes every instance operation through
 * `call` with the returned handle. The key operations pass a null handle instead. A daemon thread
 * long-polls `changes` and hands each decoded transfer to the listener. Site secrets live only in
 * the SecretStore, keyed by `secretKey(siteId, name)`. `secretsFor` reads them back on each
 * connect, download and upload. `close` sends `close` and swallows ZenvonoException.
 */
package org.zenvono.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * A running zenvono core instance.
 *
 * The constructor starts a daemon thread that long-polls the core for transfer
 * changes and delivers them to [listener].
 */
class Core(
    dataDir: String,
    private val secrets: SecretStore,
    private val listener: TransferListener,
) : AutoCloseable {

    /**
     * Declared above the init block, so Kotlin initializes it first and the polling thread always
     * sees an opened handle.
     */
    private val handle: Long =
        ((call("open", null, params("dataDir" to dataDir)) as Number).toLong())

    init {
        Thread({
            while (true) {
                try {
                    // Each poll waits up to 1000 ms in the core, so the loop does not spin when
                    // nothing changes.
                    val items = call("changes", handle, params("timeoutMs" to 1000)) as JSONArray
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i).transferOf()
                        try {
                            // Listener exceptions are dropped, so one failing callback neither
                            // stops the remaining items nor ends the loop.
                            listener.onChange(item)
                        } catch (_: Exception) {
                        }
                    }
                } catch (_: Exception) {
                    // Any failure of the poll itself, including a bad cast, ends the thread for
                    // good, and nothing restarts it.
                    return@Thread
                }
            }
        }, "zenvono-changes").apply {
            // Must be set before `start()`, or Thread throws; as a daemon the thread does not keep
            // the JVM alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Calls without pairs send null params rather than an empty object, but still carry the
     * handle.
     */
    private fun c(method: String, vararg pairs: Pair<String, Any?>): Any? =
        call(method, handle, if (pairs.isEmpty()) null else params(*pairs))

    /**
     * The store names differ from the parameter names; for example, "private_key" is sent as
     * "privateKey".
     */
    private fun secretsFor(siteId: String): JSONObject = params(
        "password" to secrets.get(secretKey(siteId, "password")),
        "privateKey" to secrets.get(secretKey(siteId, "private_key")),
        "passphrase" to secrets.get(secretKey(siteId, "passphrase")),
    )

    fun sites(): List<Site> = (c("sites.list") as JSONArray).map { it.siteOf() }

    /**
     * Save a site, persisting supplied secrets to the [SecretStore]. A null
     * secret leaves it unchanged; an empty one clears it. Returns the saved
     * site.
     */
    fun saveSite(site: Site, secrets: SiteSecrets?): Site {
        // The core saves first, and secrets are keyed by the id it returns, not by `site.id`.
        val saved = (c("sites.save", "site" to site.siteJson()) as JSONObject).siteOf()
        if (secrets != null) {
            val entries = listOf(
                "password" to secrets.password,
                "private_key" to secrets.privateKey,
                "passphrase" to secrets.passphrase,
            )
            for ((name, value) in entries) {
                // For example, password "", privateKey null and passphrase "x" removes the
                // password, leaves the key and stores the passphrase.
                if (value == null) continue
                if (value.isEmpty()) this.secrets.remove(secretKey(saved.id, name))
                else this.secrets.set(secretKey(saved.id, name), value)
            }
        }
        return saved
    }

    fun deleteSite(id: String) {
        c("sites.delete", "id" to id)
        // Runs only after `sites.delete` returns; if it throws, the stored secrets stay.
        for (name in SECRET_KINDS.split(' ')) {
            secrets.remove(secretKey(id, name))
        }
    }

    /** Trust a host key fingerprint and return the site. */
    fun trustHostKey(siteId: String, sha256: String): Site =
        (c("sites.trustHostKey", "siteId" to siteId, "sha256" to sha256) as JSONObject).siteOf()

    /** Trust a certificate fingerprint and return the site. */
    fun trustCertificate(siteId: String, sha256: String): Site =
        (c("sites.trustCertificate", "siteId" to siteId, "sha256" to sha256) as JSONObject).siteOf()

    /** Open a live connection. */
    fun connect(siteId: String): Connection {
        // The returned Connection shares this handle and addresses its session by the core's
        // `conn` number.
        val result = c("connect", "siteId" to siteId, "secrets" to secretsFor(siteId)) as JSONObject
        return Connection(handle, result.getLong("conn"), result.getBoolean("encrypted"))
    }

    /** The connection log for a site. */
    fun connectLog(siteId: String): List<LogLine> =
        (c("sites.connectLog", "siteId" to siteId) as JSONArray).map { it.logLineOf() }

    // --- transfers ---

    fun download(siteId: String, remote: String, local: String, collision: Collision): ULong =
        ((c(
            "transfers.download",
            "siteId" to siteId,
            "secrets" to secretsFor(siteId),
            "remote" to remote,
            "local" to local,
            "collision" to collision.wire,
        ) as Number).toLong()).toULong()

    /**
     * `name` is optional and sent as null when omitted; the returned id is the core's number
     * reinterpreted as unsigned.
     */
    fun upload(
        siteId: String,
        local: String,
        remote: String,
        collision: Collision,
        name: String? = null,
    ): ULong =
        ((c(
            "transfers.upload",
            "siteId" to siteId,
            "secrets" to secretsFor(siteId),
            "local" to local,
            "remote" to remote,
            "collision" to collision.wire,
            "name" to name,
        ) as Number).toLong()).toULong()

    fun transfers(): List<TransferItem> =
        (c("transfers.list") as JSONArray).map { it.transferOf() }

    fun pauseTransfer(id: ULong) {
        // `toLong()` restores the same bit pattern the core returned, so ids round-trip unchanged.
        c("transfers.pause", "id" to id.toLong())
    }

    fun resumeTransfer(id: ULong) {
        c("transfers.resume", "id" to id.toLong())
    }

    fun cancelTransfer(id: ULong) {
        c("transfers.cancel", "id" to id.toLong())
    }

    fun clearFinishedTransfers() {
        c("transfers.clearFinished")
    }

    // --- keys (stateless) ---

    fun generateKey(comment: String): GeneratedKey {
        // Uses a null handle, so it works without this instance's state.
        val obj = call("keys.generate", null, params("comment" to comment)) as JSONObject
        return GeneratedKey(
            privateOpenssh = obj.getString("privateOpenssh"),
            publicOpenssh = obj.getString("publicOpenssh"),
            fingerprint = obj.getString("fingerprint"),
        )
    }

    fun publicKey(privateKey: String, passphrase: String?): String =
        call("keys.public", null, params("privateKey" to privateKey, "passphrase" to passphrase)) as String

    /** Release the instance. */
    override fun close() {
        // ZenvonoException is swallowed so close never throws.
        try {
            // Nothing here stops the polling thread, which exits only once a `changes` call
            // throws.
            c("close")
        } catch (_: ZenvonoException) {
        }
    }
}
