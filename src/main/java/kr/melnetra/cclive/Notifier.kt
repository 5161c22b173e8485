/*
 * Posts Android notifications for session events, PC link health and a standing status summary.
 * The builders name channel ids, so ensureChannels has to run before anything is posted.
 * handleEvents filters incoming events, skips ids recorded in Prefs, and posts each remaining
 * event under an id hashed from its event id. pcLink keeps one fixed-id notification that it
 * replaces or cancels. summary either hands the work to LiveService or posts id 1000 itself. Quiet
 * hours silence every channel except the blocking one.
 */
package kr.melnetra.cclive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notifications. Channel importance does the routing:
 *  - blocking    (HIGH)    = error + waiting + stuck; the user is stuck waiting on an answer.
 *  - done        (DEFAULT) = a turn finished; silent during quiet hours.
 *  - pclink      (LOW)     = link health; replaces itself.
 *  - summary     (MIN)     = one always-on silent status line.
 * Event notification ids are derived from the event id.
 */
object Notifier {

    const val CH_BLOCKING = "blocking"
    const val CH_DONE = "done"
    const val CH_PCLINK = "pclink"
    const val CH_SUMMARY = "summary"

    /**
     * Fixed ids for the summary and link notifications. notifId masks the hash to a non-negative
     * value and takes it mod 1,000,000, so event ids fall in 2,000,000–2,999,999 and stay clear of
     * these.
     */
    const val ID_SUMMARY = 1000
    const val ID_PCLINK = 1001
    // event notifications: distinct id space so summary/pclink can never collide
    fun notifId(eventId: String): Int = 2_000_000 + ((eventId.hashCode() and 0x0FFFFFFF) % 1_000_000)

    /**
     * Calling this again is harmless: Android updates the name and description of an existing
     * channel but keeps the user's importance and sound choices.
     */
    fun ensureChannels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return

        val blocking = NotificationChannel(
            CH_BLOCKING, "답변 필요 · 오류", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "답변을 기다리거나 오류가 난 세션. 야간에도 울린다."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val done = NotificationChannel(
            CH_DONE, "완료", NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "세션이 끝났을 때."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val pclink = NotificationChannel(
            CH_PCLINK, "PC 연결", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "PC 신호가 끊기거나 돌아왔을 때. 같은 알림을 교체한다."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val summary = NotificationChannel(
            CH_SUMMARY, "현황 요약", NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "진행·답변 개수를 조용히 상시 표시한다."
            // The summary channel is also muted explicitly, without sound, vibration or badge, so
            // the standing line never draws attention.
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannels(listOf(blocking, done, pclink, summary))
    }

    fun quietNow(): Boolean {
        val h = java.time.LocalTime.now().hour
        // The OR treats the window as wrapping past midnight. If from were 22 and to 7, hours 23
        // and 3 would be quiet and 12 would not. The hour comes from the device's default time
        // zone.
        return h >= Config.QUIET_FROM_HOUR || h < Config.QUIET_TO_HOUR
    }

    private fun openApp(c: Context): PendingIntent {
        val i = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that simply opens MainActivity. FLAG_IMMUTABLE is required on newer Android versions.
        return PendingIntent.getActivity(
            c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Tapping dismisses the notification by default; summaryBuilder turns auto-cancel back off.
     */
    private fun base(c: Context, channelId: String) =
        NotificationCompat.Builder(c, channelId)
            .setSmallIcon(R.drawable.ic_stat)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(openApp(c))
            .setAutoCancel(true)

    /** Post, ignoring a SecurityException. */
    private fun post(c: Context, id: Int, b: NotificationCompat.Builder) {
        try {
            // A missing notification permission shows up as a SecurityException; the notification
            // is dropped and nothing is reported.
            NotificationManagerCompat.from(c).notify(id, b.build())
        } catch (_: SecurityException) {
        }
    }

    /** Dispatch actionable events, skipping ids already notified. */
    fun handleEvents(c: Context, items: List<EventItem>) {
        for (e in items) {
            // A blank id could not be recorded as seen, so such events are skipped.
            if (e.id.isBlank()) continue
            // A finished turn flagged defer30 waits until it is confirmed. It is not marked seen
            // here, so a later confirmed copy with the same id still posts.
            if (e.to == "done" && e.notify == "defer30" && !e.confirmed) continue
            if (Prefs.seenEvent(c, e.id)) continue

            // The else branch skips the event before it is marked seen, so other transitions are
            // never recorded in Prefs.
            val channel = when (e.to) {
                "error", "waiting", "stuck" -> CH_BLOCKING
                "done" -> CH_DONE
                else -> continue // other transitions get no push
            }
            // Only "done" reaches the else branch here, because every other value has already been
            // skipped.
            val title = when (e.to) {
                "waiting" -> "답변 필요 · ${e.name}"
                "stuck" -> "멈춤? · ${e.name}"
                "error" -> "오류 · ${e.name}"
                else -> "완료 · ${e.name}"
            }
            val parts = mutableListOf<String>()
            if (e.text.isNotBlank()) parts += e.text
            if (e.project.isNotBlank()) parts += "[${e.project}]"
            if (e.to == "done" && e.turnSec > 0) parts += fmtClock(e.turnSec)
            // For example, text "fix tests", project "app" and a turn of 125 seconds give "fix
            // tests · [app] · 2:05".
            val body = parts.joinToString(" · ")

            val b = base(c, channel)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setWhen(parseIso(e.ts).takeIf { it > 0 } ?: System.currentTimeMillis())
                // blocking events intentionally ignore quiet hours
                .setPriority(if (channel == CH_BLOCKING) NotificationCompat.PRIORITY_HIGH
                             else NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(if (channel == CH_BLOCKING) NotificationCompat.CATEGORY_CALL
                             else NotificationCompat.CATEGORY_STATUS)
            // Blocking events keep their sound at night; only done events are silenced.
            if (channel != CH_BLOCKING && quietNow()) b.setSilent(true)

            post(c, notifId(e.id), b)
            // The id is marked seen even when post swallowed a SecurityException, so that event is
            // not retried.
            Prefs.markEventSeen(c, e.id)
        }
    }

    /** Remove one event's notification. */
    fun cancelEvent(c: Context, eventId: String) {
        // The id is recomputed from the same hash, so this cancels whatever notification currently
        // holds that id.
        NotificationManagerCompat.from(c).cancel(notifId(eventId))
    }

    /** PC link health on a single id, so a flap never stacks up. Cancelled while live. */
    fun pcLink(c: Context, linkState: String, ageSec: Long) {
        // Once the link is live, the warning is removed rather than replaced.
        if (linkState == "live") {
            NotificationManagerCompat.from(c).cancel(ID_PCLINK)
            return
        }
        // Any other state returns and leaves an existing link notification untouched.
        val title = when (linkState) {
            "offline" -> "PC 신호 끊김"
            "stale" -> "PC 신호 지연"
            else -> return
        }
        val b = base(c, CH_PCLINK)
            .setContentTitle(title)
            .setContentText(if (ageSec >= 0) "마지막 수신 ${fmtAgo(ageSec)}" else "마지막 수신 시각 불명")
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
        if (quietNow()) b.setSilent(true)
        post(c, ID_PCLINK, b)
    }

    fun summaryText(st: LiveClient.State): String {
        // With no envelope yet, the summary shows zero counts.
        val c = st.envelope?.counts ?: Counts.EMPTY
        return "진행 ${c.working} · 답변 ${c.waiting} · 완료 ${c.done}"
    }

    fun summaryBuilder(c: Context, st: LiveClient.State): NotificationCompat.Builder {
        // When no PC link state is known, the text falls back to whether the client itself is
        // connected.
        val link = when (st.pcLink) {
            "live" -> "PC 연결됨"
            "offline" -> "PC 신호 끊김"
            "stale" -> "PC 신호 지연"
            else -> if (st.connected) "연결됨" else "재연결 중"
        }
        val age = st.pcAgeSec()
        // For example, "PC 연결됨 · 2분 전"; a negative age means unknown and drops the suffix.
        val sub = if (age >= 0) "$link · ${fmtAgo(age)}" else link
        return base(c, CH_SUMMARY)
            .setContentTitle(summaryText(st))
            .setContentText(sub)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
    }

    /** Summary updater: while the foreground service runs it is only asked to refresh;
     *  otherwise the summary is posted here on id 1000. */
    fun summary(c: Context, st: LiveClient.State) {
        // While LiveService runs, the summary is refreshed through it, so this method posts
        // nothing itself.
        if (LiveService.running) {
            LiveService.refresh(c)
            return
        }
        // Before the first envelope there is nothing to show; an already posted summary is left in
        // place.
        if (st.envelope == null) return
        post(c, ID_SUMMARY, summaryBuilder(c, st))
    }
}
