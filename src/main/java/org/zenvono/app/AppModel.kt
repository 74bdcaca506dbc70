/*
 * Coordinates the app's saved sites, the single open remote browser and the transfer list on top
 * of `core` and `backend`. Blocking work runs on the IO dispatcher inside `viewModelScope`, and
 * each result is written back into a StateFlow. Connecting goes through `connect`, which may stop
 * at `trust` until `acceptTrust` retries it. After a connect succeeds, `connection` and `_browser`
 * are set together, and `load` fills in the listing. Every failure is passed through `describe`
 * and pushed to `messages` by `say`.
 */
package org.zenvono.app

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.zenvono.core.Connection
import org.zenvono.core.Core
import org.zenvono.core.Entry
import org.zenvono.core.EntryKind
import org.zenvono.core.GeneratedKey
import org.zenvono.core.LogLine
import org.zenvono.core.Protocol
import org.zenvono.core.ZenvonoException
import org.zenvono.core.Site
import org.zenvono.core.SiteSecrets
import org.zenvono.core.TransferItem

/**
 * Holds the saved sites, the transfer list and at most one open host browser.
 * The displayed browser state lives in [browser] as a single immutable value;
 * everything that changes it copies it via `.update { … }`.
 */
class AppModel(internal val app: Application) : AndroidViewModel(app) {

    internal val backend = app.backend
    /**
     * A getter, so `backend.core` is read again on every access rather than stored once.
     */
    internal val core: Core get() = backend.core

    private val _sites = MutableStateFlow<List<Site>>(emptyList())
    val sites: StateFlow<List<Site>> = _sites.asStateFlow()

    /**
     * Eager sharing starts collecting as soon as the model is built, so `transfers` holds the
     * sorted list even before the UI subscribes.
     */
    val transfers: StateFlow<List<TransferItem>> = SortedTransfersFlow(backend.transfers)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Derived from the shared `transfers` flow rather than from `backend.transfers`, so it counts
     * the same list the UI shows.
     */
    val activeCount: StateFlow<Int> = ActiveCountFlow(transfers)
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ---- the open host browser (one at a time) ----------------------------

    internal val _browser = MutableStateFlow<BrowserState?>(null)
    val browser: StateFlow<BrowserState?> = _browser.asStateFlow()

    /**
     * The id of the site being connected; while it is non-null, `connect` ignores new requests.
     */
    private val _connecting = MutableStateFlow<String?>(null)
    val connecting: StateFlow<String?> = _connecting.asStateFlow()
    /**
     * A host key or certificate waiting for the user's decision; `acceptTrust` or `dismissTrust`
     * clears it.
     */
    private val _trust = MutableStateFlow<TrustRequest?>(null)
    val trust: StateFlow<TrustRequest?> = _trust.asStateFlow()
    /** One-shot user-visible messages. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private val _log = MutableStateFlow<List<LogLine>>(emptyList())
    val log: StateFlow<List<LogLine>> = _log.asStateFlow()
    private val _info = MutableStateFlow<Entry?>(null)
    val info: StateFlow<Entry?> = _info.asStateFlow()
    /**
     * The site whose last connect attempt failed; a successful connect resets it, and `refreshLog`
     * uses it when no connection is open.
     */
    private var failedSiteId: String? = null
    /**
     * The only open connection. `load` compares against it by identity, so replacing or clearing
     * it makes results still in flight be dropped.
     */
    private var connection: Connection? = null
    /**
     * Carries the site id after each successful connect; `tryEmit` never suspends the connect
     * coroutine.
     */
    private val _connected = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val connected: SharedFlow<String> = _connected.asSharedFlow()

    init {
        viewModelScope.launch {
            // refresh the open listing once for each upload seen finished
            val seen = HashSet<ULong>()
            // Each upload id triggers at most one refresh: seen.add is false for ids already
            // recorded, so later emissions of the same Done item are ignored. The set only grows.
            transfers.collect(TransferCollector(seen, this@AppModel))
        }
        // The first load of the site list, run in parallel with the transfer watcher above.
        viewModelScope.launch {
            _sites.value = withContext(Dispatchers.IO) { SitesLoader(this@AppModel)() }
        }
    }

    private suspend fun reloadSites() {
        _sites.value = withContext(Dispatchers.IO) { SitesLoader(this@AppModel)() }
    }
    /**
     * `done` gets the saved site only after the list has been reloaded; on failure it is not
     * called and the error goes to `messages`.
     */
    fun saveSite(site: Site, secrets: SiteSecrets?, done: (Site) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { core.saveSite(site, secrets) }
                reloadSites()
                done(saved)
            } catch (e: Exception) {
                say(describe(e))
            }
        }
    }
    fun duplicate(site: Site) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { DuplicateSiteAction(this@AppModel, site)() }
                reloadSites()
                say("Duplicated. Open the copy to enter its password or key.")
            } catch (e: Exception) {
                say(describe(e))
            }
        }
    }
    /**
     * If the deleted site is the one being browsed, its browser and connection are closed before
     * the list reloads.
     */
    fun deleteSite(site: Site) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { DeleteSiteAction(this@AppModel, site)() }
                if (_browser.value?.site?.id == site.id) closeBrowser()
                reloadSites()
            } catch (e: Exception) {
                say(describe(e))
            }
        }
    }

    fun connect(siteId: String) {
        // `_connecting` is set synchronously before launching, so a second tap made before the
        // coroutine starts is ignored.
        if (_connecting.value != null) return
        _connecting.value = siteId

        viewModelScope.launch {
            try {
                val (site, conn, start) = withContext(Dispatchers.IO) { ConnectAction(this@AppModel, siteId)() }
                // The previous connection is closed only after the new one opens, so a failed
                // attempt leaves the current browser and connection usable. The old one's end can
                // fail on a dead link; that neither undoes the new one nor keeps the old one here.
                connection?.let { runCatching { withContext(Dispatchers.IO) { DisconnectOldAction(it)() } } }
                connection = conn
                failedSiteId = null
                // The browser state must exist before `load`, because `load` changes it through
                // `it?.copy`, which does nothing on null.
                _browser.value = BrowserState(
                    site = site,
                    encrypted = conn.encrypted,
                    path = start,
                )
                reloadSites()
                _connected.tryEmit(siteId)
                load(start)
            } catch (e: ZenvonoException.Failed) {
                val trust = e.trust
                // A trust prompt is shown only when the error carries trust data and its code is
                // one of these three; any other failure is reported and recorded in
                // `failedSiteId`. If the site is no longer listed, the host shown is empty.
                if (trust != null && (e.code == "host_key_unknown" || e.code == "host_key_changed" || e.code == "certificate_untrusted")) {
                    val site = _sites.value.firstOrNull { it.id == siteId }
                    _trust.value = TrustRequest(siteId, site?.host ?: "", trust)
                } else {
                    failedSiteId = siteId
                    say(describe(e))
                }
            } catch (e: Exception) {
                failedSiteId = siteId
                say(describe(e))
            } finally {
                // Runs on success, on the trust path and on failure alike, so a later `connect` is
                // never blocked.
                _connecting.value = null
            }
        }
    }
    fun dismissTrust() { _trust.value = null }
    /**
     * The request is cleared first so the same request cannot be accepted twice. After the trust
     * is stored, `connect` is retried for the same site; if storing fails, only a message is shown
     * and no retry happens.
     */
    fun acceptTrust() { val t = _trust.value ?: return; _trust.value = null; viewModelScope.launch { try { withContext(Dispatchers.IO) { AcceptTrustAction(t, this@AppModel)() }; reloadSites(); _connecting.value = null; connect(t.siteId) } catch (e: Exception) { say(describe(e)) } } }
    /**
     * The fields are cleared synchronously, so any listing still loading sees a different
     * `connection` and discards its result; the close itself runs on IO.
     */
    fun closeBrowser() {
        val conn = connection
        connection = null
        _browser.value = null
        conn?.let { viewModelScope.launch(Dispatchers.IO) { CloseBrowserAction(it)() } }
    }

    /** viewModelScope is cancelled by now, so the open connection is closed on a scope of its own. */
    override fun onCleared() {
        connection?.let { CoroutineScope(Dispatchers.IO).launch { CloseBrowserAction(it)() } }
    }

    // ---- browsing -----------------------------------------------------------

    private fun load(path: String, preserve: Boolean = false) {
        // The connection is captured now, so a listing that finishes after a reconnect still uses
        // the connection it started with, and is dropped once that connection is no longer open.
        val conn = connection ?: return
        // `loading` is set before launching, so the UI shows it at once.
        _browser.update { it?.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val entries = withContext(Dispatchers.IO) { LoadEntriesAction(conn, path)() }
                // Checked after the IO call: if the user closed the browser or reconnected in the
                // meantime, this listing is dropped.
                if (conn !== connection) return@launch
                // With `preserve`, selected paths stay selected only if they are still present.
                // For example, a selection of {a, b} with a new listing holding only a becomes
                // {a}. Without `preserve`, both the selection and the query reset.
                _browser.update {
                    it?.copy(
                        path = path,
                        entries = entries,
                        loading = false,
                        error = null,
                        selection = if (preserve) it.selection.filter { p -> entries.any { e -> e.path == p } }
                            .toSet() else emptySet(),
                        query = if (preserve) it.query else "",
                    )
                }
            } catch (e: Exception) {
                // The error is shown only if this connection is still the current one.
                if (conn === connection) _browser.update { it?.copy(loading = false, error = describe(e)) }
            }
        }
    }

    /**
     * Navigating to a new path clears the selection and the query.
     */
    fun open(path: String) = load(path)
    /**
     * A refresh reloads the current path and keeps the selection and the query where possible.
     */
    fun refresh() { _browser.value?.let { load(it.path, preserve = true) } }
    fun setSort(k: SortKey) { _browser.update { it?.copy(sort = k) } }
    fun setQuery(q: String) { _browser.update { it?.copy(query = q) } }
    fun clearSelection() { _browser.update { it?.copy(selection = emptySet()) } }
    fun toggleSelect(path: String) { _browser.update { it?.copy(selection = if (path in it.selection) it.selection - path else it.selection + path) } }
    /**
     * Selects only the entries in `visible`, not everything in `entries`.
     */
    fun selectAll() { _browser.update { it?.copy(selection = it.visible.map { e -> e.path }.toSet()) } }

    /**
     * The connection and state are captured when the call is made. The listing is refreshed after
     * the block, whether it succeeded or failed, and `refresh` reads the browser state current at
     * that moment.
     */
    private fun op(block: suspend (Connection, BrowserState) -> Unit) {
        val conn = connection ?: return
        val state = _browser.value ?: return
        viewModelScope.launch { try { withContext(Dispatchers.IO) { OpAction(block, conn, state)() } } catch (e: Exception) { say(describe(e)) }; refresh() }
    }
    fun mkdir(name: String) = op { conn, state -> MkdirAction(name)(conn, state) }
    fun rename(entry: Entry, newName: String) = op { conn, state -> renameEntry(conn, state, entry, newName) }
    fun delete(entries: List<Entry>) = op { conn, state -> DeleteAction(entries)(conn, state) }
    fun stat(entry: Entry) { val conn = connection ?: return
        // If the stat fails, the error is reported and the dialog falls back to the entry that was
        // passed in.
        viewModelScope.launch { _info.value = try { withContext(Dispatchers.IO) { statLoader(conn, entry) } } catch (e: Exception) { say(describe(e)); entry } } }
    fun dismissInfo() { _info.value = null }
    /**
     * Either value may be null; refreshLogLoader receives the open connection or the site whose connect
     * last failed.
     */
    fun refreshLog() { val conn = connection; val failed = failedSiteId; viewModelScope.launch { _log.value = withContext(Dispatchers.IO) { refreshLogLoader(conn, failed, this@AppModel) } } }

    // ---- transfers ----------------------------------------------------------

    fun download(entries: List<Entry>) {
        val state = _browser.value ?: return
        // Computed on the calling thread from the site open now.
        val siteDir = backend.downloadDir(state.site.name)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { DownloadAction(entries, this@AppModel, state, siteDir)() }
                // The transfer service is started only after the downloads have been queued
                // without an error.
                TransferService.start(app)
                say(if (entries.size == 1) "Downloading ${entries[0].name}" else "Downloading ${entries.size} items")
            } catch (e: Exception) { say(describe(e)) }
        }
        // Runs synchronously, before the launched download has finished or even started.
        clearSelection()
    }

    fun upload(uris: List<Uri>) {
        val state = _browser.value ?: return
        viewModelScope.launch { uploadAll(this@AppModel, uris, state) }
    }

    /** A content URI's display name with `/` replaced, falling back to the
     *  URI's last segment. */
    internal fun displayName(uri: Uri): String {
        // Reads column 0 of the first row. A name that is null or blank falls through to the URI
        // fallback. A `/` becomes `_`, so "a/b.txt" yields "a_b.txt" and the name stays a single
        // path component.
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val name = cursor.getString(0)
                if (!name.isNullOrBlank()) return name.replace('/', '_')
            }
        }
        // With no usable last segment, the name becomes "upload".
        return uri.lastPathSegment?.substringAfterLast('/') ?: "upload"
    }

    // ---- jobs -----------------------------------------------------------------

    fun pause(id: ULong): Job = viewModelScope.launch(Dispatchers.IO) { core.pauseTransfer(id) }
    /**
     * Like `pause`, it returns the Job so a caller can wait for the request to finish.
     */
    fun resume(id: ULong): Job = viewModelScope.launch(Dispatchers.IO) { core.resumeTransfer(id) }
    fun cancel(id: ULong): Job = viewModelScope.launch(Dispatchers.IO) { core.cancelTransfer(id) }
    /**
     * The Job is not returned, so callers cannot wait for it.
     */
    fun clearFinished() { viewModelScope.launch(Dispatchers.IO) { backend.clearFinished() } }

    // ---- keys (run on the IO dispatcher) ------------------------------------

    suspend fun generateKey(comment: String): GeneratedKey = withContext(Dispatchers.IO) { core.generateKey(comment) }
    /**
     * `passphrase` may be null and is passed to core as is.
     */
    suspend fun publicKey(privateKey: String, passphrase: String?): String = withContext(Dispatchers.IO) { core.publicKey(privateKey, passphrase) }

    // ---- reporting ------------------------------------------------------------

    fun message(text: String) { say(text) }
    fun describeError(e: Throwable): String = describe(e)
    internal fun describe(e: Throwable): String {
        // Core failures are turned into text from their code; other errors use their message, or
        // `toString` when there is none.
        if (e is ZenvonoException.Failed) return errorMessage(e.code, e.message)
        return e.message ?: e.toString()
    }
    /**
     * `tryEmit` never suspends. With no collector the text is lost, and once 8 texts are buffered
     * for a slow collector, further ones are dropped.
     */
    internal fun say(text: String) { _messages.tryEmit(text) }

    // ---- helpers ----------------------------------------------------------------

    fun version() = org.zenvono.core.version()
    fun entryIsDir(e: Entry) = e.kind == EntryKind.DIR
    /**
     * Core returns the port in its own numeric type; it is converted to Int for the UI.
     */
    fun defaultPort(p: Protocol) = org.zenvono.core.defaultPort(p).toInt()
}
