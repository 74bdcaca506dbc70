package org.zenvono.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.zenvono.core.AuthKind
import org.zenvono.core.ZenvonoException

/** SSH-key sign-in in the server editor: generate, import, paste, and the stored key. */
@RunWith(AndroidJUnit4::class)
class KeysTest {
    @get:Rule(order = 0) val fresh = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val secrets get() = KeystoreSecretStore(app)

    private fun openKeyEditor(name: String) {
        rule.onNodeWithTag("add_site").performClick()
        rule.onNodeWithTag("auth_SSH key").performScrollTo().performClick()
        rule.type("field_name", name)
        rule.type("field_host", "box.example")
        rule.type("field_user", "alice")
    }

    private fun save(name: String) = app.backend.core.let { core ->
        rule.onNodeWithTag("save_site").performClick()
        rule.waitForTag("site_$name")
        core.sites().single { it.name == name }
    }

    private fun publicLine(): String? = rule.textOfTag("public_key")

    private fun file(name: String, text: String?): Uri {
        val f = File(app.filesDir, "downloads/$name").apply { parentFile!!.mkdirs(); text?.let { writeText(it) } }
        return FileProvider.getUriForFile(app, "org.zenvono.app.files", f)
    }

    /** Taps "Import file" and answers the document picker with [uri]. */
    private fun pick(uri: Uri) {
        rule.onNodeWithText("Import file").performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun generateSavesTheKeyAndEditingKeepsIt() {
        openKeyEditor("Keyed")
        rule.onNodeWithTag("generate_key").performScrollTo().performClick()
        rule.until { publicLine() != null }
        assertTrue(publicLine()!!.matches(Regex("ssh-ed25519 AAAA\\S+ zenvono@android")))
        val site = save("Keyed")
        assertEquals(AuthKind.KEY, site.auth)
        assertTrue(secrets.get("site.${site.id}.private_key")!!.startsWith("-----BEGIN OPENSSH PRIVATE KEY-----"))
        assertNull(secrets.get("site.${site.id}.passphrase"))
        assertNull(secrets.get("site.${site.id}.password"))

        rule.siteMenu("Keyed", "Edit")
        rule.onNodeWithText("A key is saved for this server.").performScrollTo().assertExists()
        rule.onNodeWithTag("save_site").assertIsEnabled()
    }

    @Test fun importReadsPlainAndEncryptedKeysAndReportsBadFiles() {
        val kp = KeyPair.genKeyPair(JSch(), KeyPair.ECDSA, 256)
        val encrypted = ByteArrayOutputStream().also { kp.writePrivateKey(it, "pw".toByteArray()) }.toString()
        val blob = ByteArrayOutputStream().also { kp.writePublicKey(it, "") }.toString().trim().split(" ")[1]
        openKeyEditor("Imported")

        rule.onNodeWithText("Key passphrase").performScrollTo().performTextReplacement("pw")
        pick(file("id_ecdsa", encrypted))
        rule.until { publicLine() != null }
        assertEquals("ecdsa-sha2-nistp256 $blob", publicLine())

        pick(file("notes.txt", "just some notes"))
        rule.until { publicLine() == null }

        pick(file("missing", null))
        rule.waitForText("Couldn't read that file.")

        val site = save("Imported")
        assertEquals("just some notes", secrets.get("site.${site.id}.private_key"))
        assertEquals("pw", secrets.get("site.${site.id}.passphrase"))
    }

    @Test fun pasteTrimsTheKeyAndShowsItsPublicLine() {
        val generated = app.backend.core.generateKey("me@box")
        openKeyEditor("Pasted")
        rule.onNodeWithText("Paste key").performScrollTo().performClick()
        rule.onNodeWithText("OpenSSH private key").performTextReplacement("\n  ${generated.privateOpenssh}\n\n")
        rule.onNodeWithText("Use key").performClick()
        rule.until { publicLine() != null }
        assertEquals(generated.publicOpenssh, publicLine())
        val site = save("Pasted")
        assertEquals(generated.privateOpenssh.trim() + "\n", secrets.get("site.${site.id}.private_key"))
    }

    @Test fun unreadableKeysAndPassphrasesFailWithTheirOwnCodes() {
        val core = app.backend.core
        val kp = KeyPair.genKeyPair(JSch(), KeyPair.ED25519)
        val locked = ByteArrayOutputStream().also { kp.writeOpenSSHv1PrivateKey(it, "right".toByteArray()) }.toString()
        fun code(block: () -> Unit) = (runCatching(block).exceptionOrNull() as ZenvonoException.Failed).code
        assertEquals("key_invalid", code { core.publicKey("not a key", null) })
        assertEquals("key_passphrase", code { core.publicKey(locked, null) })
        assertEquals("key_passphrase", code { core.publicKey(locked, "wrong") })
        assertTrue(core.publicKey(locked, "right").startsWith("ssh-ed25519 AAAA"))
        val key = core.generateKey("c")
        assertTrue(key.fingerprint.matches(Regex("SHA256:[A-Za-z0-9+/]{43}")))
    }
}
