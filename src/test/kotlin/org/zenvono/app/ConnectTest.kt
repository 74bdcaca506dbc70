package org.zenvono.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.zenvono.core.ZenvonoException

/** Connecting and trusting over SFTP, FTPS and FTP against real servers on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class ConnectTest {
    @get:Rule(order = 0) val fresh = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val core get() = app.backend.core

    @Test fun sftpPasswordTrustsTheHostKeyOnceThenOpensAtTheStartFolder(): Unit = TestSftpServer().use { srv ->
        Files.createDirectories(srv.root.resolve("docs/deep"))
        Files.writeString(srv.root.resolve("top.txt"), "x")
        rule.addServer("S", "127.0.0.1", srv.port, srv.user, srv.password)
        rule.onNodeWithTag("site_S").performClick()
        rule.waitForText("Unknown host key")
        rule.onNodeWithText(srv.fingerprint, substring = true).assertIsDisplayed()
        rule.onNodeWithTag("trust_accept").performClick()
        rule.waitForTag("entry_top.txt")
        assertEquals(srv.fingerprint, core.sites().single().hostKeySha256)
        assertNotNull(core.sites().single().lastConnectedUnix)
        rule.backToSites()

        rule.siteMenu("S", "Edit")
        rule.onNodeWithText("Start browsing at").performScrollTo().performTextReplacement("/docs")
        rule.onNodeWithTag("save_site").performClick()
        rule.waitForTag("site_S")
        rule.connect("S")
        rule.waitForTag("entry_deep")
        assertEquals("/docs", rule.model.browser.value!!.path)
    }

    @Test fun sftpSignsInWithAGeneratedKey(): Unit = TestSftpServer().use { srv ->
        Files.writeString(srv.root.resolve("keyed.txt"), "x")
        rule.onNodeWithTag("add_site").performClick()
        rule.onNodeWithTag("auth_SSH key").performScrollTo().performClick()
        rule.type("field_name", "K")
        rule.type("field_host", "127.0.0.1")
        rule.type("field_port", srv.port.toString())
        rule.type("field_user", srv.user)
        rule.onNodeWithTag("generate_key").performScrollTo().performClick()
        rule.until { rule.textOfTag("public_key") != null }
        srv.authorizedKeys += PublicKeyEntry.parsePublicKeyEntry(rule.textOfTag("public_key")).resolvePublicKey(null, null, null)
        rule.onNodeWithTag("save_site").performClick()
        rule.waitForTag("site_K")
        rule.connect("K", trust = "Unknown host key")
        rule.waitForTag("entry_keyed.txt")
    }

    @Test fun ftpsAsksToTrustTheCertificateAndPlainFtpWarns(): Unit = TestFtpServer().use { srv ->
        Files.writeString(srv.root.resolve("hello.txt"), "hi")
        rule.addServer("E", "127.0.0.1", srv.port, srv.user, srv.password, protocol = "FTPS (explicit)")
        rule.addServer("I", "127.0.0.1", srv.implicitPort, srv.user, srv.password, protocol = "FTPS (implicit)")
        rule.addServer("P", "127.0.0.1", srv.port, srv.user, srv.password, protocol = "FTP")
        for (name in listOf("E", "I")) {
            rule.connect(name, trust = "Untrusted certificate")
            rule.waitForTag("entry_hello.txt")
            rule.onNodeWithText("Not encrypted", substring = true).assertDoesNotExist()
            rule.backToSites()
        }
        assertTrue(core.sites().filter { it.name != "P" }.all { it.certificateSha256!!.matches(Regex("([0-9A-F]{2}:){31}[0-9A-F]{2}")) })
        rule.connect("P")
        rule.waitForTag("entry_hello.txt")
        rule.onNodeWithText("Not encrypted", substring = true).assertIsDisplayed()
    }

    @Test fun wrongPasswordIsLoggedAndAChangedHostKeyCanBeDismissed() {
        val first = TestSftpServer()
        val port = first.port
        rule.addServer("S", "127.0.0.1", port, first.user, first.password)
        rule.addServer("Bad", "127.0.0.1", port, first.user, "wrong")
        core.trustHostKey(core.sites().single { it.name == "Bad" }.id, first.fingerprint)
        rule.onNodeWithTag("site_Bad").performClick()
        rule.waitForText("Sign-in failed. Check the username and the password or key.")
        rule.onNodeWithTag("tab_Log").performClick()
        rule.waitForText("Signing in as alice with a password", substring = true)
        rule.onNodeWithText(" ! Auth", substring = true).assertExists()
        rule.onNodeWithTag("tab_Servers").performClick()

        rule.connect("S", trust = "Unknown host key")
        val pinned = first.fingerprint
        first.close()
        rule.backToSites()
        TestSftpServer(port = port).use { second ->
            rule.onNodeWithTag("site_S").performClick()
            rule.waitForText("Host key changed")
            rule.onNodeWithText("Saved before: $pinned").assertIsDisplayed()
            rule.onNodeWithText(second.fingerprint, substring = true).assertIsDisplayed()
            rule.onNodeWithText("Cancel").performClick()
            rule.waitForGone("Host key changed")
            assertEquals(pinned, core.sites().single { it.name == "S" }.hostKeySha256)
        }
    }

    @Test fun failuresHaveCodesOfTheirOwn(): Unit = TestFtpServer().use { srv ->
        fun code(block: () -> Unit) = (runCatching(block).exceptionOrNull() as ZenvonoException.Failed).code
        rule.addServer("Closed", "127.0.0.1", freePort(), "u", "p", protocol = "FTP")
        rule.addServer("Nowhere", "nowhere.invalid", 21, "u", "p", protocol = "FTP")
        rule.addServer("BadLogin", "127.0.0.1", srv.port, srv.user, "nope", protocol = "FTP")
        rule.addServer("Ok", "127.0.0.1", srv.port, srv.user, srv.password, protocol = "FTP")
        val ids = core.sites().associate { it.name to it.id }
        assertEquals("connection_refused", code { core.connect(ids.getValue("Closed")) })
        assertEquals("unknown_host", code { core.connect(ids.getValue("Nowhere")) })
        assertEquals("auth_failed", code { core.connect(ids.getValue("BadLogin")) })
        assertTrue(core.connectLog(ids.getValue("BadLogin")).any { it.text == "PASS ****" })
        assertTrue(core.connectLog(ids.getValue("BadLogin")).none { it.text.contains("nope") })
        core.connect(ids.getValue("Ok")).use { conn ->
            assertEquals("not_found", code { conn.stat("/missing") })
            assertEquals("not_found", code { conn.delete("/missing") })
        }
        assertNull(core.sites().single { it.name == "Closed" }.lastConnectedUnix)
    }
}
