/*
 * Turns a received live state into a JSON snapshot saved through Prefs, then redraws every
 * StatusWidget instance from that saved snapshot. pushFrom sorts and trims the sessions, merges
 * the usage values and calls render after saving. render and showRefreshing both go through build,
 * which reads the snapshot back through cache() and never sees the live state directly. build
 * binds link status, usage bars, the list adapter and the click intents.
 */
package kr.melnetra.cclive

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject

/**
 * envelope/수신시각/링크상태를 위젯 JSON 캐시로 저장하고 위젯 RemoteViews를 그린다.
 * 목록은 WidgetListService 어댑터가 채운다. 표시 목록은 상태 순위·대기 시간순 정렬 후
 * 진행 중 상한과 done 상한을 적용한다.
 */
object WidgetUpdater {

    /**
     * The two caps apply separately, so rows holds at most 18 entries.
     */
    private const val MAX_ACTIVE = 12
    private const val MAX_DONE = 6
    private const val K_ROWS = "rows"
    private const val K_USAGE = "usage"
    private const val K_AT = "recvAt"
    private const val K_LINK = "pcLink"

    fun pushFrom(context: Context, st: LiveClient.State) {
        // Returning here also skips render, so existing widgets keep showing the last saved
        // snapshot.
        val env = st.envelope ?: return  // 수신 전엔 캐시를 쓰지 않는다
        val rows = JSONArray()

        // 상태 순위 오름차순, 같은 순위에선 대기 시간이 긴 순
        val sorted = env.sessions
            .sortedWith(compareBy({ stateRank(it.state) }, { -it.waitSec }))
        // Done rows are appended after all active rows, so none precedes an active one whatever
        // its rank. For example, 15 active and 10 done sessions give 12 active rows, then 6 done
        // rows.
        val active = sorted
            .filter { it.state != "done" }.take(MAX_ACTIVE)
        active.forEach { rows.put(rowJson(it)) }

        sorted.filter { it.state == "done" }.take(MAX_DONE).forEach { rows.put(rowJson(it)) }

        // 사용량 수치와 라벨을 같은 객체에 합친다
        val usage = JSONObject()
        // Labels are written after the values, so a label key equal to a value key replaces that
        // value; build reads "fbLabel" from this same object.
        env.usage.forEach { (k, v) -> usage.put(k, v) }
        if (env.usageLabels.isNotEmpty()) env.usageLabels.forEach { (k, v) -> usage.put(k, v) }

        // recvAt is the phone's clock at save time, not a time taken from the envelope.
        val cache = JSONObject()
            .put(K_LINK, st.pcLink)
            .put(K_AT, System.currentTimeMillis())
            .put(K_USAGE, usage)
            .put(K_ROWS, rows)
            .put("working", env.counts.working)
            .put("waiting", env.counts.waiting)
            .put("done", env.counts.done)

        Prefs.saveWidgetCache(context, cache.toString())
        render(context)
    }

    /**
     * A blank name falls back to the first 8 characters of the id, or the whole id if it is
     * shorter.
     */
    private fun rowJson(s: SessionRow): JSONObject = JSONObject()
        .put("state", s.state)
        .put("name", s.name.ifBlank { s.id.take(8) })
        .put("project", s.project)
        .put("instr", s.instr)
        .put("activity", s.activity)
        .put("qText", s.qText)
        .put("reason", s.reason)
        .put("lastText", s.lastText)
        .put("tool", s.toolInProgress)
        .put("todo", s.todoActive)
        .put("bgN", s.bgN)
        .put("subN", s.subN)
        .put("bgLabels", JSONArray(s.bgLabels))
        .put("waitSec", s.waitSec)
        .put("turnSec", s.turnSec)
        .put("toolSec", s.toolSec)
        .put("idleSec", s.idleSec)
        .put("ctxPct", s.ctxPct)
        .put("stuck", s.stuck)
        .put("staleLvl", s.staleLvl)

    /** 캐시된 JSON으로 모든 위젯 인스턴스를 다시 그리고 목록 데이터 변경을 알린다. */
    fun render(context: Context) {
        val mgr = AppWidgetManager.getInstance(context) ?: return
        val cn = ComponentName(context, StatusWidget::class.java)
        val ids = mgr.getAppWidgetIds(cn)
        // Widgets with no placed instance get no update and no list notification.
        if (ids.isEmpty()) return
        for (id in ids) mgr.updateAppWidget(id, build(context, id))
        // updateAppWidget rebinds only the RemoteViews, so this call is what makes each list
        // adapter reload its rows.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.wList)
    }

    fun cache(context: Context): JSONObject {
        val raw = Prefs.widgetCache(context)
        // A blank or unparsable saved string yields an empty object, so build falls back to its
        // defaults instead of throwing.
        return try { if (raw.isBlank()) JSONObject() else JSONObject(raw) } catch (e: Exception) { JSONObject() }
    }

    fun build(context: Context, appWidgetId: Int, refreshing: Boolean = false): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.widget_status)
        val c = cache(context)

        // When the cache has no recvAt, Prefs.widgetAt is used, and a value of 0 or less shows "수신
        // 없음". A time 90 s old gives fmtAgo(90) followed by " 수신".
        val recvAt = c.optLong(K_AT, Prefs.widgetAt(context))
        val ago = if (recvAt <= 0) "수신 없음"
            else fmtAgo((System.currentTimeMillis() - recvAt) / 1000) + " 수신"
        val link = c.optString(K_LINK)
        // A missing or unknown link value gives the muted dot and no link text, so the meta line
        // shows only the age.
        val dot = when (link) {
            "live" -> R.drawable.dot_live
            "stale" -> R.drawable.dot_waiting
            "offline" -> R.drawable.dot_offline
            else -> R.drawable.dot_muted
        }
        rv.setInt(R.id.wLinkDot, "setBackgroundResource", dot)
        val linkTxt = when (link) {
            "live" -> "PC 연결"; "stale" -> "신호 지연"; "offline" -> "신호 끊김"; else -> ""
        }
        rv.setTextViewText(R.id.wMeta, if (linkTxt.isBlank()) ago else "$linkTxt · $ago")

        // usage — 사용량 값이 하나도 없으면 숨김
        val u = c.optJSONObject(K_USAGE) ?: JSONObject()
        // Any one of the keys shows the strip. Missing keys read as -1 and render as a dash with
        // an empty bar.
        val hasUsage = u.has("c5") || u.has("c7") || u.has("fb")
        rv.setViewVisibility(R.id.wUsage, if (hasUsage) View.VISIBLE else View.GONE)
        if (hasUsage) {
            bindUsage(rv, R.id.wU1, R.id.wU1Bar, u.optInt("c5", -1))
            bindUsage(rv, R.id.wU2, R.id.wU2Bar, u.optInt("c7", -1))
            val fbLabel = u.optString("fbLabel").ifBlank { "Fable" }
            rv.setTextViewText(R.id.wU3Lbl, "$fbLabel 주간")
            bindUsage(rv, R.id.wU3, R.id.wU3Bar, u.optInt("fb", -1))
        }

        // 목록: 위젯 인스턴스마다 data URI가 다른 Intent라 어댑터가 섞이지 않는다.
        val svc = Intent(context, WidgetListService::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Intent equality ignores extras, so encoding the whole intent as its data URI keeps each
        // instance's adapter intent distinct.
        svc.data = Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME))
        rv.setRemoteAdapter(R.id.wList, svc)
        rv.setEmptyView(R.id.wList, R.id.wEmpty)

        // 클릭: 위젯 어디를 눌러도 앱 화면으로. 새로고침 버튼만 예외.
        val home = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        val openPi = PendingIntent.getActivity(context, 0, home,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        rv.setOnClickPendingIntent(R.id.wRoot, openPi)
        // Row clicks use the same activity PendingIntent as the root through this template.
        rv.setPendingIntentTemplate(R.id.wList, openPi)

        val refresh = PendingIntent.getBroadcast(context, 1,
            Intent(context, StatusWidget::class.java).setAction(StatusWidget.ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        rv.setOnClickPendingIntent(R.id.wRefresh, refresh)
        // This is set last so it overrides the meta text set above.
        if (refreshing) rv.setTextViewText(R.id.wMeta, "새로고침 중")
        return rv
    }

    // 음수면 미확인(—), 아니면 퍼센트 텍스트와 0..100으로 자른 막대
    private fun bindUsage(rv: RemoteViews, textId: Int, barId: Int, pct: Int) {
        // For example, -1 shows "—" with an empty bar, and 130 shows "130%" with a full bar.
        if (pct < 0) {
            rv.setTextViewText(textId, "—")
            rv.setProgressBar(barId, 100, 0, false)
        } else {
            rv.setTextViewText(textId, "$pct%")
            rv.setProgressBar(barId, 100, pct.coerceIn(0, 100), false)
        }
    }

    // 모든 위젯의 메타 줄을 "새로고침 중"으로 바꿔 다시 그린다.
    fun showRefreshing(context: Context) {
        // Unlike render, this does not notify list data changes, so only the header is rebuilt.
        val mgr = AppWidgetManager.getInstance(context) ?: return
        for (id in mgr.getAppWidgetIds(ComponentName(context, StatusWidget::class.java)))
            mgr.updateAppWidget(id, build(context, id, refreshing = true))
    }

    // 백그라운드 위젯 갱신 작업 예약은 SnapshotWorker.ensure가 맡는다.
    fun ensureWork(context: Context) {
        SnapshotWorker.ensure(context)
    }
}
