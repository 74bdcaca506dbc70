package org.zenvono.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zenvono.core.TrustPrompt

/** Asks whether to trust a host key or certificate, saying what it is and why it is asked. */
@Composable
fun TrustDialog(request: TrustRequest, onAccept: () -> Unit, onDismiss: () -> Unit, onEdit: () -> Unit) {
    val prompt = request.prompt
    val changed = prompt is TrustPrompt.HostKey && prompt.expected != null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when {
                    changed -> "Host key changed"
                    prompt is TrustPrompt.HostKey -> "Unknown host key"
                    else -> "Untrusted certificate"
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (prompt) {
                    is TrustPrompt.HostKey -> {
                        Text(
                            if (changed) "The key of ${request.host} is not the one saved before. Someone may be pretending to be the server."
                            else "This is the first connection to ${request.host}. Check that its key is the one you expect.",
                        )
                        Text("${prompt.algorithm} ${prompt.sha256}", fontFamily = FontFamily.Monospace)
                        prompt.expected?.let { Text("Saved before: $it", fontFamily = FontFamily.Monospace) }
                    }
                    is TrustPrompt.Certificate -> {
                        Text("The certificate of ${request.host} is not trusted: ${prompt.reason}")
                        Text("Subject: ${prompt.subject}")
                        Text("Issuer: ${prompt.issuer}")
                        prompt.notAfterUnix?.let { Text("Valid until: ${formatDate(it)}") }
                        Text(prompt.sha256, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onAccept, modifier = Modifier.testTag("trust_accept")) { Text("Trust") } },
        dismissButton = {
            TextButton(onClick = onEdit) { Text("Edit server") }
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}

/** Asks for a name, starting from [initial]; confirming needs a non-blank one. */
@Composable
fun NameDialog(title: String, label: String, initial: String, confirm: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text, onValueChange = { text = it }, label = { Text(label) }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("name_field"),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
fun ConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(confirm, color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
