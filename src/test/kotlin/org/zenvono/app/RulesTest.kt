package org.zenvono.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.zenvono.core.Entry
import org.zenvono.core.EntryKind
import org.zenvono.core.Protocol

/** The browser's and editor's rules, without a host. */
class RulesTest {
    private fun e(name: String, kind: EntryKind = EntryKind.FILE, size: Long = 0, at: Long = 0) =
        Entry(name, "/d/$name", kind, size.toULong(), at, null)

    @Test fun sortKeepsFoldersFirstAndFilterIgnoresCase() {
        val list = listOf(e("b.txt", size = 5, at = 1), e("Zed", EntryKind.DIR), e("a.txt", size = 9, at = 3), e("c.txt", size = 1, at = 2))
        assertEquals(listOf("Zed", "a.txt", "b.txt", "c.txt"), sortEntries(list, SortKey.NAME).map { it.name })
        assertEquals(listOf("Zed", "a.txt", "b.txt", "c.txt"), sortEntries(list, SortKey.SIZE).map { it.name })
        assertEquals(listOf("Zed", "a.txt", "c.txt", "b.txt"), sortEntries(list, SortKey.DATE).map { it.name })
        assertEquals(listOf("a.txt"), filterEntries(list, " A.T").map { it.name })
        assertEquals(4, filterEntries(list, " ").size)
    }

    @Test fun pathsAndCrumbs() {
        assertEquals("/a", joinPath("/", "a"))
        assertEquals("/a/b", joinPath("/a", "b"))
        assertEquals("/", parentPath("/a"))
        assertEquals("/a", parentPath("/a/b/"))
        assertEquals("/", parentPath("/"))
        assertEquals(listOf(Crumb("/", "/"), Crumb("a", "/a"), Crumb("b", "/a/b")), breadcrumbs("/a/b"))
        assertEquals(listOf(Crumb("/", "/")), breadcrumbs("/"))
    }

    @Test fun portFollowsTheProtocolUntilTyped() {
        val defaults = { p: Protocol -> if (p == Protocol.FTPS_IMPLICIT) 990 else 21 }
        val field = PortField("22", false).withProtocol(Protocol.FTPS_IMPLICIT, defaults)
        assertEquals(990, field.port())
        val typed = field.withText("2121").withProtocol(Protocol.FTP, defaults)
        assertEquals(2121, typed.port())
        assertNull(PortField("70000", true).port())
        assertNull(PortField("x", true).port())
    }

    @Test fun formatsAndMessages() {
        assertEquals("512 B", formatSize(512L))
        assertEquals("1.5 MB", formatSize((1536 * 1024).toULong()))
        assertEquals("1m 5s left", formatEta(65, 1))
        assertNull(formatEta(100, 0))
        assertEquals("odd failure", errorMessage("some_new_code", "odd failure"))
        assertEquals("Sign-in failed. Check the username and the password or key.", errorMessage("auth_failed", "x"))
    }
}
