/*
 * Exercises Remote's update check, its settings and InstallReceiver against a local HTTP server
 * that publishes a release folder built in a temporary directory. Each test writes release.json
 * and a random APK, points Remote at the server through a system property, and checks the status
 * text Remote returns and keeps. forgetServer clears the property after every test.
 */
package com.garrilio.app.update

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.garrilio.app.App
import com.garrilio.stubs.UpdateServer
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The Robolectric application, passed to every Remote call and used for its cache, package
     * installer and WorkManager.
     */
    private val app: App = ApplicationProvider.getApplicationContext()

    /** A release folder for the update stand-in; returns its APK. */
    private fun release(code: Int, name: String, settings: String): File {
        // A new folder for each release, because the server requires exactly one .apk in its
        // folder.
        val dir = tmp.newFolder()
        // settings is pasted in as raw JSON text, so callers pass an object literal.
        File(dir, "release.json").writeText("""{"versionCode": $code, "versionName": "$name", "settings": $settings}""")
        // 200,000 random bytes; the server hashes them when it starts, so rewriting the file later
        // breaks the published SHA-256.
        return File(dir, "garrilio-$name.apk").apply { writeBytes(Random.nextBytes(200_000)) }
    }

    private fun serve(apk: File) =
        UpdateServer(apk.parentFile!!).also { System.setProperty("garrilio.updateUrl", it.url) }

    @After fun forgetServer() {
        System.clearProperty("garrilio.updateUrl")
    }

    @Test fun sameVersionIsUpToDateAndItsSettingsApply() {
        serve(release(1000202, "1.0.2.2", """{"autoUpdate": true, "checkMinutes": 30, "notifications": false,
            "showPictures": true, "signature": "Sent from my phone"}""")).use {
            // Even when the check reports up to date, the release's settings are applied.
            assertEquals("Up to date.", Remote.check(app, manual = true))
        }
        // These values are read after the server is closed, so Remote must have stored them
        // locally.
        assertEquals("Up to date.", Remote.status(app))
        assertEquals("Sent from my phone", Remote.signature(app))
        assertTrue(Remote.showPictures(app))
        assertFalse(Remote.notifications(app))
        assertEquals(30, Remote.checkMinutes(app))
        // The new interval reschedules the periodic sync.
        val work = WorkManager.getInstance(app)
            .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()
        // 30 minutes times 60,000 ms is 1,800,000 ms; any enqueued or running work with that
        // interval satisfies the check.
        assertTrue(work.any { it.periodicityInfo?.repeatIntervalMillis == 30 * 60_000L })
    }

    @Test fun newerBuildIsDownloadedCheckedAndHandedToTheInstaller() {
        val published = release(1000300, "1.0.3", """{"autoUpdate": true, "checkMinutes": 15, "notifications": true,
            "showPictures": false, "signature": ""}""")
        // The path where Remote saves the downloaded APK inside the cache.
        val downloaded = File(app.cacheDir, "update/update.apk")
        serve(published).use {
            // The scheduled check, with the app not in use.
            assertEquals("Installing version 1.0.3…", Remote.check(app))
            assertEquals("Installing version 1.0.3…", Remote.status(app))
            assertArrayEquals(published.readBytes(), downloaded.readBytes())
            // Exactly one installer session exists, and it is for the app's own package.
            assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)

            // The file changes after it was published, so the download no longer has the published SHA-256.
            published.writeBytes(Random.nextBytes(200_000))
            // The second check downloads the file again and finds a hash mismatch. The download is
            // then deleted and no second installer session is opened, so the count stays at one.
            assertEquals("Version 1.0.3 could not be downloaded. The app will try again later.",
                Remote.check(app, manual = true))
            assertFalse(downloaded.exists())
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        }
        // With the server stopped, the property still names its URL, so the check cannot connect
        // and reports that.
        assertEquals("Could not reach the update website. The app will try again later.",
            Remote.check(app, manual = true))
    }

    @Test fun installReceiverKeepsThePromptAndRecordsTheOutcome() {
        // The permission lets the pending-action notification be posted so it can be counted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Calls onReceive directly with the extras PackageInstaller would send; message and prompt
        // are null unless given.
        fun result(status: Int, message: String? = null, prompt: Intent? = null) = InstallReceiver().onReceive(app,
            Intent(app, InstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, prompt))

        // Android asks for a tap while the app is not in use: the prompt is kept and offered in a notification.
        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        result(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt = prompt)
        // Remote keeps the very same prompt intent, not a copy, in pendingConfirm.
        assertSame(prompt, Remote.pendingConfirm)
        assertEquals(1, notes.allNotifications.size)

        result(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        // A failure puts the status message into the status text and clears both the kept prompt
        // and its notification.
        assertEquals("The update was not installed: INSTALL_FAILED_UPDATE_INCOMPATIBLE", Remote.status(app))
        assertNull(Remote.pendingConfirm)
        assertEquals(0, notes.allNotifications.size)

        result(PackageInstaller.STATUS_SUCCESS)
        // A success replaces the earlier failure text with "Updated.".
        assertEquals("Updated.", Remote.status(app))
    }
}
