package org.zenvono.app

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.zenvono.ffi.FakeAndroidKeyStoreProvider

/**
 * Before the app starts (order 0, ahead of the compose rule): installs the stand-in AndroidKeyStore,
 * and drops two static caches that would carry the previous test's Application into this one:
 * lifecycle's AndroidViewModelFactory and FileProvider's path roots.
 */
class AppRule : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStoreProvider.install()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

val app: ZenvonoApp get() = ApplicationProvider.getApplicationContext()

/** Waits for [condition], running the main looper's posted work (the view model's coroutines) meanwhile. */
fun ComposeTestRule.until(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    until(timeoutMs) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 15_000) =
    until(timeoutMs) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForGone(text: String, timeoutMs: Long = 15_000) =
    until(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.type(tag: String, text: String) = onNodeWithTag(tag).performTextReplacement(text)

/** Opens the server's menu and picks [action] (Edit, Duplicate, Delete). */
fun ComposeTestRule.siteMenu(name: String, action: String) {
    onNodeWithContentDescription("Options for $name").performClick()
    onNodeWithText(action).performClick()
}

/** Adds a server through the editor; [protocol] is its chip label. */
fun ComposeTestRule.addServer(name: String, host: String, port: Int, user: String, password: String, protocol: String = "SFTP") {
    onNodeWithTag("add_site").performClick()
    onNodeWithTag("protocol_$protocol").performClick()
    type("field_name", name)
    type("field_host", host)
    type("field_port", port.toString())
    type("field_user", user)
    type("field_password", password)
    onNodeWithTag("save_site").performClick()
    waitForTag("site_$name")
}

/** The text of the node tagged [tag], or null while there is none. */
fun ComposeTestRule.textOfTag(tag: String): String? =
    onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString()

val AndroidComposeTestRule<*, MainActivity>.model: AppModel get() = ViewModelProvider(activity)[AppModel::class.java]

/** Taps the server and waits for its browser, trusting its key or certificate when [trust] names the dialog's title. */
fun ComposeTestRule.connect(name: String, trust: String? = null) {
    onNodeWithTag("site_$name").performClick()
    if (trust != null) {
        waitForText(trust)
        onNodeWithTag("trust_accept").performClick()
    }
    waitForTag("breadcrumbs")
}

fun ComposeTestRule.backToSites() {
    onNodeWithContentDescription("Back to sites").performClick()
    waitForTag("add_site")
}

val clipboardText: String?
    get() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
