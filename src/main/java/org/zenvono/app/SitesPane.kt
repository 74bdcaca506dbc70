package org.zenvono.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.zenvono.core.Site

/** The saved servers: tap connects; each has edit, duplicate and delete; the button adds one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SitesPane(
    sites: List<Site>,
    connecting: String?,
    onConnect: (Site) -> Unit,
    onNew: () -> Unit,
    onEdit: (Site) -> Unit,
    onDelete: (Site) -> Unit,
    onDuplicate: (Site) -> Unit,
) {
    var deleting by remember { mutableStateOf<Site?>(null) }
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { TopAppBar(title = { Text("Servers") }) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onNew,
                icon = { Icon(Icons.Filled.Add, null) },
                text = { Text("Add server") },
                modifier = Modifier.testTag("add_site"),
            )
        },
    ) { pad ->
        if (sites.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(pad).padding(32.dp), contentAlignment = Alignment.Center) {
                Text("No servers yet. Add one to get started.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(bottom = 96.dp)) {
                items(sites, key = { it.id }) { site ->
                    SiteRow(site, connecting == site.id, { onConnect(site) }, { onEdit(site) }, { onDuplicate(site) }, { deleting = site })
                }
            }
        }
    }
    deleting?.let { site ->
        ConfirmDialog(
            title = "Delete “${site.name}”?",
            message = "The server and its saved password or key are removed from this device.",
            confirm = "Delete",
            onConfirm = { deleting = null; onDelete(site) },
            onDismiss = { deleting = null },
        )
    }
}

@Composable
private fun SiteRow(site: Site, connecting: Boolean, onClick: () -> Unit, onEdit: () -> Unit, onDuplicate: () -> Unit, onDelete: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp).testTag("site_" + site.name),
    ) {
        Column(Modifier.weight(1f)) {
            Text(site.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                "${protocolLabel(site.protocol)} · ${site.username}@${site.host}:${site.port}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (connecting) CircularProgressIndicator(Modifier.size(24.dp).testTag("connecting"), strokeWidth = 2.dp)
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "Options for ${site.name}") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Edit") }, onClick = { menu = false; onEdit() })
                DropdownMenuItem(text = { Text("Duplicate") }, onClick = { menu = false; onDuplicate() })
                DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = false; onDelete() })
            }
        }
    }
}
