/*
 * Runs the site editor's Save. A callable object holds the editor's field states; when invoked, it
 * reads them, builds a Site and its SiteSecrets, sets busy and hands both to the model's saveSite.
 * Stored host and certificate fingerprints carry over only while host, protocol and port stay
 * unchanged.
 */
package org.zenvono.app

import androidx.compose.runtime.MutableState
import org.zenvono.core.Protocol
import org.zenvono.core.AuthKind
import org.zenvono.core.Site
import org.zenvono.core.SiteSecrets

internal class SiteEditorSaveAction(
    private val keyMode: Boolean,
    private val existing: Site?,
    private val model: AppModel,
    private val port: MutableState<PortField>,
    private val host: MutableState<String>,
    private val protocol: MutableState<Protocol>,
    private val name: MutableState<String>,
    private val user: MutableState<String>,
    private val startFolder: MutableState<String>,
    private val pasv: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val privateKey: MutableState<String>,
    private val passphrase: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val onClose: () -> Unit,
) : () -> Unit {

    /**
     * Forwards all captured state to siteEditorSave, so the object works wherever a () -> Unit
     * action is expected.
     */
    override fun invoke() {
        siteEditorSave(
            keyMode,
            existing,
            model,
            port,
            host,
            protocol,
            name,
            user,
            startFolder,
            pasv,
            password,
            privateKey,
            passphrase,
            busy,
            onClose,
        )
    }
}

/** The editor's Save: builds the site and its secrets from the fields and hands them to the model. */
private fun siteEditorSave(
    useKey: Boolean,
    existing: Site?,
    model: AppModel,
    port: MutableState<PortField>,
    host: MutableState<String>,
    protocol: MutableState<Protocol>,
    name: MutableState<String>,
    user: MutableState<String>,
    startFolder: MutableState<String>,
    pasv: MutableState<Boolean>,
    password: MutableState<String>,
    privateKey: MutableState<String>,
    passphrase: MutableState<String>,
    busy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    val host = host.value
    val protocol = protocol.value
    val name = name.value
    val user = user.value
    val initialPath = startFolder.value
    val pasvOnly = pasv.value
    val password = password.value
    // An empty key field means no new key was given.
    val privateKey = privateKey.value.ifEmpty { null }
    val keyPassphrase = passphrase.value
    // With no usable port, Save returns silently, before busy is set or the model is called.
    val p = port.value.port() ?: return
    val auth = if (useKey) AuthKind.KEY else AuthKind.PASSWORD
    // Editing a server to point somewhere else forgets what it was, so trust
    // re-proves itself instead of silently carrying over.
    val sameServer = existing != null &&
        existing.host == host.trim() &&
        existing.protocol == protocol &&
        existing.port.toInt() == p
    // Text fields are stored trimmed, and a blank name falls back to the host: name "  " with host
    // " h1 " saves as "h1".
    val saved = Site(
        id = existing?.id ?: "",
        name = name.trim().ifEmpty { host.trim() },
        protocol = protocol,
        host = host.trim(),
        port = p.toUShort(),
        username = user.trim(),
        auth = auth,
        initialPath = initialPath.trim(),
        hostKeySha256 = if (sameServer) existing?.hostKeySha256 else null,
        certificateSha256 = if (sameServer) existing?.certificateSha256 else null,
        // PASV is FTP-only; keep it off for an SFTP site.
        pasvOnly = pasvOnly && protocol != Protocol.SFTP,
        lastConnectedUnix = existing?.lastConnectedUnix,
    )
    // The password is kept only in password mode when non-empty; the private key only in key mode,
    // and it is null when its field was empty.
    val secrets = SiteSecrets(
        if (useKey || password.isEmpty()) null else password,
        if (useKey) privateKey else null,
        when {
            // In key mode a typed passphrase wins; with no new key it is null; a new key without a
            // passphrase gets an empty string, not null.
            !useKey -> null
            keyPassphrase.isNotEmpty() -> keyPassphrase
            privateKey == null -> null
            else -> ""
        },
    )
    busy.value = true
    // onClose isn't called directly; it is wrapped in the callback given to saveSite.
    model.saveSite(saved, secrets) { onClose() }
}
