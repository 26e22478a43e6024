/*
 * Robolectric tests of live sharing between this phone and a simulated partner. The @Before method
 * pairs the app through its own UI, joins that pair with Api.joinPair and opens a second Uploader
 * as the partner, recording every message it receives. Tests start LocationService by hand from
 * the intent the app sent, feed fixes through the shadow LocationManager, and check what the
 * partner receives, the notification and the main screen. They also cover an unpair from the
 * partner's side and a reconnect after StubServer stops.
 */
package com.example.locshare

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SharingTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = PairingStore(app)
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()
    private lateinit var partnerToken: String
    private lateinit var partner: Uploader
    /**
     * Filled by the partner Uploader's onMessage, so its size counts the loc messages forwarded to
     * the partner.
     */
    private val partnerGot = mutableListOf<JSONObject>()
    private var partnerConnected = false
    /**
     * Null until startSharing runs; tests that never share leave it null.
     */
    private var service: ServiceController<LocationService>? = null

    /** This phone consents, is granted its permissions and makes a pair that a partner phone joins. */
    @Before
    fun pairedWithPartner() {
        StubServer.start()
        store.consentGiven = true
        // Permissions are granted up front so the share button can start the service without going
        // through the permission requests.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<Button>(R.id.btnCreatePair).performClick()
        waitUntil { store.isPaired() }
        // The partner joins with the code this phone saved, so the pair holds both devices before
        // any socket opens.
        partnerToken = api { Api.joinPair(SERVER, store.lastPairCode, it) }.getString("deviceToken")
        partner = Uploader(SERVER, partnerToken, object : Uploader.Listener {
            override fun onConnected() { partnerConnected = true }
            override fun onDisconnected() { partnerConnected = false }
            override fun onMessage(msg: JSONObject) { partnerGot += msg }
        })
        partner.connect()
        // The server forwards a fix only to sockets that are open, so the partner must be
        // connected before any test sends.
        waitUntil { partnerConnected }
    }

    @After
    fun tearDown() {
        partner.close()
        // The service is destroyed only if it is still running, because some tests destroy it
        // themselves and a second destroy would run onDestroy again.
        if (LocationService.isRunning(app)) service?.destroy()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Advances the main looper's clock, which runs delayed tasks such as the screen's 30-second
     * refresh.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** btnShare, then the phone starts the service that the app asked for. */
    private fun startSharing() {
        // Robolectric does not start services on its own. nextStartedService returns the intent
        // the click sent, and buildService runs create and startCommand with it.
        main.findViewById<Button>(R.id.btnShare).performClick()
        service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // A fix sent before the socket opens is dropped, so the test waits for the connection
        // before sending fixes.
        waitUntil { LocationService.Status.connected }
    }

    private fun fix(provider: String, lat: Double, lng: Double) {
        val location = Location(provider).apply {
            // Fixed values let the assertions compare each JSON field; time is in epoch
            // milliseconds.
            latitude = lat; longitude = lng; accuracy = 12f; speed = 1.5f; bearing = 90f; time = 1_700_000_000_000L
        }
        // simulateLocation delivers the fix to the listeners registered with the shadow manager
        // for that provider, here LocationService.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /**
     * singleOrNull gives null when nothing is posted, which lets the stop test assert that the
     * notification was removed.
     */
    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun eachFixReachesThePartner() {
        startSharing()
        fix("gps", 31.2304, 121.4737)
        waitUntil { partnerGot.isNotEmpty() }
        val loc = partnerGot.single()
        assertEquals("loc", loc.getString("type"))
        assertEquals(31.2304, loc.getDouble("lat"), 1e-9)
        assertEquals(121.4737, loc.getDouble("lng"), 1e-9)
        assertEquals(12.0, loc.getDouble("acc"), 1e-6)
        assertEquals(1.5, loc.getDouble("speed"), 1e-6)
        // The bearing travels under the key "heading".
        assertEquals(90.0, loc.getDouble("heading"), 1e-6)
        assertEquals(1_700_000_000_000L, loc.getLong("ts"))
        assertEquals("gps", loc.getString("source"))
        // The screen reads Status only on its refresh, so 30 s of looper time must pass before its
        // text matches. The notification was already updated when the fix was sent, and both must
        // show the same string.
        idleFor(30)
        assertTrue(text(R.id.textShareStatus).matches(Regex("共享中 · \\d\\d:\\d\\d 上报 · GPS")))
        assertEquals(text(R.id.textShareStatus), notificationText())

        fix("network", 31.2305, 121.4738)
        waitUntil { partnerGot.size == 2 }
        idleFor(30)
        assertTrue(text(R.id.textShareStatus).endsWith(" 上报 · 网络定位"))
    }

    @Test
    fun stopSharingClosesTheSocketForGood() {
        startSharing()
        main.findViewById<Button>(R.id.btnShare).performClick()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The test destroys the service itself, as the system would after stopService.
        service!!.destroy()
        // Idling, a real sleep and idling again leave time for any late socket callback or
        // reconnect attempt; Status.connected must still be false afterwards.
        idleFor(2)
        Thread.sleep(500)
        idleFor(2)
        assertFalse(LocationService.Status.connected)
        assertNull(notificationText())
        assertEquals(main.getString(R.string.share_stopped), text(R.id.textShareStatus))
    }

    @Test
    fun mapShowsThePartnersLatestPosition() {
        main.findViewById<Button>(R.id.btnMap).performClick()
        // The map activity is built from the intent that btnMap started.
        val controller = Robolectric.buildActivity(MapActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val map = controller.get()
        // MapActivity uses a bare TextView as its content, so the view is the first child of the
        // content frame.
        val view = map.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        waitUntil { view.text.toString() == "等待对方位置…" }
        // Two fixes are sent in order. Waiting for the second longitude, 121.2 printed with %.6f
        // as 121.200000, means the view shows the latest fix.
        partner.sendLocation(31.1, 121.1, 30f, 0f, 0f, 1_700_000_000_000L, "gps")
        partner.sendLocation(31.2, 121.2, 30f, 0f, 0f, 1_700_000_060_000L, "network")
        waitUntil { view.text.contains("121.200000") }
        // acc 30f prints as 约 30 米, and source "network" prints as 网络定位.
        assertTrue(view.text.contains("31.200000") && view.text.contains("约 30 米") && view.text.contains("网络定位"))
        view.performClick()
        assertEquals("geo", shadowOf(map).nextStartedActivity.data!!.scheme)
        controller.pause().stop().destroy()

        // Without a pairing the map button shows a toast and starts nothing.
        store.clearPairing()
        main.findViewById<Button>(R.id.btnMap).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("先配对才能看地图", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun partnersUnpairStopsSharingHere() {
        startSharing()
        // When the partner unpairs, the server sends "unpaired" to this phone's socket, and
        // LocationService then clears the pairing and stops itself.
        api { Api.unpair(SERVER, partnerToken, it) }
        // isStoppedBySelf records the stopSelf call, but Robolectric does not destroy the service
        // for it, so the test does that itself.
        waitUntil { shadowOf(service!!.get()).isStoppedBySelf }
        service!!.destroy()
        assertFalse(store.isPaired())
        // One refresh interval lets the screen pick up the cleared pairing.
        idleFor(30)
        assertEquals("还没有配对", text(R.id.textPairStatus))
    }

    @Test
    fun reconnectsWhenTheServerIsBack() {
        startSharing()
        // StubServer.stop drops both sockets but keeps the pairs, so the same tokens still work
        // after the restart.
        StubServer.stop()
        waitUntil { !LocationService.Status.connected && !partnerConnected }
        // Pausing and resuming redraws the screen without waiting for the 30-second tick.
        screen.pause().resume()
        assertEquals("已启动，但连接断开，正在重连…", text(R.id.textShareStatus))
        StubServer.start()
        idleFor(1)
        // Both uploaders must reconnect with their old tokens, and a fix sent afterwards must
        // still reach the partner.
        waitUntil { LocationService.Status.connected && partnerConnected }
        fix("gps", 31.3, 121.3)
        waitUntil { partnerGot.isNotEmpty() }
    }
}
