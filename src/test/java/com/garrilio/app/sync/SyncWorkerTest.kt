/*
 * Runs SyncWorker directly against GreenMail with two accounts. One run syncs every inbox, moves
 * mail from blocked senders to Spam and posts one notification for the new mail across accounts,
 * then checks for updates. The update URL is a system property set before each test and cleared
 * after it. An UpdateServer whose release.json turns notifications off shows that the setting
 * outlasts the server and silences later runs.
 */
package com.garrilio.app.sync

import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.garrilio.app.App
import com.garrilio.app.TestMail
import com.garrilio.app.data.block
import com.garrilio.app.update.Remote
import com.garrilio.stubs.UpdateServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val me = "me@example.com"
    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var mail: TestMail

    @Before fun start() {
        System.setProperty("garrilio.updateUrl", "http://127.0.0.1:9") // nothing listens: the check fails at once
        mail = TestMail().apply { user(me) }
    }

    @After fun stop() {
        mail.stop()
        System.clearProperty("garrilio.updateUrl")
    }

    private fun sync() = runBlocking {
        // doWork is called directly inside runBlocking rather than through WorkManager; every run
        // must report success, including runs whose update check fails.
        assertEquals(Result.success(), TestListenableWorkerBuilder<SyncWorker>(app).build().doWork())
    }

    @Test fun syncsInboxesTellsOfNewMailThenChecksForUpdates() {
        val id = runBlocking { mail.account(me) }
        val otherId = runBlocking { mail.account(mail.user("other@example.com").email) }
        sync() // the first sync only marks what is there
        runBlocking { mail.repo.block("pest@example.com") }
        mail.deliver(me, "fresh", from = "Friend <friend@example.com>")
        mail.deliver(me, "junk", from = "pest@example.com")
        mail.deliver("other@example.com", "also fresh")
        sync()
        assertEquals(listOf("junk"), mail.serverSubjects(me, "Spam"))
        // The blocked sender's junk is not cached; only fresh remains.
        assertEquals(listOf("fresh"), runBlocking { mail.rows(id) }.map { it.subject })
        assertEquals(listOf("also fresh"), runBlocking { mail.rows(otherId) }.map { it.subject })
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notes = shadowOf(manager)
        // single(): both accounts' new mail shares one notification. The title counts fresh and
        // also fresh, and the text shows the display name from a From header rather than an
        // address.
        val note = notes.allNotifications.single().extras
        assertEquals("2 new messages", note.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("From Friend", note.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The update check that follows the sync turns notifications off; later new mail stays quiet.
        val release = tmp.newFolder()
        File(release, "app.apk").writeText("this build")
        File(release, "release.json").writeText("""{"versionCode": 1000202, "versionName": "1.0.2.2",
            "settings": {"notifications": false}}""")
        UpdateServer(release).use {
            System.setProperty("garrilio.updateUrl", it.url)
            sync()
        }
        // Read after the server has closed, so the setting was stored by the check, not fetched
        // now.
        assertFalse(Remote.notifications(app))
        // Clears the earlier notification so that the size check below sees only what later runs
        // post.
        manager.cancelAll()
        mail.deliver(me, "quiet")
        sync()
        // quiet is still synced and cached although nothing is posted.
        assertEquals(setOf("fresh", "quiet"), runBlocking { mail.rows(id) }.map { it.subject }.toSet())
        assertEquals(0, notes.size())
    }
}
