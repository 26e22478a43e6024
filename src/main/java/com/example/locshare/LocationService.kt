/*
 * Runs location sharing as a foreground service. onCreate posts the ongoing notification, opens an
 * Uploader socket with the stored server URL and token, and subscribes this service to GPS and
 * network fixes on the main looper. Each fix goes to Uploader.sendLocation, and Status and the
 * notification change only when the socket was connected at that moment. Connection callbacks flip
 * Status.connected and redraw the notification, and an "unpaired" message clears the stored
 * pairing and stops the service. onDestroy undoes these steps in reverse and resets Status for the
 * main screen.
 */
package com.example.locshare

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject

/**
 * 共享位置的前台服务：连上服务器的 WebSocket，每次定位都经 [Uploader] 发出去。
 * 通知栏常驻一条通知，显示和共享卡片同一份状态。重启手机后不会自动恢复（START_NOT_STICKY）。
 */
class LocationService : Service(), Uploader.Listener, LocationListener {

    /** 主界面读取的上报状态；服务结束时复位。 */
    object Status {
        /**
         * Set true by onConnected and false by onDisconnected and onDestroy. buildNotification
         * checks it first, so a dropped socket shows the reconnect text even after earlier
         * reports.
         */
        var connected = false
        var lastReportAt = 0L   // 0 = 还没上报过
        /**
         * Provider of the last sent fix. Only "network" displays as network positioning; any other
         * value, including "" or "gps", displays as GPS.
         */
        var lastSource = ""
    }

    private lateinit var store: PairingStore
    private lateinit var uploader: Uploader
    private lateinit var locationManager: LocationManager

    override fun onCreate() {
        super.onCreate()
        // updateNotification posts only while running is true, so the flag is set before the
        // Uploader that calls back into it exists.
        running = true
        store = PairingStore(this)
        // The channel must exist before the notification below is posted. Creating it again on a
        // later start updates the existing channel rather than adding a second one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        // Android 10 (Q) added the overload that takes a foreground service type; older releases
        // accept only the ID and the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // The URL and token are read once here, so a pairing changed while the service runs is
        // used only after the service is created again.
        uploader = Uploader(store.serverUrl, store.deviceToken, this)
        uploader.connect()
        locationManager = getSystemService(LocationManager::class.java)
        // Both providers feed the same listener, so their fixes arrive interleaved. A provider the
        // device lacks is skipped, because requesting updates from an unknown provider throws. The
        // 10_000 ms interval with a 0 m distance makes updates depend on time alone.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider in locationManager.allProviders) {
                locationManager.requestLocationUpdates(provider, 10_000L, 0f, this, Looper.getMainLooper())
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Fixes are stopped first so none reach a closed uploader, then the socket is closed, then
     * Status is reset so the main screen shows no stale report time.
     */
    override fun onDestroy() {
        locationManager.removeUpdates(this)
        uploader.close()
        running = false
        Status.connected = false
        Status.lastReportAt = 0L
        Status.lastSource = ""
        // STOP_FOREGROUND_REMOVE takes the ongoing notification down together with the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Every fix is handed to the uploader whatever the socket state. Location.provider can be
     * null, and a missing provider becomes "", which later displays as GPS.
     */
    override fun onLocationChanged(location: Location) {
        val source = location.provider.orEmpty()
        uploader.sendLocation(
            location.latitude, location.longitude, location.accuracy, location.speed,
            location.bearing, location.time, source
        )
        // sendLocation drops the fix while the socket is closed; only a sent fix counts as a report.
        if (uploader.isConnected()) {
            Status.lastReportAt = System.currentTimeMillis()
            Status.lastSource = source
            updateNotification()
        }
    }

    override fun onConnected() {
        Status.connected = true
        updateNotification()
    }

    override fun onDisconnected() {
        Status.connected = false
        updateNotification()
    }

    /**
     * Messages of any other type are ignored. stopSelf leads to onDestroy, which resets Status and
     * removes the notification.
     */
    override fun onMessage(msg: JSONObject) {
        // 对方解除了配对：两台手机的共享都停止。
        if (msg.optString("type") == "unpaired") {
            store.clearPairing()
            stopSelf()
        }
    }

    private fun updateNotification() {
        // Uploader still reports onDisconnected after close(); a stopped service posts nothing.
        if (running) getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        // The connection check takes priority over the report time. Connected with lastReportAt =
        // 0 shows the waiting text. After a fix sent at 14:05 from "network", the text reads 共享中 ·
        // 14:05 上报 · 网络定位, because %tR formats the millisecond Long as 24-hour HH:MM in the
        // default time zone.
        val text = when {
            !Status.connected -> "已启动，但连接断开，正在重连…"
            Status.lastReportAt == 0L -> "已连接，正在获取位置…"
            else -> "共享中 · %tR 上报 · %s".format(
                Status.lastReportAt, if (Status.lastSource == "network") "网络定位" else "GPS"
            )
        }
        // A tap on the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents from Android 12 on.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "sharing"
        private const val NOTIFICATION_ID = 1

        // True from onCreate to onDestroy.
        private var running = false

        /**
         * startForegroundService obliges the service to call startForeground shortly after it is
         * created, and onCreate does so before it opens the socket.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, LocationService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationService::class.java))
        }

        /**
         * Reads the process-wide flag that onCreate sets and onDestroy clears.
         */
        fun isRunning(context: Context): Boolean = running
    }
}
