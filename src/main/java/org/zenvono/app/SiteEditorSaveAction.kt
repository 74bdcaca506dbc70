package org.zenvono.app

import androidx.compose.runtime.MutableState
import org.zenvono.core.Protocol
import org.zenvono.core.Site

/**
 * Holds the editor's state holders rather than their values, so each click saves whatever the
 * fields contain at that moment.
 */
private class SiteEditorSaveAction(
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

    override fun invoke() {
        // Several arguments share a type, so swapping two of them would still compile.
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
