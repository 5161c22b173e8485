/*
 * Wraps HTTP calls to the relay server. Each public suspend method builds an OkHttp request
 * against the base URL from Prefs and passes it to exec, which runs it on the IO dispatcher and
 * parses the returned body as a JSONObject. Any non-2xx response becomes an ApiException.
 * registerPush and snapshot need a stored token, which they send as a Bearer header; pair and
 * latest send no token.
 */
package kr.melnetra.cclive

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class Api(private val ctx: Context) {
    /**
     * Getter re-reads Prefs on every use, so a changed base URL applies to the next request.
     */
    private val base get() = Prefs.baseUrl(ctx)
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }
    private val json = "application/json; charset=utf-8".toMediaType()

    private suspend fun exec(req: Request): String = withContext(Dispatchers.IO) {
        // The body is read before the status check so that error responses can supply the message;
        // use closes the response either way.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = when (resp.code) {
                    401 -> "인증 실패(페어링이 해제되었을 수 있습니다)"
                    404 -> "경로 없음"
                    429 -> "요청이 너무 잦습니다"
                    else -> runCatching { JSONObject(body).optString("error", body) }.getOrDefault(body)
                }
                // Message is cut to 200 characters so a large error page stays short.
                throw ApiException("HTTP ${resp.code} · ${msg.take(200)}")
            }
            body
        }
    }

    suspend fun pair(code: String, device: String): JSONObject {
        val payload = JSONObject().put("code", code).put("device", device)
        val req = Request.Builder()
            .url("$base/api/pair")
            .post(payload.toString().toRequestBody(json))
            .build()
        return JSONObject(exec(req))
    }

    suspend fun registerPush(fcmToken: String): JSONObject {
        val tok = Prefs.token(ctx)
        // Fails fast without a network call when not yet paired.
        if (tok.isBlank()) throw ApiException("페어링이 필요합니다")
        val payload = JSONObject().put("fcmToken", fcmToken)
        val req = Request.Builder()
            .url("$base/api/push/register")
            .header("Authorization", "Bearer $tok")
            .post(payload.toString().toRequestBody(json))
            .build()
        return JSONObject(exec(req))
    }

    suspend fun snapshot(): JSONObject {
        val tok = Prefs.token(ctx)
        if (tok.isBlank()) throw ApiException("페어링이 필요합니다")
        val req = Request.Builder()
            .url("$base/api/snapshot")
            .header("Authorization", "Bearer $tok")
            .get()
            .build()
        return JSONObject(exec(req))
    }

    suspend fun latest(): JSONObject {
        val req = Request.Builder().url("$base/latest").get().build()
        return JSONObject(exec(req))
    }
}
