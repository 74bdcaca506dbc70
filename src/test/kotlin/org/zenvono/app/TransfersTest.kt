package org.zenvono.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.zenvono.core.TransferDirection
import org.zenvono.core.TransferState

/** Downloads, uploads, pause, resume, cancel, the Transfers tab and the notification. */
@RunWith(AndroidJUnit4::class)
class TransfersTest {
    @get:Rule(order = 0) val fresh = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val downloads get() = app.backend.downloadDir("S")
    private fun transfers() = rule.model.transfers.value
    private fun select(vararg names: String) = names.forEach { rule.onNodeWithTag("entry_$it").performTouchInput { longClick() } }
    private fun bytes(n: Int) = ByteArray(n) { (it % 251).toByte() }
    private fun tab(name: String) = rule.onNodeWithTag("tab_$name").performClick()

    /** Adds server "S" and opens it. */
    private fun open(port: Int, user: String, password: String, protocol: String, trust: String?) {
        rule.addServer("S", "127.0.0.1", port, user, password, protocol)
        rule.connect("S", trust)
    }

    @Test fun downloadAFileTwiceOverSftpThenOpenAndSaveACopy(): Unit = TestSftpServer().use { srv ->
        Files.write(srv.root.resolve("a.txt"), bytes(5000))
        open(srv.port, srv.user, srv.password, "SFTP", "Unknown host key")
        repeat(2) {
            rule.waitForTag("entry_a.txt")
            rule.onNodeWithTag("entry_a.txt").performClick()
            rule.waitForText("Copy path")
            rule.onNodeWithText("Download").performClick()
            rule.waitForText("Downloading a.txt")
            rule.until { transfers().size == it + 1 && transfers().all { t -> t.state == TransferState.Done } }
        }
        assertArrayEquals(bytes(5000), File(downloads, "a.txt").readBytes())
        assertArrayEquals(bytes(5000), File(downloads, "a (1).txt").readBytes())
        tab("Transfers")
        rule.waitForTag("open_a (1).txt")
        assertEquals(listOf("a (1).txt", "a.txt"), transfers().map { it.name })

        rule.onNodeWithTag("open_a (1).txt").performClick()
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(bytes(5000), app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        val copy = File(app.cacheDir, "copy.txt")
        rule.onAllNodesWithText("Save a copy")[0].performClick()
        val create = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        rule.waitForText("Saved a (1).txt")
        assertArrayEquals(bytes(5000), copy.readBytes())
    }

    @Test fun downloadTwoFilesAndAFolderOverFtps(): Unit = TestFtpServer().use { srv ->
        tree(srv.root)
        open(srv.port, srv.user, srv.password, "FTPS (explicit)", "Untrusted certificate")
        rule.waitForTag("entry_two.bin")
        select("dir", "one.bin", "two.bin")
        rule.onNodeWithContentDescription("Download").performClick()
        rule.waitForText("Downloading 3 items")
        rule.until { transfers().size == 5 && transfers().all { it.state == TransferState.Done } }
        for (path in listOf("one.bin", "two.bin", "dir/three.bin", "dir/sub/four.bin")) {
            assertArrayEquals(path, Files.readAllBytes(srv.root.resolve(path)), File(downloads, path).readBytes())
        }
        val folder = transfers().single { it.isFolder }
        assertEquals(setOf("three.bin", "four.bin"), transfers().filter { it.parentId == folder.id }.map { it.name }.toSet())
        assertEquals(transfers().map { it.id }.sortedDescending(), transfers().map { it.id })
    }

    @Test fun uploadTwoPickedDocuments(): Unit = TestSftpServer().use { srv ->
        Files.createDirectories(srv.root.resolve("in"))
        open(srv.port, srv.user, srv.password, "SFTP", "Unknown host key")
        rule.onNodeWithTag("entry_in").performClick()
        rule.waitForText("This folder is empty.")
        val picked = listOf("x.bin" to 3000, "y.bin" to 70_000).map { (name, size) ->
            val f = File(app.filesDir, "downloads/picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes(size)) }
            FileProvider.getUriForFile(app, "org.zenvono.app.files", f)
        }
        rule.onNodeWithTag("upload_fab").performClick()
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        val result = Intent().apply { clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, result)
        rule.waitForText("Uploading 2 files")
        rule.until { transfers().size == 2 && transfers().all { it.direction == TransferDirection.UPLOAD && it.state == TransferState.Done } }
        rule.waitForTag("entry_y.bin")
        rule.waitForTag("entry_x.bin")
        assertArrayEquals(bytes(70_000), Files.readAllBytes(srv.root.resolve("in/y.bin")))
        rule.until { File(app.cacheDir, "uploads").walk().none { it.isFile } }
    }

    @Test fun pauseResumeCancelBadgeNotificationAndClear(): Unit = TestFtpServer(rate = 100_000).use { srv ->
        Files.write(srv.root.resolve("big.bin"), bytes(500_000))
        open(srv.port, srv.user, srv.password, "FTP", null)
        rule.waitForTag("entry_big.bin")
        select("big.bin")
        rule.onNodeWithContentDescription("Download").performClick()
        rule.until { transfers().singleOrNull()?.let { it.state == TransferState.Running && it.doneBytes > 0u } == true }
        val service = Robolectric.buildService(TransferService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        rule.until { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE)?.startsWith("Downloading 1 file… ") == true } }

        tab("Transfers")
        rule.onNodeWithText("1", useUnmergedTree = true).assertExists()
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.until { transfers().single().state == TransferState.Paused }
        Thread.sleep(300)
        rule.waitForIdle()
        val stopped = transfers().single().doneBytes
        Thread.sleep(700)
        rule.waitForIdle()
        assertEquals(stopped, transfers().single().doneBytes)
        rule.onNodeWithContentDescription("Resume").performClick()
        rule.until(30_000) { transfers().single().state == TransferState.Done }
        assertArrayEquals(bytes(500_000), File(downloads, "big.bin").readBytes())
        rule.until { shadowOf(service).isStoppedBySelf }

        tab("Servers")
        select("big.bin")
        rule.onNodeWithContentDescription("Download").performClick()
        tab("Transfers")
        rule.until { transfers().size == 2 && transfers()[0].state == TransferState.Running }
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.until { transfers()[0].state == TransferState.Cancelled }
        assertEquals(0, rule.model.activeCount.value)
        rule.onNodeWithText("Clear finished").performClick()
        rule.waitForText("No transfers")
    }

    private fun tree(root: Path) {
        Files.createDirectories(root.resolve("dir/sub"))
        listOf("one.bin" to 10_000, "two.bin" to 1, "dir/three.bin" to 40_000, "dir/sub/four.bin" to 123).forEach { (path, size) ->
            Files.write(root.resolve(path), bytes(size))
        }
    }
}
