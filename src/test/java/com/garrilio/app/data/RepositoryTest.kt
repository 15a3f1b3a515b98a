/*
 * Checks Repository's rules against an in-process GreenMail and the app's Room cache. Each test
 * gets a fresh TestMail with the "me" mailbox and its role folders, adds the account through the
 * repository, and delivers mail straight into server folders. It then compares the server's
 * folders (serverSubjects) with the cached rows (rows). fails runs a suspending block and asserts
 * on its exception message, so both a success and a different error fail the check.
 */
package com.garrilio.app.data

import com.garrilio.app.TestMail
import com.garrilio.app.TestMail.Companion.PASSWORD
import jakarta.mail.Flags
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's rules, through Repository, against GreenMail and Room. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val me = "me@example.com"
    /**
     * lateinit because TestMail is made per test in setUp, after Robolectric has created that
     * test's App.
     */
    private lateinit var mail: TestMail
    /**
     * A getter rather than a stored value, so it always reads the current test's TestMail.
     */
    private val repo get() = mail.repo

    @Before fun setUp() { mail = TestMail().apply { user(me) } }
    @After fun tearDown() = mail.stop()

    /**
     * If the block returns normally, e is null and its message cannot equal the expected one, so
     * the assertion fails.
     */
    private fun fails(message: String, block: suspend () -> Unit) {
        val e = runCatching { runBlocking { block() } }.exceptionOrNull()
        assertEquals(message, e?.message)
    }

    @Test fun addAccount() = runBlocking {
        fails("Enter the email address and the app password") { repo.addAccount(" ", PASSWORD, "Me") }
        fails("Enter the email address and the app password") { repo.addAccount(me, "  ", "Me") }
        val id = mail.account(me)
        // The upper-case form of an existing address is refused, so addresses compare regardless
        // of case.
        fails("That mailbox has already been added") { repo.addAccount("ME@example.com", PASSWORD, "Me") }
        mail.user("other@example.com")
        // Any failure will do here; the next assertion shows that no account was saved for the
        // wrong password.
        assertTrue(runCatching { repo.addAccount("other@example.com", "wrong", "O") }.isFailure)
        val accounts = repo.db.accounts().all()
        assertEquals(listOf(me), accounts.map { it.email })
        // The stored password differs from the plain text, yet Crypto.decrypt gives it back.
        assertNotEquals(PASSWORD, accounts[0].encPassword)
        assertEquals(PASSWORD, Crypto.decrypt(accounts[0].encPassword))
        // Folder names from TestMail.user map to roles: INBOX to INBOX, Sent to SENT, Drafts to
        // DRAFTS, All Mail to ALL, Spam to SPAM, Trash to TRASH.
        val folders = repo.db.folders().observe(id).first().associate { it.fullName to it.role }
        assertEquals(mapOf("INBOX" to "INBOX", "Sent" to "SENT", "Drafts" to "DRAFTS", "All Mail" to "ALL",
            "Spam" to "SPAM", "Trash" to "TRASH"), folders)
        // Over the network, a plain server that offers no STARTTLS gets no login.
        repo.testServer = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .first { it is Inet4Address && !it.isLoopbackAddress }.hostAddress
        // Only the address differs from the earlier successful add: the same GreenMail reached
        // through a non-loopback IPv4 address of this machine.
        fails("STARTTLS required but not supported by server") { repo.addAccount("other@example.com", PASSWORD, "O") }
    }

    @Test fun syncFolder() = runBlocking {
        mail.deliver(me, "old", minutesAgo = 60)
        mail.deliver(me, "newest", minutesAgo = 1)
        val gone = mail.deliver(me, "middle", minutesAgo = 30)
        val id = mail.account(me)
        // Rows are ordered by received time: newest (1 minute ago), middle (30), old (60).
        assertEquals(emptyList<Any>(), repo.syncFolder(id, "INBOX", 50)) // the first sync only sets the mark
        assertEquals(listOf("newest", "middle", "old"), mail.rows(id).map { it.subject })

        // Moving middle away on the server between syncs must remove its cached row.
        mail.folder(me).moveMessage(gone, mail.folder(me, "Trash"))
        mail.deliver(me, "read elsewhere", seen = true)
        mail.deliver(me, "fresh")
        repo.db.blocked().insert(BlockedEntity("pest@example.com"))
        mail.deliver(me, "from a pest", from = "Pest@Example.COM")
        // Of the new deliveries only fresh is reported: the seen one is cached but not reported,
        // and the blocked sender, matched whatever its case, is moved to Spam and neither cached
        // nor reported.
        assertEquals(listOf("fresh"), repo.syncFolder(id, "INBOX", 50).map { it.subject })
        assertEquals(setOf("newest", "old", "read elsewhere", "fresh"), mail.rows(id).map { it.subject }.toSet())
        assertEquals(listOf("from a pest"), mail.serverSubjects(me, "Spam"))
        assertEquals(emptyList<Any>(), repo.syncFolder(id, "INBOX", 50)) // nothing new since

        val empty = "empty@example.com" // a mailbox empty at its first sync still reports its first mail
        mail.user(empty)
        val emptyId = mail.account(empty)
        // An empty inbox's first sync returns nothing, yet the next one still reports the first
        // mail that arrives.
        assertEquals(emptyList<Any>(), repo.syncFolder(emptyId, "INBOX", 50))
        mail.deliver(empty, "first ever")
        assertEquals(listOf("first ever"), repo.syncFolder(emptyId, "INBOX", 50).map { it.subject })
    }

    @Test fun deleteAndFlags() = runBlocking {
        mail.deliver(me, "keep")
        mail.deliver(me, "bin", minutesAgo = 5)
        val id = mail.account(me)
        repo.syncFolder(id, "INBOX", 50)
        // Rows come newest first, so keep (delivered now) destructures before bin (5 minutes ago).
        val (keep, bin) = mail.rows(id)

        repo.setSeen(listOf(keep), true)
        repo.setStar(listOf(keep), true)
        with(mail.rows(id).first()) { assertTrue(seen && flagged) }
        val flags = mail.folder(me).messages.single { it.uid == keep.uid }.flags
        assertTrue(flags.contains(Flags.Flag.SEEN) && flags.contains(Flags.Flag.FLAGGED))
        repo.setStar(listOf(keep), false)
        // keep was appended first, so messages[0] on the server is keep.
        assertTrue(!mail.rows(id).first().flagged && !mail.folder(me).messages[0].isSet(Flags.Flag.FLAGGED))

        // Deleting from INBOX moves the message to Trash on the server and drops its cached row.
        repo.delete(listOf(bin))
        assertEquals(listOf("keep"), mail.rows(id).map { it.subject })
        assertEquals(listOf("keep"), mail.serverSubjects(me))
        assertEquals(listOf("bin"), mail.serverSubjects(me, "Trash"))
        repo.syncFolder(id, "Trash", 50)
        // Trash is synced first so its rows exist; deleting rows already in Trash removes them
        // from the server and from the cache.
        repo.delete(mail.rows(id, "Trash"))
        assertEquals(emptyList<String>(), mail.serverSubjects(me, "Trash"))
        assertEquals(emptyList<Any>(), mail.rows(id, "Trash"))
    }

    @Test fun archiveAndSpam() = runBlocking {
        mail.deliver(me, "to archive")
        mail.deliver(me, "to spam", minutesAgo = 5)
        val id = mail.account(me)
        repo.syncFolder(id, "INBOX", 50)
        val (archived, spam) = mail.rows(id)
        repo.archive(listOf(archived))
        repo.reportSpam(listOf(spam))
        assertEquals(emptyList<Any>(), mail.rows(id))
        assertEquals(listOf("to archive"), mail.serverSubjects(me, "All Mail"))
        assertEquals(listOf("to spam"), mail.serverSubjects(me, "Spam"))

        val bare = "bare@example.com"
        // This mailbox has Trash but no All Mail or Spam, so archive and reportSpam have no target
        // and must fail without moving anything.
        mail.user(bare, folders = listOf("Trash"))
        mail.deliver(bare, "stays")
        val bareId = mail.account(bare)
        repo.syncFolder(bareId, "INBOX", 50)
        val rows = mail.rows(bareId)
        fails("This mailbox has no All Mail folder to archive into") { repo.archive(rows) }
        fails("This mailbox has no Spam folder") { repo.reportSpam(rows) }
        assertEquals(listOf("stays"), mail.rows(bareId).map { it.subject })
        assertEquals(listOf("stays"), mail.serverSubjects(bare))
    }

    @Test fun block() = runBlocking {
        mail.deliver(me, "spammy", from = "Pest@Example.com")
        mail.deliver(me, "fine", minutesAgo = 5)
        val id = mail.account(me)
        repo.syncFolder(id, "INBOX", 50)
        // The padded, upper-case address is stored trimmed and in lower case, and cached mail from
        // that sender moves to Spam on the server.
        repo.block(" PEST@example.com ")
        assertEquals(listOf("pest@example.com"), repo.db.blocked().addresses())
        assertEquals(listOf("fine"), mail.rows(id).map { it.subject })
        assertEquals(listOf("fine"), mail.serverSubjects(me))
        assertEquals(listOf("spammy"), mail.serverSubjects(me, "Spam"))
        // A bare name without a domain is refused with this message.
        fails("That is not an email address") { repo.block("pest") }
        // unblock normalises the same way, so a padded, differently cased form removes the entry.
        repo.unblock(" Pest@Example.COM ")
        assertEquals(emptyList<String>(), repo.db.blocked().addresses())
    }
}
