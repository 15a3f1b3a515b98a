/*
 * Exercises MainViewModel with the real App against GreenMail, watching its state flows and snack
 * stream rather than a screen. Each test creates a TestMail and a view model and collects every
 * snackbar text into snacks. until idles Robolectric's main looper in a loop so that
 * viewModelScope work advances while IO runs on real threads, and fails after 20 seconds with the
 * snackbars seen so far. tearDown cancels the view model's scope before stopping the mail server.
 */
package com.garrilio.app.ui

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.garrilio.app.App
import com.garrilio.app.TestMail
import com.garrilio.app.TestMail.Companion.PASSWORD
import com.garrilio.app.TestMail.Companion.ROLE_FOLDERS
import com.icegreen.greenmail.util.GreenMailUtil
import jakarta.mail.Flags
import java.util.Date
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the user does through MainViewModel (with the real App) against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val me = "me@example.com"
    private lateinit var mail: TestMail
    private lateinit var vm: MainViewModel
    private val snacks = mutableListOf<String>()
    /**
     * Reads the current list on every access.
     */
    private val subjects get() = vm.messages.value.map { it.subject }
    /**
     * Assumes the top of the stack is a Compose screen; the cast throws otherwise.
     */
    private val draft get() = (vm.stack.last() as Screen.Compose).draft

    @Before fun setUp() {
        mail = TestMail()
        vm = MainViewModel(ApplicationProvider.getApplicationContext<App>())
        // The collector runs on viewModelScope, so snacks grows only while until or snack idles
        // the main looper.
        vm.viewModelScope.launch { vm.snack.collect { snacks += it } }
    }

    @After fun tearDown() {
        // The checks let tearDown run even when setUp failed part way.
        if (::vm.isInitialized) vm.viewModelScope.cancel()
        if (::mail.isInitialized) mail.stop()
    }

    /** Runs the main looper (viewModelScope) until [cond] holds; IO runs on real threads meanwhile. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs everything queued on the main looper, including viewModelScope continuations
            // posted by IO work.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; snackbar: $snacks" }
            // Gives the IO threads time before the next check.
            Thread.sleep(10)
        }
    }

    private fun snack(text: String) = until("snackbar \"$text\"") { text in snacks }

    /** Adds [email] as the Add account screen does; returns its id once its inbox shows [shown] messages. */
    private fun add(email: String, shown: Int = 0): Long {
        vm.addAccount(email, "Me", PASSWORD, "127.0.0.1")
        // A lambda, so each call reads the account id as it is then.
        val id = { vm.accountId.value }
        // Also waits for exactly shown messages, so shown must match the inbox or the wait times
        // out; 0 fits an empty inbox.
        until("$email added") { !vm.busy && vm.account(id())?.email == email && vm.messages.value.size == shown }
        return id()
    }

    @Test fun mailboxListPagesNewestFirst() {
        mail.user(me)
        // mail i arrives i+1 minutes ago, so mail 0 is newest and mail 59 oldest, 60 in all.
        for (i in 59 downTo 0) mail.deliver(me, "mail $i", minutesAgo = i + 1)
        add(me, shown = 50)
        assertEquals((0 until 50).map { "mail $it" }, subjects)
        // canLoadMore(50) turns true only once the folder's total is known to exceed the 50 shown.
        until("a total of 60") { vm.canLoadMore(50) }
        vm.loadMore()
        until("the second page") { vm.messages.value.size == 60 }
        assertEquals("mail 59", subjects.last())
        // All 60 are loaded, so nothing remains.
        assertFalse(vm.canLoadMore(60))
        mail.deliver(me, "brand new")
        vm.refresh()
        until("the new mail on top") { subjects.firstOrNull() == "brand new" }
    }

    @Test fun allMailListsEveryInbox() {
        val you = "you@example.com"
        mail.user(me); mail.user(you)
        mail.deliver(me, "for me", minutesAgo = 1)
        mail.deliver(you, "for you", minutesAgo = 5)
        mail.deliver(you, "read one", minutesAgo = 10, seen = true)
        val meId = add(me, shown = 1)
        val youId = add(you, shown = 2)
        // ALL merges the inboxes newest first: for me (1 minute), for you (5), read one (10).
        vm.selectAccount(MainViewModel.ALL)
        until("the unified list") { vm.messages.value.size == 3 }
        assertEquals(listOf("for me", "for you", "read one"), subjects)
        assertEquals(listOf(meId, youId, youId), vm.messages.value.map { it.accountId })
        // read one is seen, so each account counts one unread.
        until("unread badges") { vm.inboxUnread.value == mapOf(meId to 1, youId to 1) }
    }

    @Test fun foldersAreCreatedAndDeleted() {
        val user = mail.user(me)
        add(me)
        val hostFolder = { n: String -> mail.greenMail.managers.imapHostManager.getFolder(user, n) }
        // A blank name only gives a snackbar; no folder is created.
        vm.createFolder("  ")
        snack("Type a name for the folder")
        vm.createFolder("Projects")
        until("Projects listed") { vm.folders.value.any { it.fullName == "Projects" } }
        snack("Folder \"Projects\" created")
        assertNotNull(hostFolder("Projects"))
        vm.selectFolder("Projects")
        vm.deleteCurrentFolder()
        until("Projects gone") { !vm.busy && vm.folders.value.none { it.fullName == "Projects" } }
        // Deleting the open folder returns the view to INBOX.
        assertEquals("INBOX", vm.folder.value)
        assertNull(hostFolder("Projects"))
    }

    @Test fun markUnreadAndMove() {
        // Receipts is added to the role folders as a target for moveTo.
        mail.user(me, folders = ROLE_FOLDERS + "Receipts")
        mail.deliver(me, "read me", seen = true)
        mail.deliver(me, "move me", minutesAgo = 5)
        add(me, shown = 2)
        // read me arrived now and move me 5 minutes ago, so this order holds.
        val (read, move) = vm.messages.value
        vm.markSeen(listOf(read), false)
        until("unread here and there") {
            // Marking unread must reach the cache and the server; read me was appended first, so
            // it is the server's messages[0].
            !vm.busy && !vm.messages.value[0].seen && !mail.folder(me).messages[0].flags.contains(Flags.Flag.SEEN)
        }
        vm.moveTo(listOf(move), vm.folders.value.single { it.fullName == "Receipts" })
        snack("Moved to Receipts")
        until("the list without it") { subjects == listOf("read me") }
        assertEquals(listOf("read me"), mail.serverSubjects(me))
        assertEquals(listOf("move me"), mail.serverSubjects(me, "Receipts"))
    }

    @Test fun sendSaveDraftAndMailto() {
        mail.user(me)
        val id = add(me)
        vm.send(Draft(id, to = "friend@example.com", subject = "Lunch", body = "Noon?"))
        snack("Sent")
        // The first snackbar is the progress text, shown before Sent.
        assertEquals("Sending…", snacks.first())
        // Holds what GreenMail's SMTP server accepted, so the message really went out.
        val got = mail.greenMail.receivedMessages.single()
        assertEquals("Lunch" to "friend@example.com", got.subject to got.allRecipients.single().toString())

        val bad = Draft(id, subject = "To nobody")
        vm.push(Screen.Compose(bad))
        vm.send(bad)
        snack("Add at least one recipient")
        // A refused send leaves the Compose screen on top.
        assertEquals(Screen.Compose(bad), vm.stack.last())
        vm.pop()

        vm.handleMailto(Uri.parse("mailto:a@b.c?subject=Hi"))
        assertEquals(Draft(id, to = "a@b.c", subject = "Hi"), draft)
        vm.saveDraft(draft)
        snack("Draft saved")
        // Saving pops the Compose screen, leaving only Mailbox.
        assertEquals(Screen.Mailbox, vm.stack.single())
        assertEquals(listOf("Hi"), mail.serverSubjects(me, "Drafts"))
    }

    @Test fun replyReplyAllAndForward() {
        mail.user(me)
        mail.folder(me).appendMessage(GreenMailUtil.newMimeMessage(PLANS), Flags(), Date())
        add(me, shown = 1)
        val m = vm.messages.value.single()
        val b = runBlocking { vm.loadBody(m) }

        vm.reply(m, b, all = false)
        with(draft) {
            assertEquals("Re: Plans", subject)
            assertEquals("Ann <ann@example.com>", to)
            assertTrue(body, body.contains("wrote:\n> See you at noon"))
            // In-Reply-To is the message's Message-ID; References is its old References followed
            // by that ID.
            assertEquals("<plans@example.com>" to "<older@example.com> <plans@example.com>", inReplyTo to references)
        }
        vm.reply(m.copy(subject = "RE: Plans"), b, all = true)
        with(draft) {
            assertEquals("RE: Plans", subject)
            assertEquals("Ann <ann@example.com>, bob@example.com", to)
            assertEquals("carol@example.com", cc)
        }
        vm.forward(m, b)
        // The forward finishes asynchronously, so the test waits for its draft.
        until("the forward") { draft.subject.startsWith("Fwd:") }
        with(draft) {
            assertEquals("Fwd: Plans", subject)
            assertTrue(body, body.contains("Forwarded message") && body.contains("See you at noon"))
            val a = attachments.single()
            assertEquals("notes.txt" to "bring cake", a.name to a.file.readText().trim())
        }
        vm.forward(m.copy(subject = "Fwd: Plans"), b)
        // Mailbox plus the four Compose screens pushed by reply, reply all and the two forwards;
        // the second keeps its Fwd: subject unprefixed.
        until("the second forward") { vm.stack.size == 5 }
        assertEquals("Fwd: Plans", draft.subject)
    }

    @Test fun searchNewestFirst() {
        mail.user(me)
        mail.deliver(me, "picnic plans", minutesAgo = 60, folder = "All Mail")
        mail.deliver(me, "picnic moved", minutesAgo = 1, folder = "All Mail")
        mail.deliver(me, "other", folder = "All Mail")
        add(me)
        vm.search("picnic")
        until("results") { vm.searchResults != null && !vm.busy }
        // Newest first: picnic moved (1 minute) before picnic plans (60); other does not match.
        assertEquals(listOf("picnic moved", "picnic plans"), vm.searchResults!!.map { it.subject })
        vm.search("  ")
        // A blank query is ignored at once: the previous results stay and nothing is busy.
        assertTrue(!vm.busy && vm.searchResults!!.size == 2)
        vm.clearSearch()
        vm.search("zebra")
        until("no results") { vm.searchResults != null && !vm.busy }
        // After clearSearch a query with no match gives an empty list, not null.
        assertEquals(emptyList<Any>(), vm.searchResults)
    }

    @Test fun removeAccountDropsItsMail() {
        mail.user(me)
        mail.deliver(me, "cached")
        // Added underneath so that one refresh (one prefetch) runs: vm.addAccount runs two, and a late one
        // can cache the body again after the removal.
        val id = runBlocking { mail.account(me) }
        // The cached body of the message with UID 1 in INBOX, read straight from the database.
        val body = { runBlocking { mail.repo.db.bodies().get(id, "INBOX", 1) } }
        // The quiet refresh must have finished and cached the body, so removal is tested against a
        // cached body.
        until("the body prefetched") { !vm.busy && vm.quietJob?.isCompleted == true && body() != null }
        vm.removeAccount(id)
        // Removal leaves no accounts and resets the selected id to -1.
        until("no account") { vm.accounts.value?.isEmpty() == true && vm.accountId.value == -1L && !vm.busy }
        runBlocking {
            assertEquals(emptyList<Any>(), mail.rows(id))
            assertEquals(emptyList<Any>(), mail.repo.db.folders().observe(id).first())
        }
        // Removal drops the account's cached bodies too.
        assertNull(body())
    }
}

/** Threading headers, two To and two Cc (one mine), an attachment. */
private val PLANS = """
From: Ann <ann@example.com>
To: me@example.com, bob@example.com
Cc: carol@example.com, Me@Example.com
Subject: Plans
Message-ID: <plans@example.com>
References: <older@example.com>
MIME-Version: 1.0
Content-Type: multipart/mixed; boundary="b"

--b
Content-Type: text/plain

See you at noon
--b
Content-Type: text/plain; name="notes.txt"
Content-Disposition: attachment; filename="notes.txt"

bring cake
--b--
""".trimStart().replace("\n", "\r\n")
