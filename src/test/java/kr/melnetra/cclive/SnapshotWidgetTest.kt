package kr.melnetra.cclive

import android.appwidget.AppWidgetManager
import android.widget.FrameLayout
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import kr.melnetra.cclive.databinding.*
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/** J7 snapshot job and J8 home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class SnapshotWidgetTest {
    private val server = MockWebServer()

    @Before fun setUp() { freshProcess(); server.start() }
    @After fun tearDown() { server.shutdown(); WorkManagerTestInitHelper.closeWorkDatabase() }

    private fun snap(active: Int, done: Int) = JSONObject().put("serverNow", Instant.now().toString())
        .put("pcLink", "live").put("envelope", JSONObject().put("seq", 5)
            .put("counts", JSONObject().put("working", active).put("done", done))
            .put("usage", JSONObject().put("c5", 42).put("c7", 7).put("fb", 130).put("fbLabel", "Opus"))
            .put("sessions", JSONArray().apply {
                put(JSONObject().put("id", "q").put("name", "q").put("state", "waiting").put("waitSec", 90).put("qText", "OK?"))
                for (i in 1 until active) put(JSONObject().put("id", "w$i").put("name", "w$i").put("state", "working").put("waitSec", i))
                for (i in 0 until done) put(JSONObject().put("id", "d$i").put("name", "d$i").put("state", "done")
                    .put("lastText", "ok").put("idleSec", 120))
            }))

    private fun widget(): Pair<Int, WidgetStatusBinding> {
        val sm = shadowOf(AppWidgetManager.getInstance(app))
        val id = sm.createWidget(StatusWidget::class.java, R.layout.widget_status)
        return id to WidgetStatusBinding.bind(sm.getViewFor(id))
    }

    @Test fun refreshTapRunsSnapshotWorkIntoPlacedWidget() {
        val (_, w) = widget()
        assertEquals("수신 없음", w.wMeta.text.toString())
        pairWith(server)
        server.enqueue(MockResponse().setBody(snap(2, 1).toString()))
        w.wRefresh.performClick()
        val wm = WorkManager.getInstance(app)
        val now = { wm.getWorkInfosForUniqueWork("snapshot-now").get() }
        assertTrue(idleUntil { now().isNotEmpty() })
        assertEquals("새로고침 중", w.wMeta.text.toString())
        assertEquals(WorkInfo.State.ENQUEUED, now().single().state)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(now().single().id)
        assertTrue(idleUntil { now().single().state == WorkInfo.State.SUCCEEDED })
        val req = server.takeRequest()
        assertEquals("GET /api/snapshot Bearer tok", "${req.method} ${req.path} ${req.getHeader("Authorization")}")
        assertEquals(5L, LiveClient.state.value.envelope?.seq)
        assertEquals(listOf("q", "w1", "d0"), LiveClient.state.value.envelope?.sessions?.map { it.id })
        val cache = JSONObject(Prefs.widgetCache(app))
        assertEquals("live 42 Opus 3", "${cache.getString("pcLink")} ${cache.getJSONObject("usage").getInt("c5")} " +
            "${cache.getJSONObject("usage").getString("fbLabel")} ${cache.getJSONArray("rows").length()}")
        assertTrue(idleUntil { w.wMeta.text.matches(Regex("PC 연결 · \\d+초 전 수신")) })
        assertEquals(listOf("42%", "7%", "130%", "Opus 주간"), listOf(w.wU1, w.wU2, w.wU3, w.wU3Lbl).map { it.text.toString() })
        assertEquals(100, w.wU3Bar.progress)
    }

    @Test fun workerRetriesOnServerErrorAndSkipsWhenUnpaired() {
        val work = { runBlocking { TestListenableWorkerBuilder<SnapshotWorker>(app).build().doWork() } }
        server.enqueue(MockResponse().setResponseCode(500).setBody("{\"error\":\"down\"}"))
        assertEquals(Result.success(), work())
        assertEquals(0, server.requestCount)
        pairWith(server)
        assertEquals(Result.retry(), work())
        assertEquals(1, server.requestCount)
        assertNull(LiveClient.state.value.envelope)
        assertEquals("", Prefs.widgetCache(app))
    }

    @Test fun listShowsActiveRowsThenDoneHeaderAndDoneRows() {
        widget()
        LiveClient.applySnapshotJson(app, snap(14, 8))
        val f = WidgetListFactory(app).apply { onCreate() }
        assertEquals(12 + 1 + 6, f.count)
        val row = { i: Int -> f.getViewAt(i).apply(app, FrameLayout(app)) }
        val first = WidgetItemSessionBinding.bind(row(0))
        assertEquals(listOf("답변 필요", "q", "▸ OK?", "1:30"),
            listOf(first.iState, first.iName, first.iActivity, first.iClock).map { it.text.toString() })
        assertEquals((13 downTo 3).map { "w$it" }, (1..11).map { WidgetItemSessionBinding.bind(row(it)).iName.text.toString() })
        assertEquals("완료 8", WidgetItemHeaderBinding.bind(row(12)).hText.text.toString())
        val done = (13..18).map { WidgetItemDoneBinding.bind(row(it)) }
        assertEquals((0..5).map { "d$it · 결과: ok 2분 전" }, done.map { "${it.dName.text} ${it.dText.text} ${it.dAge.text}" })
    }
}
