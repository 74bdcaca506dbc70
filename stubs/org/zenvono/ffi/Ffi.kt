/*
 * STAND-IN for the native core library zenvono_app_ffi, which is not part of this repository.
 * The JNI shim stubs/zenvono_app_ffi.c exports Java_org_zenvono_core_Native_call and hands each
 * JSON request here; this dispatcher does the real work (JSch for SFTP and keys, Apache Commons Net
 * for FTP and FTPS) and answers {"ok": value} or {"error": {"code", "message", "trust"?}}, the
 * shapes org.zenvono.core decodes.
 */
package org.zenvono.ffi

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** A failure with the code the app's errorMessage turns into text, and an optional trust payload. */
class CoreError(val code: String, message: String, val trust: JSONObject? = null) : Exception(message)

object Ffi {
    private val instances = ConcurrentHashMap<Long, Instance>()
    private val handles = AtomicLong(1)

    @JvmStatic
    fun call(request: String): String {
        val reply = JSONObject()
        try {
            val req = JSONObject(request)
            val params = req.optJSONObject("params") ?: JSONObject()
            reply.put("ok", dispatch(req.getString("method"), req.optLong("core", 0), params) ?: JSONObject.NULL)
        } catch (e: CoreError) {
            reply.put("error", JSONObject().put("code", e.code).put("message", e.message).putOpt("trust", e.trust))
        } catch (e: Exception) {
            reply.put("error", JSONObject().put("code", "internal").put("message", e.toString()))
        }
        return reply.toString()
    }

    private fun dispatch(method: String, handle: Long, p: JSONObject): Any? {
        when (method) {
            "version" -> return VERSION
            "defaultPort" -> return when (p.getString("protocol")) {
                "sftp" -> 22
                "ftpsImplicit" -> 990
                "ftp", "ftpsExplicit" -> 21
                else -> throw CoreError("invalid_argument", "unknown protocol ${p.getString("protocol")}")
            }
            "open" -> {
                val h = handles.getAndIncrement()
                instances[h] = Instance(File(p.getString("dataDir")).apply { mkdirs() })
                return h
            }
            "keys.generate" -> return Keys.generate(p.getString("comment"))
            "keys.public" -> return Keys.publicLine(p.getString("privateKey"), p.stringOrNull("passphrase"))
        }
        val core = instances[handle] ?: throw CoreError("closed", "no open core instance $handle")
        return when (method) {
            "close" -> { instances.remove(handle); core.close(); null }
            else -> core.dispatch(method, p)
        }
    }

    const val VERSION = "0.1.0-standin"
}

/** One opened core: the saved sites, the transfers and the live connections over one data folder. */
class Instance(dataDir: File) {
    private val sites = SiteStore(File(dataDir, "sites.json"))
    private val transfers = Transfers(sites, ::open)
    private val connections = ConcurrentHashMap<Long, Remote>()
    private val connectionIds = AtomicLong(1)
    private val connectLogs = ConcurrentHashMap<String, ConnLog>()

    fun dispatch(method: String, p: JSONObject): Any? = when (method) {
        "changes" -> JSONArray(transfers.changes(p.optLong("timeoutMs", 1000)))
        "sites.list" -> JSONArray(sites.list())
        "sites.save" -> sites.save(p.getJSONObject("site"))
        "sites.delete" -> { sites.delete(p.getString("id")); null }
        "sites.trustHostKey" -> sites.update(p.getString("siteId")) { it.put("hostKeySha256", p.getString("sha256")) }
        "sites.trustCertificate" -> sites.update(p.getString("siteId")) { it.put("certificateSha256", p.getString("sha256")) }
        "sites.connectLog" -> connectLogs[p.getString("siteId")]?.lines() ?: JSONArray()
        "connect" -> {
            val siteId = p.getString("siteId")
            val log = ConnLog().also { connectLogs[siteId] = it }
            val remote = open(sites.get(siteId), p.getJSONObject("secrets"), log)
            sites.update(siteId) { it.put("lastConnectedUnix", System.currentTimeMillis() / 1000) }
            val id = connectionIds.getAndIncrement()
            connections[id] = remote
            JSONObject().put("conn", id).put("encrypted", remote.encrypted)
        }
        "transfers.list" -> JSONArray(transfers.list())
        "transfers.download" -> transfers.download(p)
        "transfers.upload" -> transfers.upload(p)
        "transfers.pause" -> { transfers.pause(p.getLong("id"), true); null }
        "transfers.resume" -> { transfers.pause(p.getLong("id"), false); null }
        "transfers.cancel" -> { transfers.cancel(p.getLong("id")); null }
        "transfers.clearFinished" -> { transfers.clearFinished(); null }
        else -> if (method.startsWith("conn.")) onConnection(method, p) else throw CoreError("unsupported", "unknown method $method")
    }

    private fun onConnection(method: String, p: JSONObject): Any? {
        val id = p.getLong("conn")
        val remote = connections[id] ?: throw CoreError("not_connected", "no connection $id")
        try {
            return when (method) {
                "conn.home" -> remote.home()
                "conn.list" -> JSONArray(remote.list(p.getString("path")))
                "conn.stat" -> remote.stat(p.getString("path"))
                "conn.mkdir" -> { remote.mkdir(p.getString("path")); null }
                "conn.rename" -> { remote.rename(p.getString("from"), p.getString("to")); null }
                "conn.delete" -> { remote.delete(p.getString("path")); null }
                "conn.log" -> remote.log.lines()
                "conn.disconnect" -> { remote.disconnect(); null }
                "conn.release" -> { connections.remove(id)?.disconnect(); null }
                else -> throw CoreError("unsupported", "unknown method $method")
            }
        } catch (e: Exception) {
            throw coded(e).also { remote.log.add("error", it.message ?: it.code) }
        }
    }

    fun close() {
        connections.values.forEach { runCatching { it.disconnect() } }
        connections.clear()
    }

    companion object {
        /** A new session to [site], over its protocol, logging to [log]. */
        fun open(site: JSONObject, secrets: JSONObject, log: ConnLog): Remote =
            if (site.getString("protocol") == "sftp") Sftp.open(site, secrets, log) else Ftp.open(site, secrets, log)
    }
}

/** The sites, kept as the JSON objects the app sends, in one file that a new instance reads back. */
class SiteStore(private val file: File) {
    private val sites: MutableList<JSONObject> =
        if (file.exists()) JSONArray(file.readText()).let { a -> MutableList(a.length()) { a.getJSONObject(it) } } else mutableListOf()

    @Synchronized
    fun list(): List<JSONObject> = sites.map { JSONObject(it.toString()) }

    @Synchronized
    fun get(id: String): JSONObject =
        sites.firstOrNull { it.getString("id") == id }?.let { JSONObject(it.toString()) }
            ?: throw CoreError("not_found", "no site $id")

    @Synchronized
    fun save(site: JSONObject): JSONObject {
        val copy = JSONObject(site.toString())
        if (copy.optString("id").isEmpty()) copy.put("id", java.util.UUID.randomUUID().toString())
        val at = sites.indexOfFirst { it.getString("id") == copy.getString("id") }
        if (at >= 0) sites[at] = copy else sites += copy
        persist()
        return JSONObject(copy.toString())
    }

    /** Changes [id]'s fields with [edit] and returns the saved site. */
    @Synchronized
    fun update(id: String, edit: (JSONObject) -> Unit): JSONObject = save(get(id).also(edit))

    @Synchronized
    fun delete(id: String) {
        if (!sites.removeIf { it.getString("id") == id }) throw CoreError("not_found", "no site $id")
        persist()
    }

    private fun persist() {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONArray(sites).toString())
        tmp.renameTo(file)
    }
}
