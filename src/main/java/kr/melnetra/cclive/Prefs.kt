package kr.melnetra.cclive

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 앱 설정. 토큰·호스트는 암호화 저장소에, 그것이 열리지 않으면 일반 저장소에 둔다(secureOk=false).
 * 나머지 값은 일반 저장소("cclive")에 둔다.
 */
object Prefs {
    /** 암호화 저장소가 열렸는지. 저장소를 처음 열 때 정해진다. */
    @Volatile var secureOk = false
        private set
    private var secure: SharedPreferences? = null
    private var tried = false

    private fun plain(c: Context): SharedPreferences = c.getSharedPreferences("cclive", Context.MODE_PRIVATE)

    /**
     * The encrypted store is opened once and kept. Without a Keystore (tests, some devices) its
     * creation throws, and the plain store of the given context serves instead.
     */
    @Synchronized
    private fun store(c: Context): SharedPreferences {
        if (!tried) {
            tried = true
            val app = c.applicationContext
            secure = try {
                EncryptedSharedPreferences.create(
                    app, "cclive_secure",
                    MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (_: Throwable) {
                null
            }
            secureOk = secure != null
        }
        return secure ?: plain(c)
    }

    fun token(c: Context): String = store(c).getString("token", null).orEmpty()
    fun host(c: Context): String = store(c).getString("host", null).orEmpty()
    fun paired(c: Context) = token(c).isNotBlank()
    fun setPairing(c: Context, token: String, host: String) =
        store(c).edit { putString("token", token); putString("host", host) }

    /** 토큰·호스트와 마지막 seq를 잊는다. */
    fun clearPairing(c: Context) {
        store(c).edit { remove("token"); remove("host") }
        plain(c).edit { remove("lastSeq") }
    }

    fun baseUrl(c: Context): String =
        plain(c).getString("baseUrl", null).orEmpty().ifBlank { Config.DEFAULT_BASE_URL }
    /** 앞뒤 공백과 끝의 '/'를 뗀 형태로 저장한다 — Api가 "/api/…"를 붙이고, 설정 화면이 되읽는다. */
    fun setBaseUrl(c: Context, url: String) = plain(c).edit { putString("baseUrl", url.trim().trimEnd('/')) }

    fun lastSeq(c: Context): Long = plain(c).getLong("lastSeq", 0)
    fun setLastSeq(c: Context, n: Long) = plain(c).edit { putLong("lastSeq", n) }

    fun alwaysLive(c: Context) = plain(c).getBoolean("alwaysLive", false)
    fun setAlwaysLive(c: Context, on: Boolean) = plain(c).edit { putBoolean("alwaysLive", on) }

    // 알린 이벤트 id — 줄바꿈으로 이은 목록, 오래된 것부터.
    private fun seen(c: Context) = plain(c).getString("seenEvents", null).orEmpty().split('\n').filter { it.isNotEmpty() }
    fun seenEvent(c: Context, id: String) = id in seen(c)
    /** 최신 SEEN_EVENT_CAP개만 남긴다. */
    fun markEventSeen(c: Context, id: String) {
        val ids = (seen(c) - id + id).takeLast(Config.SEEN_EVENT_CAP)
        plain(c).edit { putString("seenEvents", ids.joinToString("\n")) }
    }

    fun widgetCache(c: Context): String = plain(c).getString("widgetCache", null).orEmpty()
    /** 위젯 캐시를 저장한 시각(ms), 없으면 0. */
    fun widgetAt(c: Context): Long = plain(c).getLong("widgetAt", 0)
    fun saveWidgetCache(c: Context, json: String) =
        plain(c).edit { putString("widgetCache", json); putLong("widgetAt", System.currentTimeMillis()) }
}
