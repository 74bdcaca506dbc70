/*
 * Keeps an in-memory queue of download and upload jobs. Each job runs on its own daemon thread,
 * which opens a Remote through the supplied open function, copies bytes in 32 KiB chunks and
 * disconnects in a finally block. One lock guards the items map, the changed set and every job
 * field. touch records a job's id and its folder's id, recomputes the folder's done bytes from its
 * children and wakes waiters, so changes can block until something changes or the timeout runs
 * out, then drain the set. A folder download lists the remote tree first, registers one child job
 * per file, then copies the files in order over the same connection. Pause and cancel only set
 * flags and states, which the copying thread checks between chunks in waitWhilePaused.
 */
package org.zenvono.ffi

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The transfer queue of one instance. Each download or upload runs on a thread and a connection of
 * its own; [changes] long-polls for the items changed since the last poll.
 */
class Transfers(private val sites: SiteStore, private val open: (JSONObject, JSONObject, ConnLog) -> Remote) {
    private val lock = Object()
    private val items = LinkedHashMap<Long, Job>()
    private val changed = LinkedHashSet<Long>()
    private val ids = AtomicLong(1)

    private class Cancelled : Exception()

    /** One transfer item; its fields change under [lock]. */
    private inner class Job(val siteId: String, val direction: String, var remote: String, var local: String, var name: String, var isFolder: Boolean, val parent: Job?) {
        val id = ids.getAndIncrement()
        var total: Long? = null
        var done = 0L
        var speed = 0L
        var state = "queued"
        var failure: CoreError? = null
        var paused = false
        var cancelled = false
        val finished get() = state in FINISHED

        fun json(): JSONObject = JSONObject().put("id", id).put("siteId", siteId).put("direction", direction)
            .put("remote", remote).put("local", local).put("name", name).put("isFolder", isFolder)
            .put("totalBytes", total ?: JSONObject.NULL).put("doneBytes", done).put("bytesPerSecond", speed)
            .put("state", JSONObject().put("type", state).apply { failure?.let { put("code", it.code).put("message", it.message) } })
            .put("parentId", parent?.id ?: JSONObject.NULL)
    }

    fun list(): List<JSONObject> = synchronized(lock) { items.values.map { it.json() } }

    fun changes(timeoutMs: Long): List<JSONObject> = synchronized(lock) {
        val until = System.currentTimeMillis() + timeoutMs
        while (changed.isEmpty()) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        val out = changed.mapNotNull { items[it]?.json() }
        changed.clear()
        out
    }

    /** Records a change of [job] (and so of its folder) for the next poll. Call under [lock]. */
    private fun touch(job: Job) {
        changed += job.id
        job.parent?.let { folder ->
            folder.done = items.values.filter { it.parent === folder }.sumOf { it.done }
            changed += folder.id
        }
        lock.notifyAll()
    }

    private fun add(job: Job): Job = synchronized(lock) { items[job.id] = job; touch(job); job }

    private fun set(job: Job, state: String, failure: CoreError? = null) = synchronized(lock) {
        job.state = state
        job.failure = failure
        if (job.finished) job.speed = 0
        touch(job)
    }

    fun download(p: JSONObject): Long = start(p, "download", p.getString("remote"), p.getString("local"), lastSegment(p.getString("remote")))

    fun upload(p: JSONObject): Long =
        start(p, "upload", p.getString("remote"), p.getString("local"), p.stringOrNull("name") ?: lastSegment(p.getString("remote")))

    private fun start(p: JSONObject, direction: String, remote: String, local: String, name: String): Long {
        val site = sites.get(p.getString("siteId"))
        val collision = p.getString("collision")
        val job = add(Job(site.getString("id"), direction, remote, local, name, false, null))
        Thread({
            var fs: Remote? = null
            try {
                settle(job) {
                    val remoteFs = open(site, p.getJSONObject("secrets"), ConnLog()).also { fs = it }
                    if (direction == "upload") upload(remoteFs, job, collision)
                    else if (remoteFs.stat(remote).getString("kind") == "dir") downloadFolder(remoteFs, job, collision)
                    else downloadFile(remoteFs, job, collision)
                }
            } finally {
                runCatching { fs?.disconnect() }
            }
        }, "transfer-${job.id}").apply { isDaemon = true }.start()
        return job.id
    }

    /** Runs [work] for [job], ending it cancelled or failed when the work throws. */
    private fun settle(job: Job, work: () -> Unit) {
        try {
            work()
        } catch (e: Cancelled) {
            set(job, "cancelled")
        } catch (e: Exception) {
            set(job, "failed", coded(e))
        }
    }

    private fun downloadFolder(fs: Remote, folder: Job, collision: String) {
        var root = File(folder.local)
        if (root.exists() && collision == "rename") root = freeName(root.path) { File(it).exists() }.let(::File)
        if (root.exists() && collision == "skip") return set(folder, "skipped")
        val children = mutableListOf<Job>()
        fun walk(remoteDir: String, localDir: File) {
            localDir.mkdirs()
            for (e in fs.list(remoteDir)) {
                val local = File(localDir, e.getString("name"))
                if (e.getString("kind") == "dir") walk(e.getString("path"), local)
                else children += Job(folder.siteId, "download", e.getString("path"), local.path, e.getString("name"), false, folder)
                    .also { it.total = e.optLong("size", 0) }
            }
        }
        synchronized(lock) { folder.local = root.path; folder.name = root.name; folder.isFolder = true }
        walk(folder.remote, root)
        synchronized(lock) {
            folder.total = children.sumOf { it.total ?: 0 }
            children.forEach { items[it.id] = it; touch(it) }
        }
        set(folder, "running")
        for (child in children) settle(child) { downloadFile(fs, child, collision) }
        if (folder.cancelled) throw Cancelled()
        children.firstOrNull { it.state == "failed" }?.let { return set(folder, "failed", it.failure) }
        set(folder, "done")
    }

    private fun downloadFile(fs: Remote, job: Job, collision: String) {
        waitWhilePaused(job)
        val size = fs.stat(job.remote).optLong("size", 0)
        var target = File(job.local)
        var offset = 0L
        if (target.exists()) when (collision) {
            "skip" -> return set(job, "skipped")
            "rename" -> target = File(freeName(target.path) { File(it).exists() })
            "resume" -> offset = minOf(target.length(), size)
        }
        target.parentFile?.mkdirs()
        synchronized(lock) { job.local = target.path; job.name = target.name; job.total = size; job.done = offset }
        set(job, "running")
        if (offset < size || offset == 0L) {
            fs.read(job.remote, offset) { input -> java.io.FileOutputStream(target, offset > 0).use { copy(job, input, it) } }
        }
        set(job, "done")
    }

    private fun upload(fs: Remote, job: Job, collision: String) {
        val source = File(job.local)
        val size = source.length()
        val existing = runCatching { fs.stat(job.remote) }.getOrNull()
        var target = job.remote
        var offset = 0L
        if (existing != null) when (collision) {
            "skip" -> return set(job, "skipped")
            "rename" -> target = freeName(target) { runCatching { fs.stat(it) }.isSuccess }
            "resume" -> offset = minOf(existing.optLong("size", 0), size)
        }
        synchronized(lock) { job.remote = target; job.name = lastSegment(target); job.total = size; job.done = offset }
        set(job, "running")
        source.inputStream().use { input ->
            input.skip(offset)
            fs.write(target, offset > 0) { copy(job, input, it) }
        }
        set(job, "done")
    }

    /** Copies in chunks, reporting progress as it goes and stopping while the job is paused. */
    private fun copy(job: Job, input: InputStream, output: OutputStream) {
        val buffer = ByteArray(32 * 1024)
        var reported = System.nanoTime()
        var reportedDone = job.done
        while (true) {
            waitWhilePaused(job)
            val n = input.read(buffer)
            if (n < 0) break
            output.write(buffer, 0, n)
            synchronized(lock) {
                job.done += n
                val now = System.nanoTime()
                if (now - reported >= REPORT_NS) {
                    job.speed = (job.done - reportedDone) * 1_000_000_000 / (now - reported)
                    reported = now
                    reportedDone = job.done
                    touch(job)
                }
            }
        }
        output.flush()
    }

    private fun waitWhilePaused(job: Job) = synchronized(lock) {
        if (job.paused || job.parent?.paused == true) {
            // report the bytes moved up to the pause
            job.state = "paused"
            job.speed = 0
            touch(job)
        }
        while (job.paused || job.parent?.paused == true) lock.wait()
        if (job.cancelled || job.parent?.cancelled == true) throw Cancelled()
        if (job.state == "paused") { job.state = "running"; touch(job) }
    }

    /** Sets [job] and the items under it paused or running. */
    fun pause(id: Long, paused: Boolean) = synchronized(lock) {
        for (job in family(id)) {
            if (job.finished) continue
            job.paused = paused
            if (paused) job.state = "paused" else if (job.state == "paused") job.state = if (job.done > 0 || job.isFolder) "running" else "queued"
            touch(job)
        }
    }

    fun cancel(id: Long) = synchronized(lock) {
        for (job in family(id)) {
            if (job.finished) continue
            job.cancelled = true
            job.paused = false
            touch(job)
        }
    }

    fun clearFinished() = synchronized(lock) { items.values.removeIf { it.finished } }

    private fun family(id: Long): List<Job> {
        val job = items[id] ?: throw CoreError("not_found", "no transfer $id")
        return listOf(job) + items.values.filter { it.parent === job }
    }

    companion object {
        private val FINISHED = setOf("done", "skipped", "cancelled", "failed")
        private const val REPORT_NS = 100_000_000L

        /** The first of "a (1).txt", "a (2).txt", … beside [path] that [taken] says is free. */
        fun freeName(path: String, taken: (String) -> Boolean): String {
            val slash = path.lastIndexOf('/')
            val dir = path.substring(0, slash + 1)
            val name = path.substring(slash + 1)
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            return generateSequence(1) { it + 1 }.map { "$dir${name.substring(0, dot)} ($it)${name.substring(dot)}" }.first { !taken(it) }
        }
    }
}
