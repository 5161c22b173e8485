package kr.melnetra.cclive

import android.app.Notification
import android.app.NotificationManager
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J4: notifications from the live stream's frames, and Notifier.handleEvents' rules. */
@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    private val server = MockWebServer()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun n(id: Int): Notification? = nm.getNotification(id)
    private fun ev(id: String) = n(Notifier.notifId(id))
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun item(json: String) = EventItem.from(JSONObject(json))

    @Before fun setUp() = freshProcess()
    @After fun tearDown() { LiveClient.release(); server.shutdown(); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun framesFromLiveStreamPostAndRemoveNotifications() {
        var ws: WebSocket? = null
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { ws = webSocket }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        pairWith(server)
        LiveClient.retain()
        assertTrue(idleUntil { ws != null && LiveClient.state.value.connected })
        fun send(frame: String, cond: () -> Boolean) { ws!!.send(frame); assertTrue(frame, idleUntil(cond = cond)) }

        send("""{"t":"events","items":[{"id":"e1","to":"waiting","name":"alpha","text":"go?"}]}""") { ev("e1") != null }
        ev("e1")!!.let { assertEquals("blocking", it.channelId); assertEquals("답변 필요 · alpha", it.title()) }
        send("""{"t":"cancel","id":"e1"}""") { ev("e1") == null }

        send("""{"t":"pclink","state":"offline","lastSeen":""}""") { n(Notifier.ID_PCLINK) != null }
        send("""{"t":"pclink","state":"stale"}""") { n(Notifier.ID_PCLINK)?.title() == "PC 신호 지연" }
        assertEquals(1, nm.allNotifications.count { it.channelId == "pclink" })
        assertNull(n(Notifier.ID_SUMMARY))
        send("""{"t":"pclink","state":"live"}""") { n(Notifier.ID_PCLINK) == null }

        send("""{"t":"snapshot","seq":3,"pcLink":"live","envelope":{"counts":{"working":1,"waiting":2,"done":3}}}""") {
            n(Notifier.ID_SUMMARY) != null
        }
        n(Notifier.ID_SUMMARY)!!.let { assertEquals("summary", it.channelId); assertEquals("진행 1 · 답변 2 · 완료 3", it.title()) }
    }

    @Test fun handleEventsDefersDoneAndPostsEachIdOnce() {
        val done = """{"id":"d1","to":"done","notify":"defer30","name":"beta","turnSec":125,"confirmed":"""
        Notifier.handleEvents(app, listOfNotNull(item(done + "false}")))
        assertNull(ev("d1"))
        assertFalse(Prefs.seenEvent(app, "d1"))

        Notifier.handleEvents(app, listOfNotNull(item(done + "true}")))
        ev("d1")!!.let { assertEquals("done", it.channelId); assertEquals("완료 · beta", it.title()); assertTrue(it.text(), "2:05" in it.text()) }

        Notifier.cancelEvent(app, "d1")
        Notifier.handleEvents(app, listOfNotNull(item(done + "true}")))
        assertNull(ev("d1"))

        assertNull(item("""{"id":"x1","name":"gamma"}"""))
    }
}
