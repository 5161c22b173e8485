/*
 * At process start, creates notification channels and initializes LiveClient, and schedules
 * SnapshotWorker only once paired.
 */
package kr.melnetra.cclive

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        LiveClient.init(this)
        if (Prefs.paired(this)) SnapshotWorker.ensure(this)
    }
}
