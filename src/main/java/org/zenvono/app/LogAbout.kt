/*
 * Two Compose screens: a protocol log viewer and an about page. LogScreen gets the log lines and
 * the connection state from its caller and only reads the lines. It asks AppModel to refresh the
 * log when the connection state changes and when the user taps refresh. Each line carries a
 * one-character direction marker from prefix, and the copied text uses the same marker, so it
 * matches the display apart from the timestamp. AboutScreen stands alone and needs only a version
 * string.
 */
package org.zenvono.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.zenvono.core.LogDirection
import org.zenvono.core.LogLine

/**
 * Maps a direction to a one-character marker. The when has no else, so it must cover every
 * LogDirection value. For example, a RECEIVED line with text "ready" shows as "< ready".
 */
private fun prefix(d: LogDirection): String = when (d) {
    LogDirection.SENT -> ">"
    LogDirection.RECEIVED -> "<"
    LogDirection.INFO -> "*"
    LogDirection.ERROR -> "!"
}

/**
 * Live protocol log for the active connection, with copy-to-clipboard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogScreen(model: AppModel, lines: List<LogLine>, connected: Boolean) {
    val clipboard = LocalClipboardManager.current
    // Keyed on connected, so the refresh runs on first composition and again each time the
    // connection switches between connected and disconnected.
    LaunchedEffect(connected) { model.refreshLog() }
    // Recreated on every recomposition. It shows only hours, minutes and seconds in the device's
    // default time zone, so lines from different days look the same. Locale.US keeps the digits
    // ASCII.
    val df = SimpleDateFormat("HH:mm:ss", Locale.US)

    // The copy action joins the lines with newlines and uses prefix but no timestamp. It is
    // disabled while lines is empty, so it never writes an empty log to the clipboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Log") },
                actions = {
                    IconButton(onClick = { model.refreshLog() }) { Icon(Icons.Default.Refresh, "Refresh") }
                    IconButton(
                        enabled = lines.isNotEmpty(),
                        onClick = {
                            clipboard.setText(AnnotatedString(lines.joinToString("\n") { "${prefix(it.direction)} ${it.text}" }))
                            model.message("Log copied")
                        },
                    ) { Icon(Icons.Default.ContentCopy, "Copy") }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        if (lines.isEmpty()) {
            // The empty-state message depends only on connected, so an empty log while connected
            // reads as "nothing yet" rather than as an error.
            Box(Modifier.fillMaxSize().padding(pad).padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (connected) "Nothing logged yet." else "Connect to a server to see its log.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Lets the user drag-select text across rows, timestamps included, as an alternative
            // to the copy button.
            SelectionContainer {
                LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp)) {
                    items(lines) { l ->
                        val color = when (l.direction) {
                            // Sent lines use the primary colour and errors use the error colour,
                            // so both stand out from received text, while informational lines are
                            // dimmed.
                            LogDirection.SENT -> MaterialTheme.colorScheme.primary
                            LogDirection.RECEIVED -> MaterialTheme.colorScheme.onSurface
                            LogDirection.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
                            LogDirection.ERROR -> MaterialTheme.colorScheme.error
                        }
                        // tsMs is widened to Long and read by Date as epoch milliseconds. For
                        // example, a sent line logged at 14:05:09 local time renders as "14:05:09
                        // > text".
                        Text(
                            "${df.format(Date(l.tsMs.toLong()))} ${prefix(l.direction)} ${l.text}",
                            color = color,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
        }
    }
}

/** App identity and version, with a link to the website. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(version: String) {
    // Needed to start an activity from the link button below.
    val context = LocalContext.current
    Scaffold(
        topBar = { TopAppBar(title = { Text("About") }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The launcher icon on a rounded tile of the same size.
            val iconSize = 96
            // The tile and the image share iconSize, so the foreground drawable exactly covers the
            // tile. The clip comes before the background so that the fill follows the rounded
            // corners.
            Box(
                Modifier.size(iconSize.dp).clip(RoundedCornerShape(26.dp)).background(Color(0xFFEAF4F0)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The image is decorative, so contentDescription is null and screen readers skip
                // it. The name text follows right after.
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(iconSize.dp),
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("zenvono", style = MaterialTheme.typography.headlineMedium)
            Text("Version $version", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            Text("A client for SFTP, FTPS and FTP.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // Sends an implicit ACTION_VIEW intent, so the system chooses which installed app
            // opens the link.
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://zenvono.example")))
            }) { Text("zenvono.example") }
        }
    }
}
