package org.zenvono.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.zenvono.core.Core
import org.zenvono.core.Protocol
import org.zenvono.core.TransferItem
import org.zenvono.core.TransferListener

/** The server list jobs, done through the screens. */
@RunWith(AndroidJUnit4::class)
class ServersTest {
    @get:Rule(order = 0) val fresh = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val core get() = app.backend.core
    private fun site(name: String) = core.sites().single { it.name == name }

    @Test fun startsOnTheEmptyServerList() {
        for (tab in listOf("Servers", "Transfers", "Log", "About")) rule.onNodeWithTag("tab_$tab").assertIsDisplayed()
        rule.onNodeWithText("No servers yet. Add one to get started.").assertIsDisplayed()
    }

    @Test fun addServerStoresThePasswordEncrypted() {
        rule.onNodeWithTag("add_site").performClick()
        rule.onNodeWithTag("field_port").assertTextContains("22")
        rule.onNodeWithTag("protocol_FTPS (implicit)").performClick()
        rule.onNodeWithTag("field_port").assertTextContains("990")
        rule.onNodeWithText("Use PASV (older servers)").assertExists()
        rule.onNodeWithTag("protocol_FTP").performClick()
        rule.onNodeWithTag("field_port").assertTextContains("21")
        rule.onNodeWithText("FTP sends your login and files in plain text", substring = true).assertExists()
        rule.onNodeWithTag("save_site").assertIsNotEnabled()
        rule.type("field_host", "files.example")
        rule.onNodeWithTag("save_site").assertIsNotEnabled()
        rule.type("field_user", "bob")
        rule.onNodeWithTag("save_site").assertIsEnabled()
        rule.type("field_port", "2x")
        rule.onNodeWithTag("save_site").assertIsNotEnabled()
        rule.type("field_port", "2121")
        rule.onNodeWithTag("protocol_SFTP").performClick()
        rule.onNodeWithTag("field_port").assertTextContains("2121")
        rule.onNodeWithTag("protocol_FTP").performClick()
        rule.type("field_name", "Files")
        rule.type("field_password", "hunter2")
        rule.onNodeWithTag("save_site").performClick()
        rule.waitForTag("site_Files")

        val saved = site("Files")
        assertEquals(Protocol.FTP, saved.protocol)
        assertEquals(2121, saved.port.toInt())
        assertEquals("hunter2", KeystoreSecretStore(app).get("site.${saved.id}.password"))
        val stored = File(app.filesDir.parentFile, "shared_prefs").walk().filter { it.isFile }.joinToString { it.readText() } +
            File(app.filesDir, "zenvono").walk().filter { it.isFile }.joinToString { it.readText() }
        assertFalse(stored.contains("hunter2"))
        val listener = object : TransferListener { override fun onChange(item: TransferItem) {} }
        Core(File(app.filesDir, "zenvono").path, KeystoreSecretStore(app), listener).use { again -> assertEquals(listOf(saved), again.sites()) }
    }

    @Test fun editKeepsThePasswordAndForgetsPinsWhenTheServerMoves() {
        rule.addServer("Box", "box.example", 22, "alice", "pw1")
        val pinned = site("Box").copy(hostKeySha256 = "SHA256:abc")
        var reloaded = false
        rule.runOnUiThread { ViewModelProvider(rule.activity)[AppModel::class.java].saveSite(pinned, null) { reloaded = true } }
        rule.until { reloaded }
        rule.siteMenu("Box", "Edit")
        rule.onNodeWithTag("field_host").assertTextContains("box.example")
        rule.onNodeWithTag("field_user").assertTextContains("alice")
        rule.onNodeWithTag("save_site").performClick()
        rule.waitForTag("site_Box")
        assertEquals("SHA256:abc", site("Box").hostKeySha256)
        assertEquals("pw1", KeystoreSecretStore(app).get("site.${pinned.id}.password"))

        rule.siteMenu("Box", "Edit")
        rule.type("field_port", "2222")
        rule.onNodeWithTag("save_site").performClick()
        rule.until { site("Box").port.toInt() == 2222 }
        assertNull(site("Box").hostKeySha256)
        assertEquals("pw1", KeystoreSecretStore(app).get("site.${pinned.id}.password"))
    }

    @Test fun duplicateAndDelete() {
        rule.addServer("Box", "box.example", 22, "alice", "pw1")
        val id = site("Box").id
        rule.siteMenu("Box", "Duplicate")
        rule.waitForTag("site_Box copy")
        rule.waitForText("Duplicated. Open the copy to enter its password or key.")

        rule.siteMenu("Box", "Delete")
        rule.onNodeWithText("Delete").performClick()
        rule.until { core.sites().size == 1 && KeystoreSecretStore(app).get("site.$id.password") == null }
        assertEquals(listOf("Box copy"), core.sites().map { it.name })
    }

    @Test fun aboutShowsTheCoreVersion() {
        rule.onNodeWithTag("tab_About").performClick()
        rule.onNodeWithText("Version ${org.zenvono.core.version()}").assertIsDisplayed()
        assertEquals("0.1.0-standin", org.zenvono.core.version())
    }
}
