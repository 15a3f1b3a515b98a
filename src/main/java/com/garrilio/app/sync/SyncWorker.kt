package com.garrilio.app.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garrilio.app.App
import com.garrilio.app.R
import com.garrilio.app.ui.MainViewModel
import com.garrilio.app.update.Remote
import java.util.concurrent.TimeUnit

/** Checks every inbox in the background, tells about new mail, then runs the scheduled update check. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as App
        val fresh = app.repo.db.accounts().all().flatMap { a ->
            // One failing mailbox doesn't stop the others.
            runCatching { app.repo.syncFolder(a.id, "INBOX", MainViewModel.PAGE) }.getOrDefault(emptyList())
        }
        if (fresh.isNotEmpty() && Remote.notifications(app)) notify(app, fresh.size, fresh.first().fromName.ifBlank { fresh.first().fromAddress })
        Remote.check(app)
        return Result.success()
    }

    private fun notify(ctx: Context, count: Int, from: String) {
        ctx.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL, "New mail", NotificationManager.IMPORTANCE_DEFAULT))
        val note = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_mail)
            .setContentTitle(if (count == 1) "New mail" else "$count new messages")
            .setContentText("From $from")
            .setContentIntent(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
                android.app.PendingIntent.getActivity(ctx, 0, it, android.app.PendingIntent.FLAG_IMMUTABLE)
            })
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(NOTE_ID, note)
        } catch (e: SecurityException) {
            // The notification permission was refused.
        }
    }

    companion object {
        private const val NAME = "sync"
        private const val CHANNEL = "mail"
        private const val NOTE_ID = 1

        /** Schedules the sync every [Remote.checkMinutes]; [replace] applies a changed interval. */
        fun schedule(ctx: Context, replace: Boolean) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(Remote.checkMinutes(ctx).toLong(), TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME,
                if (replace) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
