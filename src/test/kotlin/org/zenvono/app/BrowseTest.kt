package org.zenvono.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Browsing, selecting and changing remote files over SFTP, and the log while connected. */
@RunWith(AndroidJUnit4::class)
class BrowseTest {
    @get:Rule(order = 0) val fresh = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var srv: TestSftpServer

    @Before fun connect() {
        srv = TestSftpServer()
        Files.createDirectories(srv.root.resolve("docs/inner"))
        Files.createDirectories(srv.root.resolve("empty"))
        Files.writeString(srv.root.resolve("docs/inner/x.txt"), "x")
        Files.write(srv.root.resolve("docs/big.bin"), ByteArray(1000))
        Files.writeString(srv.root.resolve("docs/a.txt"), "abc")
        rule.addServer("S", "127.0.0.1", srv.port, srv.user, srv.password)
        rule.connect("S", trust = "Unknown host key")
    }

    @After fun stop() = srv.close()

    /** The names the browser lists, in order (the list composes only the rows on screen). */
    private fun entries() = rule.model.browser.value!!.visible.map { it.name }

    private fun back() {
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun select(name: String) = rule.onNodeWithTag("entry_$name").performTouchInput { longClick() }

    private fun more(action: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText(action).performClick()
    }

    @Test fun openGoUpRefreshSearchAndSort() {
        rule.onNodeWithTag("entry_docs").performClick()
        rule.waitForTag("entry_big.bin")
        assertEquals(listOf("inner", "a.txt", "big.bin"), entries())
        rule.onNodeWithText("Root").performClick()
        rule.waitForTag("entry_empty")
        rule.onNodeWithTag("entry_docs").performClick()
        rule.waitForTag("entry_inner")
        rule.onNodeWithTag("entry_inner").performClick()
        rule.waitForTag("entry_x.txt")
        back()
        rule.waitForTag("entry_big.bin")

        Files.writeString(srv.root.resolve("docs/new.txt"), "n")
        rule.onNodeWithTag("entries").performTouchInput { down(Offset(centerX, top + 5)); repeat(30) { moveBy(Offset(0f, 10f), 16) }; up() }
        rule.until { "new.txt" in entries() }

        rule.onNodeWithContentDescription("Sort").performClick()
        rule.onNodeWithText("Sort by size").performClick()
        rule.until { entries() == listOf("inner", "big.bin", "a.txt", "new.txt") }
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithTag("search_field").performTextReplacement("BIG")
        rule.until { entries() == listOf("big.bin") }
        back()
        rule.until { entries().size == 4 }

        back()
        rule.waitForTag("entry_empty")
        rule.onNodeWithTag("entry_empty").performClick()
        rule.waitForText("This folder is empty.")
    }

    @Test fun selectCreateRenameDeleteAndDetails() {
        rule.onNodeWithTag("entry_docs").performClick()
        rule.waitForTag("entry_a.txt")
        select("a.txt")
        rule.onNodeWithText("1 selected").assertIsDisplayed()
        more("Select all")
        rule.onNodeWithText("3 selected").assertIsDisplayed()
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.waitForTag("new_folder_fab")

        rule.onNodeWithTag("new_folder_fab").performClick()
        rule.onNodeWithTag("name_field").performTextReplacement("made")
        rule.onNodeWithText("Create").performClick()
        rule.waitForTag("entry_made")
        select("made")
        more("Rename")
        rule.onNodeWithTag("name_field").performTextReplacement("renamed")
        rule.onNode(hasText("Rename") and hasClickAction()).performClick()
        rule.waitForTag("entry_renamed")
        assertTrue(Files.isDirectory(srv.root.resolve("docs/renamed")))

        select("a.txt")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("This can't be undone.").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForGone("a.txt")
        select("inner")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("This is a folder. It and everything in it will be deleted from the server.").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        rule.until { entries() == listOf("renamed", "big.bin") }
        assertFalse(Files.exists(srv.root.resolve("docs/inner")) || Files.exists(srv.root.resolve("docs/a.txt")))

        rule.onNodeWithTag("entry_big.bin").performClick()
        rule.waitForText("/docs/big.bin")
        rule.onNodeWithText("File").assertIsDisplayed()
        rule.onNodeWithText("1000 B (1000 bytes)").assertIsDisplayed()
        rule.onNodeWithText("Permissions").assertExists()
        rule.onNodeWithText("Copy path").performClick()
        assertEquals("/docs/big.bin", clipboardText)
    }

    @Test fun logWhileConnectedAndDeletingTheBrowsedServer() {
        rule.onNodeWithTag("tab_Log").performClick()
        rule.waitForText("* SFTP session open", substring = true)
        rule.onNodeWithContentDescription("Copy").performClick()
        assertTrue(clipboardText!!.contains("* Connecting to 127.0.0.1:${srv.port}"))

        rule.onNodeWithTag("tab_Servers").performClick()
        val held = CountDownLatch(1).also { srv.held["docs"] = it }
        rule.onNodeWithTag("entry_docs").performClick()
        rule.backToSites()
        rule.siteMenu("S", "Delete")
        rule.onNodeWithText("Delete").performClick()
        rule.until { rule.model.browser.value == null }
        assertNull(rule.model.browser.value)

        // the listing still running on the closed connection ends after another site opens, and is dropped
        rule.waitForGone("Log copied")
        rule.addServer("T", "127.0.0.1", srv.port, srv.user, srv.password)
        rule.connect("T", trust = "Unknown host key")
        rule.waitForTag("entry_docs")
        held.countDown()
        rule.until { srv.sessions == 1 }
        rule.waitForIdle()
        assertEquals("/", rule.model.browser.value!!.path)
        assertEquals(listOf("docs", "empty"), entries())
    }
}
