package com.garrilio.app.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.garrilio.app.App
import com.garrilio.app.R
import com.garrilio.app.sync.SyncWorker
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Talks to the update server: reports the installed version and a short diagnostic status, receives
// the fleet settings, and fetches the update when one is published.
//
// Updates are downloaded over https from the update host, checked against the SHA-256 published
// with the release, and streamed into a PackageInstaller session.
object Remote {

    private const val CHANNEL = "updates"
    private const val NOTE_ID = 9001
    private const val SIX_HOURS = 6L * 60 * 60 * 1000

    private val running = AtomicBoolean(false)
    @Volatile var pendingConfirm: Intent? = null   // install prompt waiting to be shown, see showPendingConfirm

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("remote", Context.MODE_PRIVATE)

    /** Fleet settings, applied by the server and picked up from the last report. */
    fun autoUpdate(ctx: Context) = prefs(ctx).getBoolean("autoUpdate", true)
    /**
     * The stored value is clamped to 15..1440 minutes, so a server value of 5 reads as 15 and 3000
     * reads as 1440.
     */
    fun checkMinutes(ctx: Context) = prefs(ctx).getInt("checkMinutes", 15).coerceIn(15, 24 * 60)
    fun notifications(ctx: Context) = prefs(ctx).getBoolean("notifications", true)
    fun showPictures(ctx: Context) = prefs(ctx).getBoolean("showPictures", false)
    fun signature(ctx: Context) = prefs(ctx).getString("signature", "") ?: ""

    /** The most recent one-line diagnostic, reported with every check. */
    fun status(ctx: Context) = prefs(ctx).getString("status", "") ?: ""
    private fun setStatus(ctx: Context, text: String) =
        prefs(ctx).edit().putString("status", text).apply()

    /** Anonymous identifier for this install: a random UUID generated once and stored. */
    private fun installId(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("installId", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString("installId", id).apply()
        return id
    }

    // The base can be pointed elsewhere (a local stand-in) with the system property garrilio.updateUrl.
    private fun url(path: String) = System.getProperty("garrilio.updateUrl", "https://no-contact-mail.example") + path

    /**
     * Reports, applies the fleet settings, and installs an update if one is offered and the app is
     * not in use. Returns a line describing what happened for the settings screen.
     * Any failure just ends this attempt; the next scheduled one tries again.
     */
    fun check(ctx: Context, manual: Boolean = false): String {
        val app = ctx.applicationContext
        // Only one check runs at a time; a concurrent caller gets an answer at once instead of
        // waiting or starting a second download.
        if (!running.compareAndSet(false, true)) return "Already checking…"
        try {
            return runCheck(app, manual)
        } finally {
            // Cleared in finally so that an exception from runCheck does not leave every later
            // check answering "Already checking…".
            running.set(false)
        }
    }

    private fun runCheck(app: Context, manual: Boolean): String {
        val prefs = prefs(app)
        val info = try {
            ask(app)
        } catch (e: Exception) {
            return "Could not reach the update website. The app will try again later."
        }
        applySettings(app, info.optJSONObject("settings"))

        // A reply without versionCode reads as 0 and takes the up-to-date branch.
        val code = info.optInt("versionCode", 0)
        val name = info.optString("versionName", "")
        // Nothing newer than this build: clear the marker of the last install attempt
        if (code <= 1000202) {
            prefs.edit().remove("attemptCode").apply()
            setStatus(app, "Up to date.")
            return "Up to date."
        }

        if (!autoUpdate(app) && !manual) {
            val text = "Version $name is available. Automatic updates are switched off."
            setStatus(app, text)
            return text
        }
        // Never interrupt someone using the app; the user can still press the button
        if (!manual && (app as App).inUse) {
            val text = "Version $name will be installed when the app is closed."
            setStatus(app, text)
            return text
        }

        // Don't retry the same version within six hours of the last attempt unless asked to
        if (prefs.getInt("attemptCode", 0) == code &&
            System.currentTimeMillis() - prefs.getLong("attemptAt", 0) < SIX_HOURS && !manual) {
            return status(app)
        }
        // The attempt is recorded before downloading, so a failed download or install also waits
        // six hours before an automatic retry.
        prefs.edit().putInt("attemptCode", code).putLong("attemptAt", System.currentTimeMillis()).apply()

        val apk = try {
            download(app, info.getString("apkUrl"), info.getString("sha256"))
        } catch (e: Exception) {
            val text = "Version $name could not be downloaded. The app will try again later."
            setStatus(app, text)
            return text
        }
        return try {
            install(app, apk)
            val text = "Installing version $name…"
            setStatus(app, text)
            text
        } catch (e: Exception) {
            val text = "Version $name could not be installed: ${e.message}"
            setStatus(app, text)
            text
        }
    }

    // ---- The check ---------------------------------------------------------------------------

    private fun ask(ctx: Context): JSONObject {
        // Every value is URL-encoded because the model and status can contain spaces, "&" or "=".
        val id = URLEncoder.encode(installId(ctx), "UTF-8")
        val ver = URLEncoder.encode("1.0.2.2", "UTF-8")
        val android = URLEncoder.encode(Build.VERSION.RELEASE ?: "", "UTF-8")
        val model = URLEncoder.encode("${Build.MANUFACTURER} ${Build.MODEL}", "UTF-8")
        val status = URLEncoder.encode(status(ctx), "UTF-8")
        val url = url("/api/v1/app?id=$id&code=1000202&name=$ver" +
                "&android=$android&model=$model&status=$status")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            // Any reply other than 200 throws, which runCheck reports as the site being
            // unreachable.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private fun applySettings(ctx: Context, settings: JSONObject?) {
        settings ?: return
        // Compared after clamping, so a stored change from 5 to 10, both read as 15, does not
        // reschedule.
        val before = checkMinutes(ctx)
        prefs(ctx).edit()
            .putBoolean("autoUpdate", settings.optBoolean("autoUpdate", true))
            .putInt("checkMinutes", settings.optInt("checkMinutes", 15))
            .putBoolean("notifications", settings.optBoolean("notifications", true))
            .putBoolean("showPictures", settings.optBoolean("showPictures", false))
            .putString("signature", settings.optString("signature", ""))
            .apply()
        if (checkMinutes(ctx) != before) SyncWorker.schedule(ctx, true)
    }

    // ---- The download ------------------------------------------------------------------------

    private fun download(ctx: Context, path: String, expectedSha: String): File {
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        // A fixed name, so each download overwrites the previous one; finished deletes this same
        // path.
        val apk = File(dir, "update.apk")

        // A relative path such as "/files/a.apk" is resolved against the update host.
        val resolved = if (path.startsWith("http")) path else url(path)
        // Only downloads from the update server are accepted.
        if (!resolved.startsWith(url("/"))) error("unexpected download address")

        val digest = MessageDigest.getInstance("SHA-256")
        val conn = URL(resolved).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                FileOutputStream(apk).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The hash covers exactly the bytes written, so the file is never read
                        // back to check it.
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        // A download whose hash differs from the published one is refused.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // Hex case is ignored, so a hash published in upper case still matches. The mismatching
        // file is deleted rather than left in the cache.
        if (!actual.equals(expectedSha, ignoreCase = true)) {
            apk.delete()
            error("the download was damaged")
        }
        return apk
    }

    // ---- Handing it to Android ---------------------------------------------------------------

    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            // The declared size lets the installer reserve space before the copy.
            setSize(apk.length())
            // On Android 12+ ask to update without a prompt where the system allows it
            if (Build.VERSION.SDK_INT >= 31)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("app.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
                // The session id as request code gives each session its own PendingIntent. From
                // Android 12 it must be mutable, because the installer adds the result extras to
                // it.
                val status = PendingIntent.getBroadcast(
                    ctx, sessionId,
                    Intent(ctx, InstallReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                )
                session.commit(status.intentSender)
            }
        } catch (e: Exception) {
            // Abandoned so a failed session is not left open; runCatching keeps an abandon failure
            // from hiding the original exception.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    /** Android needs the user to confirm the install. A notification is posted whose tap opens
     *  the prompt; the prompt is also kept for [showPendingConfirm]. */
    internal fun needsTap(ctx: Context, confirm: Intent?) {
        setStatus(ctx, "An update is ready. Open the app and press Update when the phone asks.")
        if (confirm == null) return
        // Needed because the prompt is started from a notification or from a non-activity context.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        pendingConfirm = confirm
        // Creating an existing channel again does no harm, so this runs on every call.
        val channel = NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val pending = PendingIntent.getActivity(
            ctx, NOTE_ID, confirm,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_mail)
            .setContentTitle("No Contact Mail update ready")
            .setContentText("Tap to install the new version.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(NOTE_ID, notification)
        } catch (e: SecurityException) {
            // notification permission not granted - the status line still records it
        }
    }

    /** Records the outcome of an install, finished or stopped short. */
    internal fun finished(ctx: Context, ok: Boolean, message: String?) {
        // Cleared so showPendingConfirm does not reopen the prompt of an install that has already
        // ended.
        pendingConfirm = null
        runCatching { NotificationManagerCompat.from(ctx).cancel(NOTE_ID) }
        runCatching { File(ctx.cacheDir, "update/update.apk").delete() }
        setStatus(ctx, if (ok) "Updated." else "The update was not installed: ${message ?: "Android refused it"}")
    }

    /**
     * Opens the confirmation prompt kept by [needsTap], if there is one, and forgets it.
     */
    fun showPendingConfirm(ctx: Context) {
        val intent = pendingConfirm ?: return
        // Cleared before starting, so the prompt opens at most once even if startActivity fails.
        pendingConfirm = null
        runCatching { ctx.startActivity(intent) }
    }
}
