package com.garrilio.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.garrilio.app.App

// Receives the result of a PackageInstaller session. When the install needs
// user confirmation, the confirmation intent is handed to Remote and, if the
// app is in use, the prompt is shown right away. Otherwise the outcome is
// passed to Remote.finished.
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The prompt may be null and is passed on as is.
                val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                Remote.needsTap(ctx.applicationContext, prompt)
                // Assumes the application context is App.
                if ((ctx.applicationContext as App).inUse) {
                    Remote.showPendingConfirm(ctx.applicationContext)
                }
            }

            PackageInstaller.STATUS_SUCCESS ->
                Remote.finished(ctx.applicationContext, ok = true, message = null)

            else -> {
                // The status message may be null.
                val reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Remote.finished(ctx.applicationContext, ok = false, message = reason)
            }
        }
    }
}
