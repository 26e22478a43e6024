/*
 * Stand-in for the app's server at https://locshare.example, which is not in this repository and
 * can't be had here. It serves what Api and Uploader call, on this machine's loopback, port 443,
 * with a certificate made for that name when it starts. The JVM that runs the app reaches it
 * through settings alone: stubs/hosts (jdk.net.hosts.file, set by the pom) and the trust store
 * that start() points javax.net.ssl.trustStore at. Pairs live in memory across stop() and start().
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

object StubServer : Dispatcher() {

    private class Pair(val id: String, val code: String) {
        val devices = mutableListOf<Device>()
    }

    private class Device(val pair: Pair, val id: String, val token: String) {
        val sockets = mutableListOf<WebSocket>()
    }

    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("locshare.example").build()
    private val random = SecureRandom()
    private val pairsByCode = mutableMapOf<String, Pair>()
    private val devicesByToken = mutableMapOf<String, Device>()
    private var server: MockWebServer? = null

    /** Set, the next JSON reply breaks off halfway through its body, as a dropped connection does. */
    @Volatile var dropNextBody = false

    @Synchronized
    fun start() {
        if (server != null) return
        if (System.getProperty("javax.net.ssl.trustStore") == null) trustCertificate()
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = this@StubServer
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Goes away as a crashed server would: open sockets drop, pairs stay for the next start(). */
    fun stop() {
        // Not under the lock: shutdown() waits for the sockets' threads, whose listeners take it.
        synchronized(this) { server.also { server = null } }?.shutdown()
    }

    private fun trustCertificate() {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("locshare.example", certificate.certificate)
        }
        val file = File.createTempFile("locshare-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(404, "NOT_FOUND", "没有这个接口")
        return when ("${request.method} ${url.encodedPath}") {
            "GET /api/health" -> json(200, JSONObject().put("ok", true))
            "POST /api/pair/create" -> createPair()
            "POST /api/pair/join" -> joinPair(JSONObject(request.body.readUtf8()).optString("pairCode"))
            "POST /api/unpair" -> unpair(request.getHeader("Authorization").orEmpty().removePrefix("Bearer "))
            "GET /ws" -> openSocket(url.queryParameter("token").orEmpty())
            else -> error(404, "NOT_FOUND", "没有这个接口")
        }
    }

    private fun createPair(): MockResponse {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in pairsByCode)
        val pair = Pair(UUID.randomUUID().toString(), code)
        pairsByCode[code] = pair
        return json(200, addDevice(pair).put("pairCode", code))
    }

    private fun joinPair(code: String): MockResponse {
        val pair = pairsByCode[code] ?: return error(404, "PAIR_NOT_FOUND", "配对码不存在或已失效")
        if (pair.devices.size >= 2) return error(409, "PAIR_FULL", "这个配对码已经有两台手机了")
        return json(200, addDevice(pair))
    }

    private fun addDevice(pair: Pair): JSONObject {
        val device = Device(pair, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        pair.devices += device
        devicesByToken[device.token] = device
        return JSONObject().put("pairId", pair.id).put("deviceId", device.id).put("deviceToken", device.token)
    }

    private fun unpair(token: String): MockResponse {
        val device = devicesByToken[token] ?: return error(401, "UNAUTHORIZED", "登录凭证无效，请重新配对")
        val pair = device.pair
        pairsByCode.remove(pair.code)
        for (d in pair.devices) {
            devicesByToken.remove(d.token)
            for (socket in d.sockets.toList()) {
                socket.send(JSONObject().put("type", "unpaired").toString())
                socket.close(1000, "unpaired")
            }
            d.sockets.clear()
        }
        return json(200, JSONObject().put("ok", true))
    }

    private fun openSocket(token: String): MockResponse {
        val device = devicesByToken[token] ?: return error(401, "UNAUTHORIZED", "登录凭证无效，请重新配对")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(StubServer) { device.sockets += webSocket }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val type = try { JSONObject(text).optString("type") } catch (e: Exception) { "" }
                if (type != "loc") return
                synchronized(StubServer) {
                    device.pair.devices.filter { it !== device }.flatMap { it.sockets }.forEach { it.send(text) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(StubServer) { device.sockets -= webSocket }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(StubServer) { device.sockets -= webSocket }
            }
        })
    }

    private fun json(status: Int, body: JSONObject): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body.toString())
            .apply { if (dropNextBody) { dropNextBody = false; socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY } }

    private fun error(status: Int, code: String, message: String): MockResponse =
        json(status, JSONObject().put("error", code).put("message", message))
}
