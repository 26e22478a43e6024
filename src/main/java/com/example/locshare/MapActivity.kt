/*
 * Shows the partner's latest position as text in a single clickable TextView. The activity holds
 * its own Uploader socket only between onStart and onStop, so leaving the screen closes it and
 * returning opens a fresh one. Each "loc" message is formatted into lastPosition and a geo Uri.
 * onConnected reuses lastPosition, so a reconnect shows the last known fix instead of the waiting
 * text, and a tap hands geo to a map app.
 */
package com.example.locshare

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * 对方的位置。界面在代码里建（一个 TextView）；显示期间自己开一条 WebSocket，
 * 服务器推来的每条 {"type":"loc"} 就是对方的一次定位。点一下用手机的地图应用打开这个点。
 */
class MapActivity : AppCompatActivity(), Uploader.Listener {

    private lateinit var store: PairingStore
    private lateinit var text: TextView
    /**
     * Null while stopped. onStop clears it after close(), so a later onStart never reuses a closed
     * socket.
     */
    private var uploader: Uploader? = null
    private var lastPosition: String? = null
    /**
     * Stays null until the first loc message, and until then a tap does nothing.
     */
    private var geo: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = PairingStore(this)
        text = TextView(this).apply {
            setPadding(48, 48, 48, 48)
            textSize = 18f
            text = "正在连接…"
            setOnClickListener { openInMaps() }
        }
        setContentView(text)
    }

    override fun onStart() {
        super.onStart()
        uploader = Uploader(store.serverUrl, store.deviceToken, this).also { it.connect() }
    }

    override fun onStop() {
        super.onStop()
        uploader?.close()
        uploader = null
    }

    override fun onConnected() {
        text.text = lastPosition ?: "等待对方位置…"
    }

    override fun onDisconnected() {
        text.text = "连接断开，正在重连…"
    }

    override fun onMessage(msg: JSONObject) {
        if (msg.optString("type") != "loc") return
        val lat = msg.optDouble("lat")
        val lng = msg.optDouble("lng")
        val origin = if (msg.optString("source") == "network") "网络定位" else "GPS"
        // For example, lat 31.2 with acc 30.7 gives 纬度 31.200000 and 精度约 30 米, because toInt
        // truncates. A missing acc is NaN, and toInt turns NaN into 0.
        lastPosition = "对方的位置\n纬度 %.6f\n经度 %.6f\n精度约 %d 米\n%tR · %s\n\n点一下用地图打开".format(
            lat, lng, msg.optDouble("acc").toInt(), msg.optLong("ts"), origin
        )
        // The point appears both as the map center and in the q= query, so map apps place a marker
        // there as well as centering on it.
        geo = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
        text.text = lastPosition
    }

    private fun openInMaps() {
        val uri = geo ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "没有可以打开地图的应用", Toast.LENGTH_SHORT).show()
        }
    }
}
