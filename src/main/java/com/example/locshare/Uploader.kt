/*
 * Keeps one WebSocket open to the server, sends location updates as JSON text frames, and passes
 * incoming JSON to a Listener on the main thread. connect() opens the socket. When the socket
 * closes or fails, the OkHttp callbacks clear ws and call scheduleReconnect, which posts a delayed
 * connect() to the main looper. A successful open resets the backoff counter. Once close() sets
 * closedByUs, connect() and scheduleReconnect both return early, so the instance cannot be reused.
 */
package com.example.locshare

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * WebSocket 双向通道。
 *   - 定位上传走这里（[sendLocation]）
 *   - 服务器推送的消息经 [Listener.onMessage] 回调
 *
 * 断线会指数退避自动重连（1s -> 2s -> 4s ... 最长 60s）。
 *
 * 使用 OkHttp WebSocket，pingInterval 20s。
 */
class Uploader(
    serverUrl: String,
    private val token: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        /** msg 是服务器推下来的 JSONObject。 */
        fun onMessage(msg: JSONObject)
    }

    private val wsUrl: String = run {
        val base = Api.normalizeBaseUrl(serverUrl) ?: "https://localhost"
        val encodedTok = URLEncoder.encode(token, "UTF-8")
        val scheme = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        "$scheme/ws?token=$encodedTok"
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)   // WS 升级后不超时，保活靠 ping
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    private var ws: WebSocket? = null
    private var closedByUs = false
    private var attempt = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private var reconnectRunnable: Runnable? = null

    @Synchronized
    fun connect() {
        // After close() has run, this blocks the delayed reconnect runnable.
        if (closedByUs) return
        // A non-null ws means a socket is already open or still opening, so repeated calls do not
        // create parallel sockets.
        if (ws != null) return
        val req = Request.Builder().url(wsUrl).build()
        Log.i(TAG, "连接 WebSocket（${wsUrl.substringBefore("?")}）")
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                attempt = 0
                Log.i(TAG, "WebSocket 已连接")
                mainHandler.post { listener.onConnected() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj = JSONObject(text)
                    mainHandler.post { listener.onMessage(obj) }
                } catch (_: Exception) {
                    Log.w(TAG, "收到无法解析的消息")
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // 二进制消息忽略
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the close completes the close handshake so that onClosed follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket 关闭 code=$code")
                // Clearing ws lets the next connect() build a new socket.
                ws = null
                mainHandler.post { listener.onDisconnected() }
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "WebSocket 失败：${t.message ?: t.javaClass.simpleName}")
                ws = null
                mainHandler.post { listener.onDisconnected() }
                scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (closedByUs) return
        // If a reconnect is already pending, a second close or failure event adds no extra timer.
        if (reconnectRunnable != null) return
        // The shift is capped at 6. Attempt 0 waits 1000ms, attempt 3 waits 8000ms, and attempt 6
        // or later computes 64000ms, which is cut to 60000ms.
        val base = 1000L shl minOf(attempt, 6)
        val delay = base.coerceAtMost(60_000L)
        attempt++
        val r = Runnable {
            // The field is cleared before connect() so a failure of this try can schedule the next
            // one.
            reconnectRunnable = null
            connect()
        }
        reconnectRunnable = r
        Log.i(TAG, "将在 ${delay}ms 后重连（第 $attempt 次）")
        mainHandler.postDelayed(r, delay)
    }

    /**
     * 以 JSON 文本帧发送一条位置；未连接时直接丢弃。
     */
    fun sendLocation(lat: Double, lng: Double, acc: Float, speed: Float, heading: Float, ts: Long, source: String) {
        // Without a socket the fix is dropped, not queued.
        val socket = ws ?: return
        val payload = JSONObject().apply {
            put("type", "loc")
            put("lat", lat)
            put("lng", lng)
            put("acc", acc)
            put("speed", speed)
            put("heading", heading)
            put("ts", ts)
            put("source", source)
        }
        socket.send(payload.toString())
    }

    /**
     * This is true as soon as connect() stores the socket, even before onOpen fires.
     */
    fun isConnected(): Boolean = ws != null

    /**
     * 主动停掉重连循环并关闭连接。
     */
    @Synchronized
    fun close() {
        // The flag is set first so callbacks raised by closing this socket do not schedule a
        // reconnect.
        closedByUs = true
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        ws = null
    }

    companion object {
        private const val TAG = "LocShare/Uploader"
    }
}
