package kr.melnetra.cclive

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared set-up of the Robolectric tests. */
val app: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [cond] holds (OkHttp's callbacks are posted to it), at most [ms]. */
fun idleUntil(ms: Long = 5_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return cond()
}

/**
 * Robolectric keeps one class loader for the whole run, so the app's process singletons outlive a
 * test; each test starts LiveClient and LiveService's flag as a new process would, on its own
 * Application, and gets a test WorkManager.
 */
fun freshProcess() {
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    val lc = LiveClient::class.java
    (field(lc, "socket").get(LiveClient) as WebSocket?)?.cancel()
    field(lc, "socket").set(LiveClient, null)
    field(lc, "gen").setInt(LiveClient, field(lc, "gen").getInt(LiveClient) + 1)
    field(lc, "holders").setInt(LiveClient, 0)
    field(lc, "serviceHold").setBoolean(LiveClient, false)
    field(lc, "reconnectPosted").setBoolean(LiveClient, false)
    field(lc, "backoffMs").setLong(LiveClient, 1000)
    @Suppress("UNCHECKED_CAST")
    (field(lc, "_state").get(LiveClient) as MutableStateFlow<LiveClient.State>).value = LiveClient.State()
    field(lc, "app").set(LiveClient, null)
    LiveClient.init(app)
    field(LiveService::class.java, "running").setBoolean(null, false)
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** A paired phone whose relay is [server]. */
fun pairWith(server: MockWebServer, token: String = "tok") {
    Prefs.setBaseUrl(app, server.url("/").toString())
    Prefs.setPairing(app, token, "pc")
}
