/*
 * Turns the cached JSON response into rows for a widget's ListView. load splits the "rows" array
 * into active and done sessions and rebuilds the item list. getViewAt then picks a layout for each
 * item by its kind. Active rows come first, in cache order. A header with a count and the done
 * rows follow only when at least one row is done. Rows built by sessionView pick their wording and
 * colours from the "state" string.
 */
package kr.melnetra.cclive

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

/** 위젯 ListView 공급자. 캐시된 응답(org.json)을 RemoteViews 행으로 변환. */
class WidgetListFactory(private val ctx: Context) : RemoteViewsService.RemoteViewsFactory {
    /**
     * The three item kinds match getViewTypeCount, which returns 3.
     */
    private sealed class Item {
        data class Session(val o: JSONObject) : Item()
        data class Header(val text: String) : Item()
        data class Done(val o: JSONObject) : Item()
    }
    /**
     * Replaced whole on each load, so getCount and getViewAt always see the same snapshot.
     */
    private var items: List<Item> = emptyList()

    /**
     * Both lifecycle hooks reread the cache, so new data only appears after the host signals a
     * data change.
     */
    override fun onCreate() { load() }
    override fun onDataSetChanged() { load() }

    private fun load() {
        val resp = WidgetUpdater.cache(ctx)
        val rows = resp.optJSONArray("rows") ?: JSONArray()
        val active = mutableListOf<JSONObject>()
        val doneRows = mutableListOf<JSONObject>()
        for (i in 0 until rows.length()) {
            // Entries that are not objects are skipped. A row whose "state" is missing or anything
            // other than "done" counts as active.
            val r = rows.optJSONObject(i) ?: continue
            if (r.optString("state") == "done") doneRows.add(r) else active.add(r)
        }
        val out = mutableListOf<Item>()
        active.forEach { out.add(Item.Session(it)) }
        if (doneRows.isNotEmpty()) {
            // The count prefers the response's "done" field and falls back to the number of done
            // rows. For example, 3 done rows with done=12 shows "완료 12".
            out.add(Item.Header("완료 ${resp.optInt("done", doneRows.size)}"))
            doneRows.forEach { out.add(Item.Done(it)) }
        }
        items = out
    }

    override fun getCount(): Int = items.size
    override fun getViewTypeCount(): Int = 3
    /**
     * Ids are just positions and are not stable, because every load rebuilds the list from
     * scratch.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
    override fun getLoadingView(): RemoteViews? = null
    override fun onDestroy() {}

    override fun getViewAt(position: Int): RemoteViews {
        val fill = Intent()   // 빈 fill-in 인텐트 — 템플릿 인텐트를 그대로 사용
        return when (val it = items.getOrNull(position)) {
            is Item.Header -> RemoteViews(ctx.packageName, R.layout.widget_item_header).apply {
                setTextViewText(R.id.hText, it.text)
                setOnClickFillInIntent(R.id.hRoot, fill)
            }
            is Item.Session -> sessionView(it.o).apply { setOnClickFillInIntent(R.id.iRoot, fill) }
            is Item.Done -> doneView(it.o).apply { setOnClickFillInIntent(R.id.dRoot, fill) }
            // A position past the end of the list yields a bare header layout with no text and no
            // click intent.
            null -> RemoteViews(ctx.packageName, R.layout.widget_item_header)
        }
    }

    private fun color(@ColorRes id: Int) = ContextCompat.getColor(ctx, id)

    private fun doneView(o: JSONObject) = RemoteViews(ctx.packageName, R.layout.widget_item_done).apply {
        setTextViewText(R.id.dName, o.optString("name"))
        val text = o.optString("lastText")
        // The prefix is added only for non-blank text, and the line is hidden otherwise.
        setTextViewText(R.id.dText, if (text.isBlank()) "" else "· 결과: $text")
        setViewVisibility(R.id.dText, if (text.isBlank()) View.GONE else View.VISIBLE)
        val idle = o.optInt("idleSec")
        // An idleSec of 0 or a missing idleSec leaves the age text empty.
        setTextViewText(R.id.dAge, if (idle > 0) fmtAgo(idle.toLong()) else "")
    }

    private fun sessionView(o: JSONObject) = RemoteViews(ctx.packageName, R.layout.widget_item_session).apply {
        val st = o.optString("state")
        // The one state colour is reused for the stripe and the state label.
        val stripe = color(stateColorRes(st))

        // 왼쪽 스트라이프 = 상태 색
        setInt(R.id.iBar, "setBackgroundColor", stripe)

        // 상태 라벨 — 위젯만의 문구 규칙(working→"진행 중" 등)
        setTextViewText(R.id.iState, widgetStateLabel(st))
        setTextColor(R.id.iState, stripe)

        setTextViewText(R.id.iName, o.optString("name"))

        // 프로젝트 라벨 — 비어 있으면 숨김
        val project = o.optString("project")
        setTextViewText(R.id.iProject, project)
        setViewVisibility(R.id.iProject, if (project.isBlank()) View.GONE else View.VISIBLE)

        // 타이머 — waiting은 대기 시간(waitSec), 그 외는 도구 실행 시간(toolSec)
        val waitSec = o.optInt("waitSec")
        val toolSec = o.optInt("toolSec")
        // A waiting row always shows waitSec, even when toolSec is set. Other states show toolSec
        // only when it is positive. Otherwise the blank text hides the clock below.
        val statusText = when {
            st == "waiting" -> fmtClock(waitSec)
            toolSec > 0 -> fmtClock(toolSec)
            else -> ""
        }
        setTextViewText(R.id.iClock, statusText)
        // The clock uses the waiting colour only for waiting rows, whichever timer it shows.
        setTextColor(R.id.iClock, color(if (st == "waiting") R.color.st_waiting else R.color.data))
        setViewVisibility(R.id.iClock, if (statusText.isBlank()) View.GONE else View.VISIBLE)

        // 요청 지시 — 비어 있으면 숨김
        val instr = o.optString("instr")
        setTextViewText(R.id.iInstr, if (instr.isBlank()) "" else "» $instr")
        setViewVisibility(R.id.iInstr, if (instr.isBlank()) View.GONE else View.VISIBLE)

        // 메인 한 줄(위젯 전용) — 상태별 문구와 색
        val bgN = o.optInt("bgN")
        val subN = o.optInt("subN")
        val bgLabels = o.optJSONArray("bgLabels")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()
        // Each state falls back through fields until one is non-blank. For example, a bg row with
        // bgN=2 and labels [a,b] reads "백그라운드 2개 실행 중 · a, b".
        val main = when (st) {
            "waiting" -> o.optString("qText").ifBlank { o.optString("reason") }.ifBlank { "답변을 기다립니다" }
            "error" -> (o.optString("reason").ifBlank { o.optString("activity") }).ifBlank { "오류" }
            "bg" -> buildString {
                append("백그라운드")
                if (bgN > 0) append(" ${bgN}개 실행 중")
                if (bgLabels.isNotEmpty()) append(" · ${bgLabels.joinToString(", ")}")
            }
            else -> {
                // This branch covers working and any other state. For example, a blank activity,
                // tool "Bash", subN=1 and bgN=0 give "Bash · 서브에이전트 1".
                val act = o.optString("activity").ifBlank { o.optString("tool") }.ifBlank { o.optString("todo") }
                val tags = buildList {
                    if (subN > 0) add("서브에이전트 $subN")
                    if (bgN > 0) add("백그라운드 $bgN")
                }
                (act.ifBlank { "작업 중" }) + if (tags.isNotEmpty()) " · ${tags.joinToString(" · ")}" else ""
            }
        }
        setTextViewText(R.id.iActivity, "▸ $main")
        setTextColor(R.id.iActivity, when (st) {
            "waiting" -> color(R.color.st_waiting)
            "error" -> color(R.color.st_error)
            else -> color(R.color.rose)
        })

        // 메타 보조줄 — 턴 경과(분/초) · 컨텍스트 사용률(≥70%) · 멈춤/막힘 표시.
        // 컨텍스트 ≥70% 또는 막힘이면 경고색.
        val turnSec = o.optInt("turnSec")
        val ctxPct = o.optInt("ctxPct")
        val meta = buildList {
            when {
                // Integer division drops the leftover seconds, so turnSec 125 shows "2분째", 45
                // shows "45초째", and 0 adds nothing.
                turnSec >= 60 -> add("${turnSec / 60}분째")
                turnSec > 0 -> add("${turnSec}초째")
            }
            if (ctxPct >= 70) add("ctx ${ctxPct}%")
            // A staleLvl of 2 or more adds the stall mark, but it does not switch to the warning
            // colour.
            if (o.optInt("staleLvl") >= 2) add("멈춤?")
            if (o.optBoolean("stuck")) add("막힘")
        }
        // With no meta parts the text is empty, but the view stays visible.
        setTextViewText(R.id.iAge, meta.joinToString(" · "))
        // Only ctxPct of at least 70 or stuck=true turns the line to the warning colour. Otherwise
        // it uses the hint colour.
        setTextColor(R.id.iAge, color(
            if (ctxPct >= 70 || o.optBoolean("stuck")) R.color.st_waiting else R.color.hint))
    }

    /** 위젯 전용 라벨 문구 규칙(앱 stateLabel과 별개) */
    private fun widgetStateLabel(st: String) = when (st) {
        "working" -> "진행 중"
        "waiting" -> "답변 필요"
        "error" -> "오류"
        "bg" -> "백그라운드"
        else -> stateLabel(st)
    }
}
