package kr.melnetra.cclive

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 상시 연결 — 화면이 없어도 WS를 유지하는 포그라운드 서비스(dataSync).
 * 알림은 요약 알림(Notifier.ID_SUMMARY)이고, 상태가 바뀌면 refresh로 다시 올린다.
 */
class LiveService : Service() {
    companion object {
        @Volatile var running = false
            private set

        fun start(c: Context) = ContextCompat.startForegroundService(c, Intent(c, LiveService::class.java))
        fun stop(c: Context) { c.stopService(Intent(c, LiveService::class.java)) }

        /** 실행 중이면 LiveClient의 현재 상태로 요약 알림을 다시 올린다. */
        fun refresh(c: Context) {
            if (!running) return
            try {
                NotificationManagerCompat.from(c)
                    .notify(Notifier.ID_SUMMARY, Notifier.summaryBuilder(c, LiveClient.state.value).build())
            } catch (_: SecurityException) {
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        // The type is ignored below API 29.
        ServiceCompat.startForeground(
            this, Notifier.ID_SUMMARY, Notifier.summaryBuilder(this, LiveClient.state.value).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        LiveClient.init(this)
        LiveClient.holdForService(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        LiveClient.holdForService(false)
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
