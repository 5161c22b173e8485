/*
 * Keeps one OkHttp WebSocket to the paired server's /api/live endpoint open while a holder or the
 * service wants it, and folds each incoming JSON frame into an immutable State published as a
 * StateFlow. Mutable fields are meant to be touched on the main thread: public entry points and
 * listener callbacks go through onMain. ensure opens a socket tagged with a generation number, the
 * listener hands frames to handleFrame, and a close or failure feeds scheduleReconnect, which
 * calls ensure again after a growing delay. Until init runs, wanted() is false and nothing
 * connects. Frames also drive Notifier and WidgetUpdater and save the last seq through Prefs.
 */
package kr.melnetra.cclive

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * 단일 WS 연결 매니저 — 앱 프로세스 전체에서 연결은 하나.
 *
 * - 연결 유지 조건: retain() 카운트 또는 서비스 홀드(holdForService), 그리고 페어링.
 *   조건이 모두 풀리면 연결을 닫는다.
 * - 재연결: 지수 백오프 + 지터, 최대 30s.
 * - 연결되면 hello에 마지막으로 받은 seq(since)를 실어 보낸다.
 * - 상태에 lastFrameMs(실제 프레임 수신 시각)를 노출한다.
 */
object LiveClient {
    private const val TAG = "LiveClient"

    data class State(
        val envelope: Envelope? = null,
        val pcLink: String = "unknown",
        val lastSeenMs: Long = 0,
        val serverOffsetMs: Long = 0,   // serverNow - 로컬시계
        val connected: Boolean = false,
        val connecting: Boolean = false,
        val everConnected: Boolean = false,  // 한 번이라도 붙었었나
        val lastFrameMs: Long = 0,           // 마지막 실제 프레임 수신 시각 (로컬시계)
        val error: String = "",
    ) {
        /**
         * Adds the offset learned from the last parsed serverNow; before any such frame the offset
         * is 0, so this equals the local clock.
         */
        fun serverNowMs(): Long = System.currentTimeMillis() + serverOffsetMs
        /** PC 마지막 확인 뒤 경과초. lastSeen이 없으면 -1. */
        fun pcAgeSec(): Long = if (lastSeenMs <= 0) -1 else ((serverNowMs() - lastSeenMs) / 1000).coerceAtLeast(0)
    }

    private lateinit var app: Context
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(Config.WS_PING_SEC, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // WS는 열림 유지
            .retryOnConnectionFailure(true)
            .build()
    }
    private var socket: WebSocket? = null
    private var gen = 0                      // 오래된 콜백 무시
    private var holders = 0                  // retain 카운트
    private var serviceHold = false          // 켜진 백그라운드 서비스가 암묵 구독
    /**
     * Reset to the minimum on a successful open, on restart and when a network appears; doubled
     * after each scheduled retry up to the maximum.
     */
    private var backoffMs = Config.BACKOFF_MIN_MS
    /**
     * Allows at most one pending delayed reconnect, even if several close or failure paths ask for
     * one.
     */
    private var reconnectPosted = false
    private val main = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        // Later calls are ignored, so the network callback is registered once and the first
        // context's application context is kept.
        if (!::app.isInitialized) {
            app = context.applicationContext
            registerNetworkCallback()
        }
    }

    private fun ready() = ::app.isInitialized

    private fun onMain(block: () -> Unit) {
        // Off the main thread the block is posted, so it runs after the caller has returned rather
        // than inline.
        if (Looper.myLooper() === Looper.getMainLooper()) block() else main.post(block)
    }

    fun retain() { onMain { holders++; ensure() } }
    /**
     * An extra release at zero is ignored, so the count never goes negative.
     */
    fun release() { onMain { if (holders > 0) holders--; maybeShutdown() } }
    fun holdForService(hold: Boolean) {
        onMain { serviceHold = hold; if (hold) ensure() else maybeShutdown() }
    }

    /** 즉시 재접속(백오프 초기화, 보관 중인 envelope 비움). */
    fun restart() {
        onMain {
            dropSocket()
            backoffMs = Config.BACKOFF_MIN_MS
            _state.update { it.copy(envelope = null, connected = false, connecting = false, error = "") }
            ensure()
        }
    }

    private fun wanted(): Boolean = ready() && (holders > 0 || serviceHold) && Prefs.paired(app)

    private fun maybeShutdown() {
        if (!wanted()) {
            dropSocket()
            _state.update { it.copy(connected = false, connecting = false) }
        }
    }

    private fun dropSocket() {
        // Bumping gen first makes the old listener stale, so its later onClosed cannot clear a
        // newer socket or schedule a reconnect.
        gen++
        val old = socket
        socket = null
        runCatching { old?.close(1000, "bye") }
    }

    private fun ensure() {
        // An existing socket means repeated retain or holdForService calls do not open duplicates.
        if (!wanted() || socket != null) return
        if (_state.value.connecting) return  // 연결 시도 중복 방지
        val token = Prefs.token(app)
        // With no token nothing is opened, connecting stays false and no retry is scheduled.
        if (token.isBlank()) return

        // The listener captures this value, so its callbacks count only until the next dropSocket
        // or ensure changes gen.
        val myGen = ++gen
        val url = Prefs.baseUrl(app) + "/api/live"
        _state.update { it.copy(connecting = true, error = "") }  // 연결 중 표시

        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer " + token)  // 토큰은 헤더로 전달
            .build()
        Log.i(TAG, "WS 연결 시도 (gen=$myGen)")
        // newWebSocket returns at once; the handshake runs in the background and reports through
        // the listener.
        socket = http.newWebSocket(req, listenerFor(myGen))
    }

    private fun listenerFor(myGen: Int) = object : WebSocketListener() {
        private fun stale() = myGen != gen
        // 콜백 처리는 모두 메인 스레드로 넘기고, 세대가 바뀐 연결의 콜백은 무시한다.

        override fun onOpen(webSocket: WebSocket, response: Response) = onMain {
            if (stale()) return@onMain
            // Backoff resets only after a real open, so a run of failed attempts keeps lengthening
            // the delay.
            backoffMs = Config.BACKOFF_MIN_MS
            _state.update { it.copy(connected = true, connecting = false, everConnected = true, error = "") }
            // since = 마지막으로 받은 seq.
            runCatching { webSocket.send(JSONObject().put("t", "hello").put("since", Prefs.lastSeq(app)).toString()) }
            Log.i(TAG, "WS 연결됨 (gen=$myGen)")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onMain {
            if (stale()) return@onMain
            // A frame that fails to parse or handle is logged and dropped; the connection stays
            // open.
            runCatching { handleFrame(JSONObject(text)) }
                .onFailure { e -> Log.w(TAG, "프레임 처리 실패: ${e.message}") }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Runs on OkHttp's thread with no stale check; it answers the server's close with 1000
            // so that onClosed follows.
            runCatching { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onMain {
            if (stale()) return@onMain
            socket = null
            _state.update { it.copy(connected = false, connecting = false) }
            scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onMain {
            if (stale()) return@onMain
            socket = null
            val code = response?.code ?: 0
            // Code 0 means no HTTP response, for example a timeout, so the throwable's message or
            // class name is used instead.
            val reason = if (code != 0) "HTTP $code" else (t.message ?: t.javaClass.simpleName)
            Log.w(TAG, "WS 실패: $reason")
            // A 401 sets the error but schedules no retry; it stays down until restart, a network
            // return, or a retain or holdForService call runs ensure.
            if (code == 401) {
                _state.update { it.copy(connected = false, connecting = false, error = "인증 실패 · 다시 페어링해 주세요") }
            } else {
                _state.update { it.copy(connected = false, connecting = false, error = reason) }
                scheduleReconnect()
            }
        }
    }

    private fun handleFrame(o: JSONObject) {
        when (o.optString("t")) {
            "snapshot" -> {
                val envJson = o.optJSONObject("envelope")
                val env = envJson?.let { Envelope.from(it) }
                val serverNow = parseIso(o.optString("serverNow"))
                // A blank pcLink keeps the previous value instead of resetting it.
                val pcl = o.optString("pcLink").ifBlank { _state.value.pcLink }
                // Without a top-level seq the envelope's seq is used, then 0; only a positive
                // value is saved for the next hello.
                val seq = o.optLong("seq", env?.seq ?: 0)
                _state.update {
                    it.copy(
                        envelope = env ?: it.envelope,
                        pcLink = pcl,
                        lastSeenMs = if (pcl == "live" && serverNow > 0) serverNow else it.lastSeenMs,
                        serverOffsetMs = if (serverNow > 0) serverNow - System.currentTimeMillis() else it.serverOffsetMs,
                        lastFrameMs = System.currentTimeMillis(),
                    )
                }
                if (seq > 0) Prefs.setLastSeq(app, seq)
                Notifier.summary(app, _state.value)
                WidgetUpdater.pushFrom(app, _state.value)
            }
            "events" -> {
                val arr = o.optJSONArray("items") ?: return
                val events = ArrayList<EventItem>(arr.length())
                for (i in 0 until arr.length()) {
                    // Null entries and items that EventItem.from rejects are skipped through
                    // continue instead of aborting the batch.
                    events.add(EventItem.from(arr.optJSONObject(i) ?: continue) ?: continue)
                }
                _state.update { it.copy(lastFrameMs = System.currentTimeMillis()) }
                Notifier.handleEvents(app, events)
                WidgetUpdater.pushFrom(app, _state.value)
            }
            "pclink" -> {
                val link = o.optString("state").ifBlank { "unknown" }
                // A lastSeen that does not parse to a positive value leaves the stored lastSeenMs
                // in place.
                val lastSeen = parseIso(o.optString("lastSeen"))
                val now = System.currentTimeMillis()
                _state.update {
                    it.copy(
                        pcLink = link,
                        lastSeenMs = if (lastSeen > 0) lastSeen else it.lastSeenMs,
                        lastFrameMs = now,
                    )
                }
                Notifier.pcLink(app, link, _state.value.pcAgeSec())
                WidgetUpdater.pushFrom(app, _state.value)
            }
            "cancel" -> {
                // 서버가 취소한 이벤트의 알림을 거둔다.
                val eid = o.optString("id")
                // A frame with a blank id does nothing.
                if (eid.isNotBlank()) Notifier.cancelEvent(app, eid)
            }
        }
    }

    private fun scheduleReconnect() {
        onMain {
            // If nobody wants the connection any more, no retry is queued.
            if (reconnectPosted || !wanted()) return@onMain
            reconnectPosted = true
            // Example: with backoffMs 3000 the jitter is drawn from 0 to 999, so the wait is 3000
            // to 3999 ms, and backoff then becomes 6000; coerceAtLeast(1) keeps the random range
            // non-empty when backoffMs is below 3.
            val jitter = Random.nextLong(0, (backoffMs / 3).coerceAtLeast(1))
            val wait = backoffMs + jitter
            Log.i(TAG, "재연결 예약 ${wait}ms")
            // The flag is cleared before ensure, so a failure of that attempt can queue the next
            // retry.
            main.postDelayed({ reconnectPosted = false; ensure() }, wait)
            backoffMs = (backoffMs * 2).coerceAtMost(Config.BACKOFF_MAX_MS)
        }
    }

    /** 네트워크 복귀 시 백오프를 초기화하고 즉시 재접속. */
    private fun registerNetworkCallback() {
        try {
            // Without a ConnectivityManager no callback is registered, and reconnects then rely
            // only on backoff.
            val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onMain {
                        backoffMs = Config.BACKOFF_MIN_MS
                        // Backoff is reset even when a socket is still open, so the next failure
                        // retries after the short delay.
                        if (socket == null) ensure()   // 이미 붙어있으면 안 건드림
                    }
                }
                override fun onLost(network: Network) {
                    // The socket on the lost network is dropped, so that onAvailable (socket null)
                    // reconnects at once instead of waiting for OkHttp's ping to find it dead.
                    onMain { dropSocket(); _state.update { it.copy(connected = false, connecting = false) } }
                }
            })
        } catch (e: Throwable) {
            Log.w(TAG, "네트워크 콜백 등록 실패: ${e.message}")
        }
    }

    /** 스냅숏 JSON을 WS snapshot 프레임과 같은 방식으로 상태에 반영. */
    fun applySnapshotJson(context: Context, o: JSONObject) {
        // init lets this be called before anything else has set up the client; the body runs on
        // the caller's thread and is not posted through onMain.
        init(context)
        val envJson = o.optJSONObject("envelope")
        val env = envJson?.let { Envelope.from(it) }
            ?: if (o.has("sessions") || o.has("counts")) Envelope.from(o) else null
        val serverNow = parseIso(o.optString("serverNow"))
        val pcl = o.optString("pcLink").ifBlank { _state.value.pcLink }
        _state.update {
            it.copy(
                envelope = env ?: it.envelope,
                pcLink = pcl,
                lastSeenMs = if (pcl == "live" && serverNow > 0) serverNow else it.lastSeenMs,
                serverOffsetMs = if (serverNow > 0) serverNow - System.currentTimeMillis() else it.serverOffsetMs,
                lastFrameMs = System.currentTimeMillis(),
            )
        }
        // Only the envelope's seq is saved here; a top-level seq is not read, unlike the snapshot
        // frame path.
        env?.seq?.takeIf { it > 0 }?.let { Prefs.setLastSeq(app, it) }
        Notifier.summary(app, _state.value)
        WidgetUpdater.pushFrom(app, _state.value)
    }
}
