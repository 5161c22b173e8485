package kr.melnetra.cclive

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live sessions screen (J2) and update banner (J3), from the launcher's start of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    @Volatile private var latest = """{"versionCode":8,"versionName":"1.0.7"}"""
    @Volatile private var reject = false
    @Volatile private var auth: String? = null
    @Volatile private var ws: WebSocket? = null
    private val lives = AtomicInteger()
    private val latests = AtomicInteger()
    private val hellos = ArrayBlockingQueue<String>(8)
    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) { hellos.offer(text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    @Before fun setUp() {
        freshProcess()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/latest" -> { latests.incrementAndGet(); MockResponse().setBody(latest) }
                "/api/live" -> {
                    lives.incrementAndGet(); auth = request.getHeader("Authorization")
                    if (reject) MockResponse().setResponseCode(401) else MockResponse().withWebSocketUpgrade(relay)
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After fun tearDown() { ws?.close(1000, null); server.shutdown() }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun Activity.list() = findViewById<RecyclerView>(R.id.list).apply {
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
    }
    private fun row(st: String, name: String) = JSONObject().put("id", "id-$name").put("state", st).put("name", name)

    @Test fun unpairedGoesToPairing_pairedShowsSortedSessionsFromLiveSnapshot() {
        val pairing = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(pairing.isFinishing)
        assertEquals(PairActivity::class.java.name, shadowOf(pairing).nextStartedActivity.component?.className)

        pairWith(server); Prefs.setLastSeq(app, 41)
        val a = launch()
        assertEquals("""{"t":"hello","since":41}""", hellos.poll(5, TimeUnit.SECONDS))
        assertEquals("Bearer tok", auth)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty).visibility)

        val waiting = row("waiting", "Q").put("qText", "ok?").put("toolInProgress", "Bash")
            .put("steps5", JSONArray().put("a").put("b")).put("instr", "fix it")
        val sessions = JSONArray().put(row("done", "D")).put(row("working", "W")).put(waiting)
            .put(row("bg", "B")).put(row("error", "E"))
        val env = JSONObject().put("seq", 42).put("counts", JSONObject().put("working", 2).put("waiting", 1).put("done", 1))
            .put("sessions", sessions)
        ws!!.send(JSONObject().put("t", "snapshot").put("seq", 42).put("pcLink", "live").put("envelope", env).toString())
        assertTrue(idleUntil { a.list().childCount == 5 })
        assertEquals(listOf("진행 2", "답변 1", "완료 1"), listOf(R.id.cWorking, R.id.cWaiting, R.id.cDone).map { a.text(it).text.toString() })
        val l = a.list()
        assertEquals(listOf("Q", "E", "W", "B", "D"), (0 until 5).map { l.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() })
        assertEquals(View.GONE, a.findViewById<View>(R.id.empty).visibility)
        assertEquals(42L, Prefs.lastSeq(app))

        l.getChildAt(0).performClick()
        assertTrue(idleUntil { a.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.expand).visibility == View.VISIBLE })
        val ex = a.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.expand)
        assertEquals("도구 · Bash\n\n· a\n· b\n\n요청 · fix it", ex.text.toString())
    }

    @Test fun rejectedTokenShowsRepairBannerAndDoesNotReconnect() {
        reject = true; pairWith(server)
        val a = launch()
        val banner = a.text(R.id.phoneBanner)
        assertTrue(idleUntil { banner.visibility == View.VISIBLE })
        assertEquals("인증 실패 · 다시 페어링해 주세요", banner.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(idleUntil(700) { lives.get() > 1 })
        assertEquals(1, lives.get())
    }

    @Test fun lostDefaultNetworkDropsSocketAndReconnectsWhenBack() {
        pairWith(server)
        launch()
        assertNotNull(hellos.poll(5, TimeUnit.SECONDS))
        assertTrue(idleUntil { LiveClient.state.value.connected })
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onLost(net) }
        assertFalse(LiveClient.state.value.connected)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
        assertTrue(idleUntil { lives.get() == 2 && LiveClient.state.value.connected })
        assertNotNull(hellos.poll(5, TimeUnit.SECONDS))
    }

    @Test fun updateBannerOnlyForHigherVersionCode() {
        pairWith(server)
        latest = """{"versionCode":9,"versionName":"1.0.8","url":"https://x/app.apk"}"""
        val newer = launch().text(R.id.updateBanner)
        assertTrue(idleUntil { newer.visibility == View.VISIBLE })
        assertTrue(newer.text.contains("1.0.8"))

        latest = """{"versionCode":8,"versionName":"1.0.7","url":"https://x/app.apk"}"""
        val same = launch().text(R.id.updateBanner)
        assertTrue(idleUntil { latests.get() == 2 })
        assertFalse(idleUntil(800) { same.visibility == View.VISIBLE })
    }
}
