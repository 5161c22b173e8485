package kr.melnetra.cclive

import android.os.Build
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: pairing as the user drives PairActivity, and the Prefs/parseIso rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PairActivityTest {
    private val server = MockWebServer()

    @Before fun setUp() { freshProcess(); server.start() }
    @After fun tearDown() { server.shutdown(); WorkManagerTestInitHelper.closeWorkDatabase() }

    private fun open() = Robolectric.buildActivity(PairActivity::class.java).setup().get()
    private fun PairActivity.pair(code: String) {
        findViewById<android.widget.EditText>(R.id.server).setText(server.url("/").toString())
        findViewById<android.widget.EditText>(R.id.code).setText(code)
        findViewById<android.view.View>(R.id.btnPair).performClick()
    }
    private fun PairActivity.status() = findViewById<android.widget.TextView>(R.id.status).text.toString()

    @Test fun pairingStoresTokenOpensMainAndSchedulesSnapshots() {
        server.enqueue(MockResponse().setBody("""{"token":"t1","host":"pc1"}"""))
        val a = open()
        a.pair("123456")
        assertTrue(idleUntil { a.isFinishing })
        val req = server.takeRequest()
        val body = JSONObject(req.body.readUtf8())
        assertEquals("/api/pair", req.path)
        assertEquals("123456", body.getString("code"))
        assertEquals(Build.MODEL, body.getString("device"))
        assertEquals("t1", Prefs.token(app)); assertEquals("pc1", Prefs.host(app))
        assertEquals(server.url("/").toString().trimEnd('/'), Prefs.baseUrl(app))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("snapshot-15m").get().isNotEmpty())
    }

    @Test fun shortCodeSendsNothingAndRelayErrorShowsWithNothingStored() {
        val a = open()
        val btn = a.findViewById<android.view.View>(R.id.btnPair)
        a.pair("123")
        assertEquals(0, server.requestCount)
        assertTrue(a.status().isNotBlank())
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"코드가 맞지 않거나 만료되었습니다"}"""))
        a.pair("654321")
        assertFalse(btn.isEnabled)
        assertTrue(idleUntil { btn.isEnabled })
        assertEquals("HTTP 403 · 코드가 맞지 않거나 만료되었습니다", a.status())
        assertEquals(1, server.requestCount)
        assertFalse(Prefs.paired(app)); assertEquals("", Prefs.host(app))
        assertFalse(a.isFinishing)
    }

    @Test fun seenEventsKeepNewestCapAndClearPairingKeepsBaseUrl() {
        for (i in 0 until Config.SEEN_EVENT_CAP) Prefs.markEventSeen(app, "e$i")
        Prefs.markEventSeen(app, "e0")
        Prefs.markEventSeen(app, "new")
        assertFalse(Prefs.seenEvent(app, "e1"))
        assertTrue(Prefs.seenEvent(app, "e0") && Prefs.seenEvent(app, "e2") && Prefs.seenEvent(app, "new"))
        Prefs.setBaseUrl(app, " https://r.example/ ")
        Prefs.setPairing(app, "t", "h"); Prefs.setLastSeq(app, 9)
        Prefs.clearPairing(app)
        assertEquals(listOf("", "", 0L, "https://r.example"),
            listOf(Prefs.token(app), Prefs.host(app), Prefs.lastSeq(app), Prefs.baseUrl(app)))
    }

    @Test fun parseIsoReadsZuluAndOffsetElseZero() {
        assertEquals(1704067200000, parseIso("2024-01-01T00:00:00Z"))
        assertEquals(1704067200000, parseIso("2024-01-01T09:00:00+09:00"))
        assertEquals(listOf(0L, 0L), listOf(parseIso(" "), parseIso("yesterday")))
    }
}
