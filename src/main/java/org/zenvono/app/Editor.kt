/*
 * Lets the user create or change a server entry on one Compose screen. Each field lives in its own
 * remembered MutableState, and the holders themselves, not their values, go to
 * SiteEditorSaveAction and to the key helpers importSiteKey, generateSiteKey and updatePublicKey,
 * which read or write them from coroutines. The chosen protocol drives the rest of the form: it
 * updates the port through PortField.withProtocol, decides whether the SSH-key controls or the
 * PASV switch show, and turns on a plain-text warning for FTP. Save stays disabled until host,
 * username and a usable port are set, plus a key when SFTP key auth is on. A paste dialog,
 * composed after the Scaffold, writes a pasted key back into the same state.
 */
package org.zenvono.app

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zenvono.core.AuthKind
import org.zenvono.core.Protocol
import org.zenvono.core.Site

/**
 * Server editor. Add and edit share this screen (Add passes no existing site). SSH keys only
 * apply to SFTP; choosing another protocol drops back to a password.
 *
 * Filled by a copy into the editor state and written back only on Save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SiteEditor(model: AppModel, existing: Site?, onClose: () -> Unit) {
    // The context, clipboard and scope are captured once here and used later by the key import,
    // the Copy and Share buttons and the launched key helpers.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Each remember has no key, so the initial values come from the first `existing` seen; if a
    // different site were passed while this composable stays on screen, the fields would keep the
    // old values.
    val nameState = remember { mutableStateOf(existing?.name.orEmpty()) }
    var name by nameState
    val protocolState = remember { mutableStateOf(existing?.protocol ?: Protocol.SFTP) }
    var protocol by protocolState
    val hostState = remember { mutableStateOf(existing?.host.orEmpty()) }
    var host by hostState
    // The flag records whether the saved port differs from its protocol's default port; a new site
    // starts with the SFTP default and the flag false.
    val portState = remember {
        mutableStateOf(
            existing?.let { PortField(it.port.toString(), it.port.toInt() != model.defaultPort(it.protocol)) }
                ?: PortField(model.defaultPort(Protocol.SFTP).toString(), false),
        )
    }
    var port by portState
    val userState = remember { mutableStateOf(existing?.username.orEmpty()) }
    var user by userState
    // Key auth is kept apart from the protocol, so switching to FTP and back to SFTP brings the
    // SSH key choice back.
    var keyAuth by remember { mutableStateOf(existing?.auth == AuthKind.KEY) }
    // Secrets start empty even when editing; the password field's hint tells the user that empty
    // keeps the saved password.
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val keyPassphraseState = remember { mutableStateOf("") }
    var keyPassphrase by keyPassphraseState
    val privateKeyState = remember { mutableStateOf("") }
    var privateKey by privateKeyState
    // While this is null the public key panel is hidden; the generate, import and paste paths can
    // set it.
    val generatedPublicKeyState = remember { mutableStateOf<String?>(null) }
    var generatedPublicKey by generatedPublicKeyState
    val initialPathState = remember { mutableStateOf(existing?.initialPath.orEmpty()) }
    var initialPath by initialPathState
    val pasvOnlyState = remember { mutableStateOf(existing?.pasvOnly ?: false) }
    var pasvOnly by pasvOnlyState
    var showPaste by remember { mutableStateOf(false) }
    // The holder goes to the save action, and the Save button is disabled while it is true.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    val sftp = protocol == Protocol.SFTP
    // Key auth only counts under SFTP; with FTP selected and keyAuth still true, useKey is false
    // and the password field shows.
    val useKey = sftp && keyAuth
    // True only for a site already saved with key auth on SFTP. The smart cast on
    // existing.protocol works because the auth check before it already rules out null.
    val hasStoredKey = existing?.auth == AuthKind.KEY && existing.protocol == Protocol.SFTP

    // OpenDocument returns null when the picker is cancelled, and that case does nothing.
    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The import can set the key, the passphrase and the public key, each through its own
        // state holder.
        scope.launch { importSiteKey(model, context, uri, privateKeyState, keyPassphraseState, generatedPublicKeyState) }
    }

    // Port validity comes from PortField.port() returning non-null. A password is never required
    // here. Example: a new SFTP site with SSH key chosen and nothing generated, imported or pasted
    // has privateKey empty and hasStoredKey false, so Save is off.
    val canSave = host.isNotBlank() && user.isNotBlank() && port.port() != null &&
        // SFTP key auth needs a key.
        (!useKey || privateKey.isNotEmpty() || hasStoredKey)

    // The save action is built again on each recomposition, so the useKey and existing it gets by
    // value stay current. The state holders let it read the fields as they are at click time.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "Add server" else "Edit server") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, "Back") } },
                actions = {
                    TextButton(
                        onClick = SiteEditorSaveAction(
                            useKey, existing, model, portState, hostState, protocolState, nameState, userState,
                            initialPathState, pasvOnlyState, passwordState, privateKeyState, keyPassphraseState,
                            savingState, onClose,
                        ),
                        enabled = canSave && !saving,
                        modifier = Modifier.testTag("save_site"),
                    ) { Text("Save") }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The name is not part of canSave, so it may stay blank.
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("Name") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("field_name"),
            )

            // Protocols as a two-across grid so a label never truncates.
            Text("Protocol", style = MaterialTheme.typography.labelLarge)
            // chunked(2) turns this list into two rows: SFTP with FTPS_EXPLICIT, then
            // FTPS_IMPLICIT with FTP. weight(1f) gives both chips in a row the same width.
            val protocols = listOf(Protocol.SFTP, Protocol.FTPS_EXPLICIT, Protocol.FTPS_IMPLICIT, Protocol.FTP)
            Column {
                protocols.chunked(2).forEach { pair ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        pair.forEach { p ->
                            ProtocolChip(p, protocol, Modifier.weight(1f)) {
                                // The protocol is set before the port is updated. The default-port
                                // lookup is passed as a lambda, so PortField decides how the port
                                // text changes. keyAuth is left as it was.
                                protocol = p
                                port = port.withProtocol(p) { q -> model.defaultPort(q) }
                            }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = host, onValueChange = { host = it },
                    label = { Text("Server") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.weight(1f).testTag("field_host"),
                )
                // Every keystroke goes through withText, so the PortField flag and text are
                // rebuilt together rather than the text being set alone.
                OutlinedTextField(
                    value = port.text, onValueChange = { port = port.withText(it) },
                    label = { Text("Port") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.width(104.dp).testTag("field_port"),
                )
            }
            OutlinedTextField(
                value = user, onValueChange = { user = it },
                label = { Text("Username") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("field_user"),
            )

            // The warning only shows for plain FTP; both FTPS variants skip it.
            if (protocol == Protocol.FTP) {
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        "FTP sends your login and files in plain text. Anyone on the network can read them. Use this only on a network you trust.",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }

            Text("Sign in with", style = MaterialTheme.typography.labelLarge)
            // A segment counts as selected when its index-is-1 test matches useKey: index 0 is
            // Password when useKey is false, index 1 is SSH key when it is true. Under non-SFTP
            // protocols only Password is offered, and it always shows as selected.
            val authOptions = if (sftp) listOf("Password", "SSH key") else listOf("Password")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                authOptions.forEachIndexed { i, label ->
                    SegmentedButton(
                        selected = (i == 1) == useKey,
                        onClick = { keyAuth = i == 1 },
                        shape = SegmentedButtonDefaults.itemShape(i, authOptions.size),
                        modifier = Modifier.testTag("auth_$label"),
                    ) { Text(label) }
                }
            }

            // Only one branch is composed, but the hidden branch's state is kept. A typed password
            // or pasted key survives a toggle and is still in the holders handed to the save
            // action.
            if (!useKey) {
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("Password") }, singleLine = true,
                    supportingText = if (existing != null) {
                        { Text("Leave empty to keep the saved password.") }
                    } else null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().testTag("field_password"),
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The generator writes the private key and the public key through their
                    // holders from a coroutine, so the form updates when it finishes.
                    Button(
                        onClick = {
                            scope.launch { generateSiteKey(model, privateKeyState, generatedPublicKeyState) }
                        },
                        modifier = Modifier.testTag("generate_key"),
                    ) { Text("Generate ed25519") }
                    // Any MIME type is accepted, so files without a registered type can still be
                    // picked.
                    OutlinedButton(onClick = { pickKey.launch(arrayOf("*/*")) }) {
                        Text("Import file")
                    }
                }
                OutlinedButton(onClick = { showPaste = true }) { Text("Paste key") }
                OutlinedTextField(
                    value = keyPassphrase,
                    onValueChange = { keyPassphrase = it },
                    label = { Text("Key passphrase") },
                    supportingText = { Text("Leave empty if the key has none.") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The saved-key note only shows while no new key has been given in this session.
                // Once privateKey is filled in, the note goes away.
                when {
                    privateKey.isEmpty() && hasStoredKey -> Text(
                        "A key is saved for this server.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Public half of the current key, to be added on the server.
                generatedPublicKey?.let { pub ->
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text("Public key", style = MaterialTheme.typography.labelLarge)
                            Text(
                                "Add this line to the server's authorized_keys.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                pub,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                modifier = Modifier.testTag("public_key"),
                            )
                            Row {
                                // The snackbar-style confirmation goes through model.message
                                // rather than a local state.
                                TextButton(onClick = {
                                    clipboard.setText(AnnotatedString(pub))
                                    model.message("Copied")
                                }) { Text("Copy") }
                                // A chooser wraps the text/plain send intent, so the user picks
                                // the app to share the public key line with.
                                TextButton(onClick = {
                                    val share = Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, pub)
                                    context.startActivity(
                                        Intent.createChooser(share, "Share public key"),
                                    )
                                }) { Text("Share…") }
                            }
                        }
                    }
                }
            }

            Text("Advanced", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 6.dp))
            // An empty start path is allowed; the placeholder explains what an empty value means.
            OutlinedTextField(
                value = initialPath, onValueChange = { initialPath = it },
                label = { Text("Start browsing at") }, singleLine = true,
                placeholder = { Text("Leave empty and it remembers where you last were.") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Hidden for SFTP; the stored value is kept so it survives switching protocol.
            if (protocol != Protocol.SFTP) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Use PASV (older servers)", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Switch(checked = pasvOnly, onCheckedChange = { pasvOnly = it })
                }
            }
            // The bottom spacer keeps the last control clear of the screen edge when scrolled
            // fully down.
            Spacer(Modifier.height(32.dp))
        }
    }

    // The dialog's remembered text lives inside this if, so closing the dialog discards it and
    // reopening starts empty.
    if (showPaste) {
        var pasted by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showPaste = false },
            title = { Text("Paste private key") },
            text = {
                OutlinedTextField(
                    value = pasted, onValueChange = { pasted = it },
                    label = { Text("OpenSSH private key") },
                    textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    minLines = 5,
                    maxLines = 8,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val key = pasted.trim() + "\n"
                        privateKey = key
                        showPaste = false
                        scope.launch { updatePublicKey(model, key, generatedPublicKeyState, keyPassphraseState) }
                    },
                    enabled = pasted.isNotBlank(),
                ) { Text("Use key") }
            },
            dismissButton = { TextButton(onClick = { showPaste = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Shows one protocol as a chip that is selected only when it equals the current protocol. Its test
 * tag is built from the same protocolLabel text as the label.
 */
@Composable
private fun ProtocolChip(p: Protocol, selected: Protocol, modifier: Modifier, onClick: () -> Unit) {
    FilterChip(
        selected = p == selected,
        onClick = onClick,
        label = { Text(protocolLabel(p)) },
        modifier = modifier.testTag("protocol_" + protocolLabel(p)),
    )
}
