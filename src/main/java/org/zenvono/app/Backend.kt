package org.zenvono.app

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.zenvono.core.Core
import org.zenvono.core.TransferDirection
import org.zenvono.core.TransferItem
import org.zenvono.core.TransferListener
import org.zenvono.core.TransferState

/**
 * The single per-process [Core]. Owns no Android UI concerns — it builds the core
 * once, tracks live transfers, and stages uploads to local files.
 */
class Backend(private val app: Application) {
    private val _transfers = MutableStateFlow<Map<ULong, TransferItem>>(emptyMap())
    val transfers: StateFlow<Map<ULong, TransferItem>> = _transfers.asStateFlow()

    private val staged = ConcurrentHashMap<ULong, File>()
    /**
     * Ids are never removed, so a late holdStaged can still see that its transfer already
     * finished.
     */
    private val finished = ConcurrentHashMap.newKeySet<ULong>()

    private val listener = object : TransferListener {
        override fun onChange(item: TransferItem) {
            // Atomic map update, so concurrent callbacks don't lose each other's changes.
            _transfers.update { old -> old + (item.id to item) }
            if (item.state.isFinished) {
                finished.add(item.id)
                staged.remove(item.id)?.delete() // drop the temp upload copy once finished
            }
        }
    }

    /** The shared core, built lazily on first use. */
    val core: Core by lazy {
        Core(File(app.filesDir, "zenvono").apply { mkdirs() }.absolutePath, KeystoreSecretStore(app), listener).also { core ->
            // Seed any transfers the core restored.
            _transfers.update { it + core.transfers().associateBy { x -> x.id } }
        }
    }

    /** Stage a picked document to a real file so the core can upload it.
     * Returns the local file. */
    fun stageUpload(uri: Uri, name: String): File {
        // A fresh nanoTime subdirectory per call keeps two picks with the same name from
        // overwriting each other's copy.
        val dir = File(app.cacheDir, "uploads/${System.nanoTime()}").apply { mkdirs() }
        val out = File(dir, File(name).name)
        // File(name).name drops any directory part, but a name like ".." still resolves outside
        // dir, so the canonical parent must equal dir or staging is refused.
        if (out.canonicalFile.parentFile != dir.canonicalFile) error("Can't open $name")
        app.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { input.copyTo(it) }
        } ?: error("Can't open $name")
        return out
    }

    /** Hold [file] until transfer [id] finishes, then delete it (immediately if it
     * already finished before we got here). */
    fun holdStaged(id: ULong, file: File) {
        staged[id] = file
        // onChange may report the finish before this runs; the finished set covers that case, and
        // remove() lets only one side delete the file.
        if (id in finished) staged.remove(id)?.delete()
    }

    /** Clear finished entries from the core and the local map. */
    fun clearFinished() {
        core.clearFinishedTransfers()
        _transfers.update { it.filterValues { t -> !t.state.isFinished } }
    }

    /** Where a site's downloads land (app-specific external dir, no storage
     * permission needed). */
    fun downloadDir(siteName: String): File {
        // getExternalFilesDir returns null when external storage is unavailable, so downloads fall
        // back to internal storage.
        val base = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(app.filesDir, "downloads")
        // "my/site:1" becomes "my_site_1"; a blank name falls back to "site".
        return File(base, siteName.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "site" })
            .apply { mkdirs() }
    }

    companion object {
        /** Reduce the live transfer set to the foreground's summary, or null when idle. */
        fun summary(items: Collection<TransferItem>): ActivitySummary? {
            val live = items.filter { it.state.isActive && !it.isFolder }
            if (live.isEmpty()) return null
            val total = live.sumOf { it.totalBytes?.toLong() ?: 0L }
            val done = live.sumOf { it.doneBytes.toLong() }
            // Unknown sizes add 0 to total but their done bytes still count, so the result is
            // capped at 100. Example: 150 of 600 bytes gives 25.
            val pct = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
            return ActivitySummary(
                files = live.size,
                percent = pct,
                uploading = live.any { it.direction == TransferDirection.UPLOAD },
                downloading = live.any { it.direction == TransferDirection.DOWNLOAD },
            )
        }
    }
}

/** True once a transfer has stopped (completed, skipped, cancelled, or failed). */
val TransferState.isFinished: Boolean
    get() = this is TransferState.Done ||
        this is TransferState.Skipped ||
        this is TransferState.Cancelled ||
        this is TransferState.Failed

/** True while a transfer is queued or running. */
val TransferState.isActive: Boolean
    get() = this is TransferState.Queued ||
        this is TransferState.Running

/** The core singleton, reachable from any composable via the application context. */
val Context.backend: Backend get() = (applicationContext as ZenvonoApp).backend
