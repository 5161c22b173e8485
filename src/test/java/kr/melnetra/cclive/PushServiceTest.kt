package kr.melnetra.cclive

import android.app.Notification
import android.app.NotificationManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit.SECONDS

/** J9: the FCM host's calls, played by Robolectric's service controller. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val server = MockWebServer()
    private lateinit var svc: PushService

    @Before fun setUp() { freshProcess(); svc = Robolectric.buildService(PushService::class.java).create().get() }
    @After fun tearDown() { server.shutdown(); WorkManagerTestInitHelper.closeWorkDatabase() }

    @Test fun newTokenRegistersOnlyWhenPaired() {
        server.enqueue(MockResponse().setBody("{}"))
        Prefs.setBaseUrl(app, server.url("/").toString())
        svc.onNewToken("t0")
        Thread.sleep(300)
        assertEquals(0, server.requestCount)

        pairWith(server)
        svc.onNewToken("t1")
        val req = server.takeRequest(5, SECONDS)!!
        assertEquals("POST /api/push/register", "${req.method} ${req.path}")
        assertEquals("Bearer tok", req.getHeader("Authorization"))
        assertEquals("t1", JSONObject(req.body.readUtf8()).getString("fcmToken"))
    }

    @Test fun pushedEventBecomesNotification() {
        svc.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com")
            .addData("id", "p1").addData("to", "waiting").addData("name", "delta").addData("text", "ok?").build())
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifier.notifId("p1"))!!
        assertEquals("blocking", n.channelId)
        assertEquals("답변 필요 · delta", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
