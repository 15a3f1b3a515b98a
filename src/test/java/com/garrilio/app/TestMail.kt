package com.garrilio.app

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.garrilio.app.data.Repository
import com.garrilio.app.data.addAccount
import com.garrilio.stubs.AndroidKeyStoreStub
import com.icegreen.greenmail.Managers
import com.icegreen.greenmail.imap.ImapHandler
import com.icegreen.greenmail.server.AbstractServer
import com.icegreen.greenmail.smtp.SmtpServer
import com.icegreen.greenmail.store.MailFolder
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.Flags
import java.net.Socket
import java.util.Date
import kotlinx.coroutines.flow.first

/**
 * Shared test set-up: installs the Keystore stand-in, starts an in-process GreenMail on all of this machine's
 * addresses with plain IMAP 3143 and SMTP 3025 (the ports Repository.testServer means), and makes a Repository
 * pointed at it on 127.0.0.1.
 * Create one in @Before and call [stop] in @After. [user] adds a mailbox with the role folders by name
 * (Sent, Drafts, Trash, Spam, All Mail) unless told otherwise; [deliver] puts a message straight into a folder.
 */
class TestMail {
    val greenMail = FastGreenMail()
    val repo: Repository
    private val users = HashMap<String, GreenMailUser>()

    init {
        AndroidKeyStoreStub.install()
        // Another test JVM on this machine may hold the fixed ports for a while: wait for them.
        var tries = 0
        while (true) {
            try { greenMail.start(); break } catch (e: IllegalStateException) {
                greenMail.stop()
                if (++tries >= 60) throw e
                Thread.sleep(1000)
            }
        }
        repo = ApplicationProvider.getApplicationContext<App>().repo.apply { testServer = "127.0.0.1" }
    }

    fun user(email: String, folders: List<String> = ROLE_FOLDERS, password: String = PASSWORD): GreenMailUser =
        greenMail.setUser(email, email, password).also { u ->
            users[email] = u
            folders.forEach { greenMail.managers.imapHostManager.createMailbox(u, it) }
        }

    /** Adds [email] (a [user] already) to the app the way the Add account screen does; returns the account id. */
    suspend fun account(email: String): Long = repo.addAccount(email, PASSWORD, "Test")

    fun folder(email: String, name: String = "INBOX"): MailFolder =
        greenMail.managers.imapHostManager.getFolder(users.getValue(email), name)

    /** Appends a message received [minutesAgo] minutes ago; returns its UID. */
    fun deliver(to: String, subject: String, from: String = "friend@example.com", minutesAgo: Int = 0,
                folder: String = "INBOX", seen: Boolean = false): Long {
        val msg = GreenMailUtil.newMimeMessage("From: $from\r\nTo: $to\r\nSubject: $subject\r\n\r\nHello\r\n")
        val flags = if (seen) Flags(Flags.Flag.SEEN) else Flags()
        return folder(to, folder).appendMessage(msg, flags, Date(System.currentTimeMillis() - minutesAgo * 60_000L))
    }

    /** Subjects of a folder on the server. */
    fun serverSubjects(email: String, folder: String = "INBOX"): List<String> =
        folder(email, folder).messages.map { it.mimeMessage.subject }

    /** The app's cached rows of a folder, as the mailbox list shows them. */
    suspend fun rows(accountId: Long, folder: String = "INBOX") =
        repo.db.messages().observeFolder(accountId, folder, 100).first()

    fun stop() {
        repo.db.close()
        greenMail.stop()
        // Lifecycle's AndroidViewModelFactory keeps the first Application it is given in a static, and Robolectric
        // makes a new App for every test: without this, a later test's view model would get this test's App.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        // FileProvider caches each authority's roots in a static too, which would point at this test's cache folder.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
    }

    /** GreenMail with TCP_NODELAY on accepted sockets: about 40 ms less per IMAP command (Nagle + delayed ACK). */
    class FastGreenMail : GreenMail(ServerSetupTest.SMTP_IMAP) {
        override fun createServices(config: Array<ServerSetup>, mgr: Managers): Map<String, AbstractServer> = mapOf(
            "smtp" to object : SmtpServer(ServerSetupTest.SMTP.createCopy(ANY), mgr) {
                override fun handleClientSocket(s: Socket) { s.tcpNoDelay = true; super.handleClientSocket(s) }
            },
            "imap" to object : AbstractServer(ServerSetupTest.IMAP.createCopy(ANY), mgr) {
                override fun createProtocolHandler(s: Socket) = ImapHandler(managers.userManager, managers.imapHostManager, s)
                override fun handleClientSocket(s: Socket) { s.tcpNoDelay = true; super.handleClientSocket(s) }
            },
        )
    }

    companion object {
        const val PASSWORD = "app-password"
        val ROLE_FOLDERS = listOf("Sent", "Drafts", "Trash", "Spam", "All Mail")
        /** Every address of this machine, so that a test can also reach the servers over the network. */
        const val ANY = "0.0.0.0"
    }
}
