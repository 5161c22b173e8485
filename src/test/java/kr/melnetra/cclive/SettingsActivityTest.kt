package kr.melnetra.cclive

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** J5 settings and J6 always-live service, against a MockWebServer relay. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val server = MockWebServer()
    private val got = CopyOnWriteArrayList<String>()
    @Volatile private var peer: WebSocket? = null
    @Volatile private var closed = false

    @Before fun setUp() {
        freshProcess()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path != "/api/live") MockResponse().setResponseCode(404)
                else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { peer = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { got += text }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        closed = true; webSocket.close(1000, null)
                    }
                })
        }
        pairWith(server)
    }

    @After fun tearDown() {
        LiveClient.release(); server.shutdown(); WorkManagerTestInitHelper.closeWorkDatabase()
    }

    private val sa get() = shadowOf(app as Application)
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test fun saveServerStoresTrimmedFormAndReconnectsThere() {
        LiveClient.retain()
        assertTrue(idleUntil { peer != null && LiveClient.state.value.connected })
        LiveClient.applySnapshotJson(app, JSONObject("""{"envelope":{"counts":{"working":1}}}"""))
        val a = settings().get()
        val b = a.findViewById<android.widget.EditText>(R.id.server)
        b.setText(" http://127.0.0.1:1/ ")
        a.findViewById<android.view.View>(R.id.saveServer).performClick()
        assertEquals("http://127.0.0.1:1", Prefs.baseUrl(app))
        assertEquals("http://127.0.0.1:1", b.text.toString())
        assertNull(LiveClient.state.value.envelope)
        // old socket closed, new attempt goes to the saved address (refused there)
        assertTrue(idleUntil { closed && LiveClient.state.value.error.isNotEmpty() })
        assertEquals(1, server.requestCount)
    }

    @Test fun unpairConfirmedClearsEverythingAndOpensPairing() {
        Prefs.setAlwaysLive(app, true)
        SnapshotWorker.ensure(app)
        Robolectric.buildService(LiveService::class.java).create()
        assertTrue(idleUntil { peer != null })
        val a = settings().get()
        a.findViewById<android.view.View>(R.id.unpair).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { a.isFinishing })
        assertEquals("", Prefs.token(app))
        assertFalse(Prefs.alwaysLive(app))
        val wi = WorkManager.getInstance(app).getWorkInfosForUniqueWork("snapshot-15m").get()
        assertEquals(WorkInfo.State.CANCELLED, wi.single().state)
        assertEquals(LiveService::class.java.name, sa.nextStoppedService.component?.className)
        val next = sa.nextStartedActivity
        assertEquals(PairActivity::class.java.name, next.component?.className)
        val f = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(f, next.flags and f)
        // the old socket goes and no new one is opened without a token
        assertTrue(idleUntil { closed })
        idleUntil(500) { false }
        assertEquals(1, server.requestCount)
        assertFalse(LiveClient.state.value.connecting)
    }

    @Test fun alwaysLiveRunsForegroundServiceHoldingTheSocket() {
        val ctl = settings()
        val sw = ctl.get().findViewById<android.widget.CompoundButton>(R.id.alwaysLive)
        sw.performClick()
        assertTrue(Prefs.alwaysLive(app))
        assertEquals(LiveService::class.java.name, sa.nextStartedService.component?.className)
        val battery = ShadowDialog.getLatestDialog()
        assertTrue(battery.isShowing)
        battery.dismiss()
        ctl.pause().stop().destroy()
        val svc = Robolectric.buildService(LiveService::class.java).create()
        val sh = shadowOf(svc.get())
        assertEquals(Notifier.ID_SUMMARY, sh.lastForegroundNotificationId)
        assertFalse(sh.isForegroundStopped)
        assertEquals("진행 0 · 답변 0 · 완료 0", title(sh.lastForegroundNotification))
        assertTrue(idleUntil { peer != null && got.any { JSONObject(it).optString("t") == "hello" } })
        assertEquals("Bearer tok", server.takeRequest().headers["Authorization"])
        peer!!.send("""{"t":"snapshot","envelope":{"counts":{"working":2,"waiting":1,"done":3}}}""")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(idleUntil { title(nm.getNotification(Notifier.ID_SUMMARY)) == "진행 2 · 답변 1 · 완료 3" })
        val ctl2 = settings()
        ctl2.get().findViewById<android.widget.CompoundButton>(R.id.alwaysLive).apply {
            assertTrue(isChecked); performClick()
        }
        assertFalse(Prefs.alwaysLive(app))
        assertEquals(LiveService::class.java.name, sa.nextStoppedService.component?.className)
        svc.destroy()
        assertTrue(idleUntil { closed })
        assertFalse(LiveService.running)
    }
}
