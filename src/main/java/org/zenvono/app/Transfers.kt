/*
 * Shows the user's uploads and downloads, either as an empty-state message or as a lazy list of
 * cards. Each card reads a TransferItem's state, direction, byte counts and speed to choose its
 * icons, controls, progress bar and summary line. Pause, resume, cancel and clear-finished go
 * straight to AppModel. Finished downloads offer Open, which hands the file to another app through
 * a FileProvider URI, and Save a copy, which stores the item in `saving` before opening the
 * document picker so the picker's callback can copy the local file to the chosen URI on the IO
 * dispatcher. Outcomes of both paths reach the user through model.message.
 */
package org.zenvono.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zenvono.core.TransferDirection
import org.zenvono.core.TransferItem
import org.zenvono.core.TransferState

@Composable
fun TransfersScreen(model: AppModel, items: List<TransferItem>) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a copy still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // "Save a copy" is two steps: let the user pick where, then copy the downloaded
    // file there. Holding the chosen item here lets the launcher's callback know
    // what to copy once the URI comes back.
    var saving by remember { mutableStateOf<TransferItem?>(null) }
    // CreateDocument gets item.name as the suggested file name from save.launch below, and the
    // callback receives null when the user backs out of the picker.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val item = saving
        // Clearing `saving` before checking the URI means a cancelled pick leaves nothing behind
        // that a later result could copy by mistake.
        saving = null
        if (uri != null && item != null) {
            scope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // openOutputStream can return null, and the !! turns that into an
                        // exception that the catch below reports. `use` closes both streams even
                        // when the copy throws.
                        context.contentResolver.openOutputStream(uri)!!.use { out ->
                            File(item.local).inputStream().use { it.copyTo(out) }
                        }
                    }
                    // This runs after withContext returns, so the message is sent from the scope's
                    // own dispatcher rather than from IO.
                    model.message("Saved ${item.name}")
                } catch (e: Exception) { model.message("Couldn't save the file.") }
            }
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Transfers") },
                actions = {
                    TextButton(
                        onClick = model::clearFinished,
                        enabled = items.any { it.state.isFinished },
                    ) { Text("Clear finished") }
                },
            )
        },
    ) { pad ->
        if (items.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(pad).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.SwapVert, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(12.dp))
                Text("No transfers", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Uploads and downloads show up here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad).testTag("transfers"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by id keeps each card's state attached to its transfer when the list
                // reorders or items are cleared; a key must be a type a Bundle holds, so not ULong.
                items(items, key = { it.id.toLong() }) { item ->
                    TransferCard(
                        item = item,
                        model = model,
                        onOpen = { openFile(context, model, item) },
                        onSave = { saving = item; save.launch(item.name) },
                    )
                }
            }
        }
    }
}

@Composable
private fun TransferCard(
    item: TransferItem,
    model: AppModel,
    onOpen: () -> Unit,
    onSave: () -> Unit,
) {
    // Unfinished transfers get a Cancel button and, when their size is unknown, an indeterminate
    // bar.
    val active = !item.state.isFinished
    // totalBytes is null when the size is unknown. Both counts are converted to Long here so the
    // division and subtraction below use signed arithmetic.
    val total = item.totalBytes?.toLong()
    val done = item.doneBytes.toLong()

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (item.direction == TransferDirection.UPLOAD) Icons.Filled.Upload else Icons.Filled.Download,
                    contentDescription = if (item.direction == TransferDirection.UPLOAD) "Upload" else "Download",
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    Text(
                        stateLabel(item.state),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (item.state is TransferState.Failed) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Running and Queued items show Pause, Paused items show Resume, and every other
                // state gets no toggle.
                when (item.state) {
                    is TransferState.Running, is TransferState.Queued ->
                        IconButton(onClick = { model.pause(item.id) }) { Icon(Icons.Filled.Pause, "Pause") }
                    is TransferState.Paused ->
                        IconButton(onClick = { model.resume(item.id) }) { Icon(Icons.Filled.PlayArrow, "Resume") }
                    else -> {}
                }
                // Cancel is offered for every unfinished state, Paused included.
                if (active) {
                    IconButton(onClick = { model.cancel(item.id) }) { Icon(Icons.Filled.Close, "Cancel") }
                }
            }

            // Progress and sizes for unfinished and completed transfers; other finished states show only their label.
            if (active || item.state is TransferState.Done) {
                Spacer(Modifier.height(10.dp))
                // A determinate bar needs a positive total, which also prevents division by zero.
                // For example, 250 of 1000 bytes gives 0.25, and if done ever exceeds total (1200
                // of 1000), coerceIn holds the bar at 1.0.
                if (total != null && total > 0) {
                    LinearProgressIndicator(
                        progress = { (done.toFloat() / total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else if (active) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(6.dp))
                // The summary is "done of total" when the size is known, otherwise just the bytes
                // done. Only Running items add the speed, plus an ETA when the total is known and
                // formatEta returns non-null. Parts are joined with a spaced middle dot.
                val parts = buildList {
                    add(if (total != null) "${formatSize(done)} of ${formatSize(total)}" else formatSize(done))
                    if (item.state is TransferState.Running) {
                        add(formatSpeed(item.bytesPerSecond.toLong()))
                        if (total != null) formatEta(total - done, item.bytesPerSecond.toLong())?.let { add(it) }
                    }
                }
                Text(
                    parts.joinToString("  ·  "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Open and Save a copy appear only for completed downloads that are not folders and
            // whose local file still exists. The exists check runs each time this card composes.
            if (item.state is TransferState.Done &&
                item.direction == TransferDirection.DOWNLOAD &&
                !item.isFolder && File(item.local).exists()
            ) {
                Row {
                    TextButton(
                        onClick = onOpen,
                        modifier = Modifier.testTag("open_${item.name}"),
                    ) { Text("Open") }
                    TextButton(onClick = onSave) { Text("Save a copy") }
                }
            }
        }
    }
}

/** Hands the downloaded file to another app via a FileProvider URI. */
private fun openFile(context: Context, model: AppModel, item: TransferItem) {
    // Builds an ACTION_VIEW intent for the downloaded file and reports through model.message when
    // no app can handle it.
    val file = File(item.local)
    // The authority is the package name plus ".files". FileProvider resolves it to a provider, and
    // the file must lie under a path that provider is configured to share.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.extension.lowercase())
        ?: "*/*"
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        // The read grant lets the receiving app open this content URI without any storage
        // permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        model.message("No app can open this file.")
    }
}

/**
 * The when has no else branch, so it compiles only while it covers every TransferState subtype.
 * Failed is the only label that carries the state's own message.
 */
private fun stateLabel(s: TransferState): String = when (s) {
    is TransferState.Queued -> "Waiting"
    is TransferState.Running -> "In progress"
    is TransferState.Paused -> "Paused"
    is TransferState.Done -> "Done"
    is TransferState.Skipped -> "Skipped"
    is TransferState.Cancelled -> "Cancelled"
    is TransferState.Failed -> "Failed: ${s.message}"
}
