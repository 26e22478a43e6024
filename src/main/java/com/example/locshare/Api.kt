/*
 * Wraps a few JSON calls to a pairing server on OkHttp and delivers every success or error through
 * onMain. Each public call first runs the address through normalizeBaseUrl. It then builds a
 * request with buildRequest, optionally with a POST body and bearer token, and passes it to
 * runJsonRequest, which enqueues it on one shared client. Address problems are reported as BAD_URL
 * without touching the network, and transport failures are reported as NETWORK. Replies that are
 * not 2xx JSON use the server's error and message fields when present.
 */
package com.example.locshare

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 服务端接口封装。失败立即回调，不重试。
 * 全程用 HTTPS（http:// 会被拒绝）。回调都投递回主线程，调用方可直接更新界面。
 */
object Api {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    // 回调投递到主线程。
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * On the main thread the block runs at once, so BAD_URL errors reach a main-thread caller
     * before the public method returns; elsewhere the block is posted to the handler.
     */
    private fun <T> onMain(block: () -> T) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    /**
     * Built on the first request and then reused by every call.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false) // 不自动重试
            .build()
    }

    /**
     * 规范化服务器地址：去首尾空白、去尾部斜杠；若缺协议则补 https。
     * 只接受 https。非法返回 null。
     */
    fun normalizeBaseUrl(raw: String): String? {
        var s = raw.trim()
        if (s.isEmpty()) return null
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
        if (!s.startsWith("https://")) return null
        return s.trimEnd('/')
    }

    /** 回调接口：成功与失败二选一。 */
    interface ResultCallback<T> {
        fun onSuccess(value: T)
        fun onError(message: String, code: String)
    }

    private fun Request.Builder.bearer(token: String): Request.Builder {
        // An empty token adds no Authorization header; of the public calls, only unpair passes a
        // token.
        if (token.isNotEmpty()) addHeader("Authorization", "Bearer $token")
        return this
    }

    /**
     * 构建请求。`url` 异常（畸形地址等）时返回 null，由调用方转成 BAD_URL 回调。
     */
    private fun buildRequest(url: String, body: RequestBody? = null, token: String = ""): Request? = try {
        // url() throws IllegalArgumentException for an address OkHttp cannot parse, and the catch
        // below turns that into null.
        val b = Request.Builder().url(url).bearer(token)
        if (body != null) b.post(body) else b.get()
        b.build()
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun runJsonRequest(req: Request, cb: ResultCallback<JSONObject>) {
        client.newCall(req).enqueue(object : Callback {
            // IOException = 网络层失败（超时/连不上/DNS 等）。
            override fun onFailure(call: Call, e: IOException) {
                onMain { cb.onError("网络错误：${e.message ?: "未知"}", "NETWORK") }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    // A connection that drops while the body is read fails as any network error does.
                    val body = try { resp.body?.string().orEmpty() } catch (e: IOException) { return onFailure(call, e) }
                    // An empty body, HTML or a top-level JSON array all give null here instead of
                    // throwing.
                    val json = try { JSONObject(body) } catch (e: Exception) { null }
                    // A 2xx reply whose body is not a JSON object still ends in onError, with code
                    // HTTP_200 for a 200.
                    if (resp.isSuccessful && json != null) {
                        onMain { cb.onSuccess(json) }
                    } else {
                        // 服务端有结构化错误（{error,message}）优先用它。
                        val errorCode = json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "HTTP_${resp.code}"
                        val errorMessage = json?.optString("message")?.takeIf { it.isNotEmpty() }
                            ?: "服务器返回异常（HTTP ${resp.code}）"
                        onMain { cb.onError(errorMessage, errorCode) }
                    }
                }
            }
        })
    }

    private fun badUrl(cb: ResultCallback<*>) {
        onMain { cb.onError("服务器地址格式无效", "BAD_URL") }
    }

    fun health(serverUrl: String, cb: ResultCallback<JSONObject>) {
        val base = normalizeBaseUrl(serverUrl)
            ?: return onMain { cb.onError("服务器地址必须是 https:// 开头", "BAD_URL") }
        // The elvis return ends health with a BAD_URL callback before anything is enqueued.
        runJsonRequest(buildRequest("$base/api/health") ?: return badUrl(cb), cb)
    }

    fun createPair(serverUrl: String, cb: ResultCallback<JSONObject>) {
        val base = normalizeBaseUrl(serverUrl)
            ?: return onMain { cb.onError("服务器地址必须是 https:// 开头", "BAD_URL") }
        runJsonRequest(
            buildRequest("$base/api/pair/create", "{}".toRequestBody(JSON)) ?: return badUrl(cb), cb
        )
    }

    fun joinPair(serverUrl: String, pairCode: String, cb: ResultCallback<JSONObject>) {
        val base = normalizeBaseUrl(serverUrl)
            ?: return onMain { cb.onError("服务器地址必须是 https:// 开头", "BAD_URL") }
        // JSONObject escapes the code, so quotes in it cannot break the request body.
        val body = JSONObject().put("pairCode", pairCode).toString()
        runJsonRequest(buildRequest("$base/api/pair/join", body.toRequestBody(JSON)) ?: return badUrl(cb), cb)
    }

    fun unpair(serverUrl: String, token: String, cb: ResultCallback<JSONObject>) {
        val base = normalizeBaseUrl(serverUrl)
            ?: return onMain { cb.onError("服务器地址必须是 https:// 开头", "BAD_URL") }
        runJsonRequest(
            buildRequest("$base/api/unpair", "{}".toRequestBody(JSON), token) ?: return badUrl(cb), cb
        )
    }

}
