package com.garrilio.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import com.garrilio.app.data.Repository
import com.garrilio.app.sync.SyncWorker
import com.garrilio.app.update.Remote

/** Owns the one [Repository], knows whether the app is on screen, and schedules the background sync. */
class App : Application(), Configuration.Provider {

    lateinit var repo: Repository
        private set

    /** Started activities; changed on the main thread only. */
    @Volatile
    private var started = 0

    /** True while an activity of the app is started. */
    val inUse: Boolean get() = started > 0

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        repo = Repository(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // An install prompt that arrived while the app was closed is shown when it comes into use.
                if (started++ == 0) Remote.showPendingConfirm(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                started--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        SyncWorker.schedule(this, false)
    }
}
