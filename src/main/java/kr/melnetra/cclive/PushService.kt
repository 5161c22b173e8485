package kr.melnetra.cclive

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** FCM — 기기 토큰을 릴레이에 등록하고, 푸시된 이벤트를 알림으로 올린다. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // 페어링된 기기만 등록한다(토큰이 있어야 릴레이가 받는다).
        if (Prefs.paired(this)) register(this, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // The data values are all strings; EventItem.from reads them as such. The event id keeps it
        // from notifying twice when the live stream brings the same event.
        EventItem.from(JSONObject(msg.data))?.let { Notifier.handleEvents(this, listOf(it)) }
    }

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private fun register(c: Context, token: String) {
            val app = c.applicationContext
            scope.launch { runCatching { Api(app).registerPush(token) } }
        }

        /** 페어링 직후 현재 토큰을 등록한다. Firebase 설정이 없으면 던지므로 푸시 없이 넘어간다. */
        fun registerCurrent(c: Context) {
            try {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { register(c, it) }
            } catch (_: IllegalStateException) {
            }
        }
    }
}
