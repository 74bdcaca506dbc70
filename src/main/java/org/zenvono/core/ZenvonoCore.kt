/*
 * Connects Kotlin code to a native core through one JSON text channel. call builds a request with
 * the method, an optional core handle and params, and passes it as a string to Native.call. It
 * then either throws ZenvonoException.Failed, built from an error object, or returns the ok value.
 * The decoders turn reply objects into Site, Entry, TransferItem and LogLine, matching enum fields
 * to each constant's wire text through parse. siteJson encodes a Site in the same field layout for
 * sending.
 */
package org.zenvono.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Three secret kind names in one space-separated string.
 */
internal const val SECRET_KINDS = "password private_key passphrase"

// Local JSON accessors
private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
/**
 * isNull is also true for an absent key, so a missing field yields null rather than throwing.
 */
private fun JSONObject.long(key: String): Long? = if (isNull(key)) null else getLong(key)
/**
 * toULong reinterprets the bits, so -1 becomes 18446744073709551615.
 */
private fun JSONObject.ulong(key: String): ULong? = long(key)?.toULong()

/**
 * Unknown wire text throws IllegalStateException, not ZenvonoException.
 */
private fun <E : Enum<E>> parse(values: Array<E>, wire: (E) -> String, text: String): E =
    values.firstOrNull { wire(it) == text } ?: error("unknown value $text")

/**
 * Gives null both for a null object and for any type other than hostKey or certificate.
 */
private fun trustOf(o: JSONObject?): TrustPrompt? = o?.let {
    when (it.getString("type")) {
        "hostKey" -> TrustPrompt.HostKey(
            algorithm = it.getString("algorithm"),
            sha256 = it.getString("sha256"),
            expected = it.str("expected"),
        )
        "certificate" -> TrustPrompt.Certificate(
            sha256 = it.getString("sha256"),
            subject = it.getString("subject"),
            issuer = it.getString("issuer"),
            reason = it.getString("reason"),
            notAfterUnix = it.long("notAfterUnix"),
        )
        else -> null
    }
}

/**
 * With no code or message keys, {"type":"x"} becomes Failed("internal", "").
 */
private fun stateOf(o: JSONObject): TransferState = when (o.getString("type")) {
    "queued" -> TransferState.Queued
    "running" -> TransferState.Running
    "paused" -> TransferState.Paused
    "done" -> TransferState.Done
    "skipped" -> TransferState.Skipped
    "cancelled" -> TransferState.Cancelled
    // Any other type is treated as a failure carrying its code and message
    else -> TransferState.Failed(o.optString("code", "internal"), o.optString("message", ""))
}

// Decoders
internal fun siteOf(o: JSONObject) = Site(
    id = o.getString("id"),
    name = o.getString("name"),
    protocol = parse(Protocol.entries.toTypedArray(), { it.wire }, o.getString("protocol")),
    host = o.getString("host"),
    port = o.getInt("port").toUShort(),
    username = o.getString("username"),
    auth = parse(AuthKind.entries.toTypedArray(), { it.wire }, o.getString("auth")),
    initialPath = o.getString("initialPath"),
    hostKeySha256 = o.str("hostKeySha256"),
    certificateSha256 = o.str("certificateSha256"),
    pasvOnly = o.getBoolean("pasvOnly"),
    lastConnectedUnix = o.long("lastConnectedUnix"),
)

/**
 * Null optionals are written as JSONObject.NULL so the keys stay present, and siteOf reads them
 * back as null.
 */
internal fun siteJson(s: Site): JSONObject = JSONObject()
    .put("id", s.id)
    .put("name", s.name)
    .put("protocol", s.protocol.wire)
    .put("host", s.host)
    .put("port", s.port.toInt())
    .put("username", s.username)
    .put("auth", s.auth.wire)
    .put("initialPath", s.initialPath)
    .put("hostKeySha256", s.hostKeySha256 ?: JSONObject.NULL)
    .put("certificateSha256", s.certificateSha256 ?: JSONObject.NULL)
    .put("pasvOnly", s.pasvOnly)
    .put("lastConnectedUnix", s.lastConnectedUnix ?: JSONObject.NULL)

/**
 * Only size, modifiedUnix and permissions may be null or absent; permissions keeps the low 32 bits
 * of the long, so 420 stays 420u.
 */
internal fun entryOf(o: JSONObject) = Entry(
    name = o.getString("name"),
    path = o.getString("path"),
    kind = parse(EntryKind.entries.toTypedArray(), { it.wire }, o.getString("kind")),
    size = o.ulong("size"),
    modifiedUnix = o.long("modifiedUnix"),
    permissions = o.long("permissions")?.toInt()?.toUInt(),
)

/**
 * totalBytes and parentId are optional, while doneBytes and bytesPerSecond use getLong and throw
 * if missing.
 */
internal fun transferOf(o: JSONObject) = TransferItem(
    id = o.getLong("id").toULong(),
    siteId = o.getString("siteId"),
    direction = parse(TransferDirection.entries.toTypedArray(), { it.wire }, o.getString("direction")),
    remote = o.getString("remote"),
    local = o.getString("local"),
    name = o.getString("name"),
    isFolder = o.getBoolean("isFolder"),
    totalBytes = o.ulong("totalBytes"),
    doneBytes = o.getLong("doneBytes").toULong(),
    bytesPerSecond = o.getLong("bytesPerSecond").toULong(),
    state = stateOf(o.getJSONObject("state")),
    parentId = o.ulong("parentId"),
)

/**
 * Every element must be an object, since getJSONObject throws on anything else.
 */
internal fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

internal fun logLineOf(o: JSONObject) = LogLine(
    tsMs = o.getLong("tsMs").toULong(),
    direction = parse(LogDirection.entries.toTypedArray(), { d -> d.wire }, o.getString("direction")),
    text = o.getString("text"),
)

// The one call boundary. Text in, text out; errors become ZenvonoException.Failed.
internal fun call(method: String, core: Long? = null, params: JSONObject? = null): Any? {
    val request = JSONObject().put("method", method)
    core?.let { request.put("core", it) }
    params?.let { request.put("params", it) }
    // The native side takes and returns JSON text, and the reply must parse as an object.
    val response = JSONObject(Native.call(request.toString()))
    // An error object wins over any ok value in the same reply.
    response.optJSONObject("error")?.let {
        throw ZenvonoException.Failed(
            code = it.getString("code"),
            message = it.getString("message"),
            trust = trustOf(it.optJSONObject("trust")),
        )
    }
    // Both a JSON null and an absent ok come back as Kotlin null.
    return response.opt("ok").takeIf { it != JSONObject.NULL }
}

internal fun params(vararg pairs: Pair<String, Any?>): JSONObject {
    val obj = JSONObject()
    // org.json drops a key when put with null, so null is stored as JSONObject.NULL to keep the
    // key.
    for ((k, v) in pairs) obj.put(k, v ?: JSONObject.NULL)
    return obj
}

// Core-less functions
fun version(): String = call("version") as String

/**
 * Cast to Number because the parsed integer may be an Integer or a Long.
 */
fun defaultPort(protocol: Protocol): UShort =
    (call("defaultPort", params = params("protocol" to protocol.wire)) as Number).toInt().toUShort()

// Key under which a site's secret of the given kind is stored
internal fun secretKey(siteId: String, what: String): String = "site.$siteId.$what"

// The receiver forms that Core.kt and Connection.kt call
@JvmName("siteOfReceiver") internal fun JSONObject.siteOf() = siteOf(this)
@JvmName("siteJsonReceiver") internal fun Site.siteJson() = siteJson(this)
@JvmName("entryOfReceiver") internal fun JSONObject.entryOf() = entryOf(this)
@JvmName("transferOfReceiver") internal fun JSONObject.transferOf() = transferOf(this)
@JvmName("logLineOfReceiver") internal fun JSONObject.logLineOf() = logLineOf(this)
