/*
 * Draws the file browser screen for one site from a BrowserState snapshot and sends every file
 * operation (open, sort, search, upload, rename, delete, download, details) to AppModel. Only
 * screen-local flags live here in remembered state: whether search or a menu is open, and which
 * entries a dialog is acting on. The listing, selection, query, sort and loading or error flags
 * come from the state argument, and the details entry comes from model.info. Selection mode is
 * derived from a non-empty state.selection. It swaps the top bar and hides the upload buttons, and
 * the dialogs at the end of BrowserPane are driven by the nullable fields declared at its top.
 */
package org.zenvono.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import org.zenvono.core.Entry
import org.zenvono.core.EntryKind

/** Browser pane for the active site: breadcrumbs, search, multi-select, an insecure banner. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserPane(model: AppModel, state: BrowserState, onBack: (() -> Unit)?) {
    // Used by both "Copy path" actions, the one in the selection menu and the one in the details
    // dialog, to put the entry path on the system clipboard.
    val clipboard = LocalClipboardManager.current
    val haptics = LocalHapticFeedback.current
    // These flags use remember, not rememberSaveable, so they survive recomposition but are reset
    // when the activity is recreated.
    var showSearch by remember { mutableStateOf(false) }
    var showSortMenu by remember { mutableStateOf(false) }
    var showActionMenu by remember { mutableStateOf(false) }
    var showNewFolder by remember { mutableStateOf(false) }
    // A non-null value opens the rename dialog for that entry. Setting it back to null is the only
    // way the dialog closes.
    var renameTarget by remember { mutableStateOf<Entry?>(null) }
    // Holds the list the delete dialog acts on. It is captured when Delete is tapped, so later
    // changes to the selection do not change what gets deleted.
    var deleteTargets by remember { mutableStateOf<List<Entry>?>(null) }
    // Whenever this is non-null the details dialog below is shown, and its close paths call
    // model.dismissInfo.
    val info by model.info.collectAsStateWithLifecycle()

    // The picker returns an empty list when the user cancels, so the guard keeps a cancelled pick
    // from triggering an upload call.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) model.upload(uris)
    }

    val selecting = state.selection.isNotEmpty()
    // Built by filtering the loaded entries, so it follows listing order and skips selected paths
    // not present in state.entries. The top bar count uses this list, not the raw selection.
    val selected = state.entries.filter { it.path in state.selection }
    // A plain string comparison, so only a path of exactly "/" counts as the root.
    val atRoot = state.path == "/"

    // Back steps out of multi-select first, then search, then up the tree.
    BackHandler(enabled = selecting) { model.clearSelection() }
    // The three enabled conditions exclude each other, so at most one handler is active. Closing
    // search also clears the query so the list is no longer filtered once the field is gone.
    BackHandler(enabled = !selecting && showSearch) { showSearch = false; model.setQuery("") }
    // At the root, with no selection and no search, none of these handlers is enabled, so back
    // passes to whatever handles it outside this pane.
    BackHandler(enabled = !selecting && !showSearch && !atRoot) { model.open(parentPath(state.path)) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            if (selecting) {
                // Selection-mode bar. Download and Delete act on every selected entry, while the
                // overflow menu adds single-entry actions.
                TopAppBar(
                    title = { Text("${selected.size} selected") },
                    navigationIcon = {
                        IconButton(onClick = { model.clearSelection() }) { Icon(Icons.Filled.Close, "Cancel") }
                    },
                    actions = {
                        IconButton(onClick = { model.download(selected) }) {
                            Icon(Icons.Filled.Download, "Download")
                        }
                        IconButton(onClick = { deleteTargets = selected }) {
                            Icon(Icons.Filled.Delete, "Delete")
                        }
                        Box {
                            // The Box anchors the dropdown to the overflow button so the menu
                            // opens next to it.
                            IconButton(onClick = { showActionMenu = true }) { Icon(Icons.Filled.MoreVert, "More") }
                            DropdownMenu(expanded = showActionMenu, onDismissRequest = { showActionMenu = false }) {
                                DropdownMenuItem(text = { Text("Select all") }, onClick = {
                                    showActionMenu = false; model.selectAll()
                                })
                                // Rename, Details and Copy path need exactly one target, so they
                                // only appear when one entry is selected.
                                if (selected.size == 1) {
                                    DropdownMenuItem(text = { Text("Rename") }, onClick = {
                                        showActionMenu = false; renameTarget = selected[0]
                                    })
                                    DropdownMenuItem(text = { Text("Details") }, onClick = {
                                        showActionMenu = false; model.stat(selected[0])
                                    })
                                    DropdownMenuItem(text = { Text("Copy path") }, onClick = {
                                        showActionMenu = false
                                        clipboard.setText(AnnotatedString(selected[0].path))
                                        model.message("Path copied")
                                    })
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                )
            } else {
                // Normal bar. The title slot shows either the site name or the search field.
                TopAppBar(
                    title = {
                        if (showSearch) {
                            // The field shows state.query and sends each edit to model.setQuery,
                            // so the text on screen always comes back from the model rather than
                            // from local state.
                            OutlinedTextField(
                                value = state.query,
                                onValueChange = { model.setQuery(it) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().testTag("search_field"),
                                placeholder = { Text("Find in folder") },
                            )
                        } else {
                            Text(state.site.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    },
                    navigationIcon = {
                        if (onBack != null) {
                            // Passing null for onBack hides this button entirely.
                            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back to sites") }
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            showSearch = !showSearch
                            if (!showSearch) model.setQuery("")
                        }) {
                            // The same button opens and closes search. Closing it clears the
                            // query, which matches what the back handler does.
                            Icon(if (showSearch) Icons.Filled.Close else Icons.Filled.Search, "Search")
                        }
                        Box {
                            IconButton(onClick = { showSortMenu = true }) {
                                Icon(Icons.Filled.Sort, "Sort")
                            }
                            DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                                // One item for each SortKey. The current key gets a check mark,
                                // and the others get a 24dp spacer so their labels line up with
                                // the checked row.
                                SortKey.entries.forEach { key ->
                                    DropdownMenuItem(
                                        text = { Text("Sort by ${key.label.lowercase()}") },
                                        leadingIcon = {
                                            if (state.sort == key) {
                                                Icon(Icons.Filled.Check, null)
                                            } else {
                                                Spacer(Modifier.size(24.dp))
                                            }
                                        },
                                        onClick = {
                                            showSortMenu = false
                                            model.setSort(key)
                                        },
                                    )
                                }
                            }
                        }
                    },
                )
            }
        },
        floatingActionButton = {
            if (!selecting) {
                // The new-folder and upload buttons are hidden during multi-select so they cannot
                // act while a selection bar is showing.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.End) {
                    SmallFloatingActionButton(
                        onClick = { showNewFolder = true },
                        modifier = Modifier.testTag("new_folder_fab"),
                    ) { Icon(Icons.Filled.CreateNewFolder, "New folder") }
                    ExtendedFloatingActionButton(
                        onClick = { pickFiles.launch(arrayOf("*/*")) },
                        icon = { Icon(Icons.Filled.Add, null) },
                        text = { Text("Upload") },
                        modifier = Modifier.testTag("upload_fab"),
                    )
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The warning banner appears whenever the site's state reports the connection as not
            // encrypted.
            if (!state.encrypted) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        null,
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Not encrypted. Anyone on the network can read the password and files.",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Tapping a crumb opens that path through the model, the same way the back handler
            // moves up a level.
            Breadcrumbs(state.path) { model.open(it) }

            if (state.loading) {
                // Loading progress is shown only by this bar, since the pull-to-refresh box below
                // is never put into its refreshing state.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // isRefreshing is always false, so a pull only calls model.refresh and the pull
            // indicator does not stay spinning.
            PullToRefreshBox(isRefreshing = false, onRefresh = model::refresh, modifier = Modifier.fillMaxSize()) {
                // The rows actually drawn come from state.visible, while the error and selection
                // checks use state.entries.
                val rows = state.visible
                when {
                    // The full-screen error appears only when nothing is loaded. If a refresh
                    // fails while entries already exist, the existing rows stay visible.
                    state.error != null && state.entries.isEmpty() -> Centered {
                        Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = model::refresh) { Text("Try again") }
                    }
                    // The empty message waits until loading is done so a folder does not flash
                    // "empty" during its first load. A non-blank query switches the text to a
                    // no-match message that quotes the query.
                    rows.isEmpty() && !state.loading -> Centered {
                        Text(
                            if (state.query.isNotBlank()) "Nothing matches “${state.query}”." else "This folder is empty.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    else -> LazyColumn(
                        contentPadding = PaddingValues(bottom = 160.dp),
                        modifier = Modifier.fillMaxSize().testTag("entries"),
                    ) {
                        // Rows are keyed by path, so items keep their identity when sort or filter
                        // reorders them. The 160dp bottom padding lets the last rows scroll clear
                        // of the floating buttons. EntryItemContent returns an item lambda, which
                        // is then called with this item scope and the index.
                        items(rows.size, key = { rows[it].path }) { EntryItemContent(rows, state, selecting, model, haptics)(this, it) }
                    }
                }
            }
        }
    }

    // Starts with an empty name. Confirming closes the dialog before asking the model to create
    // the folder.
    if (showNewFolder) {
        NameDialog(
            title = "New folder",
            label = "Folder name",
            initial = "",
            confirm = "Create",
            onDismiss = { showNewFolder = false },
            onConfirm = { name ->
                showNewFolder = false
                model.mkdir(name)
            },
        )
    }
    // Confirming always closes the dialog and clears the selection. An unchanged name makes no
    // rename call, so renaming "a.txt" to "a.txt" just closes it.
    renameTarget?.let { target ->
        NameDialog(
            title = "Rename",
            label = "Name",
            initial = target.name,
            confirm = "Rename",
            onDismiss = { renameTarget = null },
            onConfirm = { newName ->
                renameTarget = null
                model.clearSelection()
                if (newName != target.name) model.rename(target, newName)
            },
        )
    }
    // dirs counts folders among the targets and chooses the warning text. One folder alone gives
    // the first message, a file plus a folder (dirs 1, size 2) gives the second, and files only
    // give the third.
    deleteTargets?.let { targets ->
        val dirs = targets.count { it.kind == EntryKind.DIR }
        // A single target is named in quotes, and several are counted, for example "3 items".
        val name = if (targets.size == 1) "“${targets[0].name}”" else "${targets.size} items"
        ConfirmDialog(
            title = "Delete $name?",
            message = when {
                dirs == 1 && targets.size == 1 -> "This is a folder. It and everything in it will be deleted from the server."
                dirs > 0 -> "Folders and everything in them will be deleted from the server."
                else -> "This can't be undone."
            },
            confirm = "Delete",
            onConfirm = {
                deleteTargets = null
                model.clearSelection()
                model.delete(targets)
            },
            onDismiss = { deleteTargets = null },
        )
    }
    // Details dialog for the entry in model.info. Lines for size, modified time and permissions
    // appear only when those values are non-null.
    info?.let { entry ->
        AlertDialog(
            onDismissRequest = model::dismissInfo,
            title = { Text(entry.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    InfoLine("Path", entry.path, mono = true)
                    // Every kind other than the three named ones shows as "Other".
                    val kind = when (entry.kind) {
                        EntryKind.DIR -> "Folder"
                        EntryKind.FILE -> "File"
                        EntryKind.SYMLINK -> "Link"
                        else -> "Other"
                    }
                    InfoLine("Kind", kind)
                    // Shows the formatted size together with the exact byte count.
                    entry.size?.let { InfoLine("Size", "${formatSize(it)} (${it} bytes)") }
                    entry.modifiedUnix?.let { InfoLine("Modified", formatDate(it)) }
                    // Keeps only the low 12 bits and prints them in octal. For example, 0x81A4
                    // becomes 0x1A4, which shows as "644".
                    entry.permissions?.let { InfoLine("Permissions", (it.toInt() and 0xFFF).toString(8), mono = true) }
                }
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.Start) {
                    TextButton(onClick = {
                        clipboard.setText(AnnotatedString(entry.path))
                        model.message("Path copied")
                    }) { Text("Copy path") }
                    // Download is offered only for non-folders. It closes the dialog first, then
                    // starts a download of just this entry.
                    if (entry.kind != EntryKind.DIR) {
                        TextButton(onClick = {
                            model.dismissInfo()
                            model.download(listOf(entry))
                        }) { Text("Download") }
                    }
                    TextButton(onClick = model::dismissInfo) { Text("Close") }
                }
            },
        )
    }
}

/**
 * A small caption label above its value. mono switches the value to a monospace font, which the
 * details dialog uses for the path and permissions.
 */
@Composable
private fun InfoLine(label: String, value: String, mono: Boolean = false) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(
            value,
            fontFamily = if (mono) FontFamily.Monospace else null,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Fills the available space and centers its children both ways. Used for the error and
 * empty-folder messages.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Lays out one chip per crumb returned by breadcrumbs(path). Each crumb supplies the path to open
 * and its label.
 */
@Composable
private fun Breadcrumbs(path: String, onOpen: (String) -> Unit) {
    val crumbs = breadcrumbs(path)
    val listState = rememberLazyListState()
    // Keyed on path, so every navigation scrolls the row to the last crumb and keeps the current
    // folder visible when a long path overflows.
    LaunchedEffect(path) { listState.scrollToItem(crumbs.lastIndex) }
    LazyRow(
        state = listState,
        modifier = Modifier.fillMaxWidth().testTag("breadcrumbs"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The last crumb is drawn selected as the current folder. Tapping it still calls onOpen
        // with that same path.
        items(crumbs.size) { index ->
            val crumb = crumbs[index]
            // The chevron comes before every crumb except the first, so it sits between
            // neighbours. The first crumb is always labelled "Root", whatever its own label is.
            if (index > 0) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chip label uses crumb.label for every crumb after the first.
            FilterChip(
                selected = index == crumbs.lastIndex,
                onClick = { onOpen(crumb.path) },
                label = { Text(if (index == 0) "Root" else crumb.label) },
            )
        }
    }
}

/**
 * One list row. The caller supplies both the tap and long-press handlers, and selected only
 * changes how the row looks.
 */
@Composable
internal fun EntryRow(
    entry: Entry,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val container = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(container)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("entry_" + entry.name),
    ) {
        // Selection is checked before kind, so a selected folder shows the primary background and
        // a check mark instead of the folder style.
        val iconBg = when {
            selected -> MaterialTheme.colorScheme.primary
            entry.kind == EntryKind.DIR -> MaterialTheme.colorScheme.primaryContainer
            else -> MaterialTheme.colorScheme.surfaceContainerHigh
        }
        // Icon and tint follow the same order: the check for a selected row, then folder, then
        // link, and the generic file icon for any other kind.
        val (icon, tint) = when {
            selected -> Icons.Filled.Check to MaterialTheme.colorScheme.onPrimary
            entry.kind == EntryKind.DIR -> Icons.Filled.Folder to MaterialTheme.colorScheme.onPrimaryContainer
            entry.kind == EntryKind.SYMLINK -> Icons.Filled.Link to MaterialTheme.colorScheme.onSurfaceVariant
            else -> Icons.AutoMirrored.Filled.InsertDriveFile to MaterialTheme.colorScheme.onSurfaceVariant
        }
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(iconBg),
        ) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(14.dp))
        // The text column takes the remaining width, so long names are cut with an ellipsis
        // instead of pushing the icon.
        Column(Modifier.weight(1f)) {
            Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // Size is shown only for plain files, and a date is dropped if formatDate returns an
            // empty string. A file with both gives "size  ·  date", a folder with only a date
            // gives just the date, and with neither the second line is left out.
            val sub = listOfNotNull(
                if (entry.kind == EntryKind.FILE) entry.size?.let { formatSize(it) } else null,
                entry.modifiedUnix?.let { formatDate(it) }?.takeIf { it.isNotEmpty() },
            ).joinToString("  ·  ")
            if (sub.isNotEmpty()) {
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
