/*
 * Robolectric tests of MainActivity's first-run flow: the consent card and banner text, the
 * two-stage location permission requests, the settings shortcuts, refusal of a connect link, and
 * the 30-second refresh that runs only while the activity is resumed. Each test launches a fresh
 * activity through launch(). State is shared through PairingStore, so writing the store before
 * launch, or between looper advances, decides what the screen shows.
 */
package com.example.locshare

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() drives create, start, postCreate, resume and visible, so the activity returned is
     * already resumed.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstLaunchAsksForConsentOnTheManagedServer() {
        // Robolectric clears the preferences between tests, so consentGiven starts false and the
        // consent step must show with sharing disabled.
        val a = launch().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardConsent).visibility)
        assertEquals("第一步：阅读说明并勾选同意", a.text(R.id.banner))
        assertFalse(a.findViewById<Button>(R.id.btnShare).isEnabled)
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardServer).visibility)
    }

    @Test
    fun consentNeedsTheTickAndOutlivesARelaunch() {
        val a = launch().get()
        val agree = a.findViewById<Button>(R.id.btnConsent)
        assertFalse(agree.isEnabled)
        // The agree button stays disabled until the checkbox is ticked; performClick toggles the
        // CheckBox the way a tap does.
        a.findViewById<CheckBox>(R.id.checkConsent).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardConsent).visibility)
        // The banner jumps from step one straight to step three, and no server step is shown to
        // fill in.
        assertEquals("第三步：生成配对码告诉对方，或输入对方的配对码", a.text(R.id.banner))

        // A second activity reads the saved consent from PairingStore, so the card stays hidden
        // across launches.
        val again = launch().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.cardConsent).visibility)
    }

    @Test
    fun permissionsComeForegroundFirstThenBackground() {
        // Consent is stored before launch so the activity starts past the consent step.
        PairingStore(app).consentGiven = true
        val a = launch().get()
        a.findViewById<Button>(R.id.btnPerm).performClick()
        // lastRequestedPermission records the requestPermissions call without showing a dialog, so
        // the test answers it itself through onRequestPermissionsResult.
        val fg = shadowOf(a).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS),
            fg.requestedPermissions.toList()
        )
        // Granting in the shadow app and reporting GRANTED for all three permissions makes the
        // activity ask for background location next, as a separate request.
        shadowOf(app).grantPermissions(*fg.requestedPermissions)
        a.onRequestPermissionsResult(fg.requestCode, fg.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })

        val bg = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), bg.requestedPermissions.toList())
        // A denied background request shows the hint to change it in system settings, and the
        // button below opens this app's details page.
        a.onRequestPermissionsResult(bg.requestCode, bg.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.perm_hint_no_dialog), a.text(R.id.textPermHint))

        a.findViewById<Button>(R.id.btnPermSettings).performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.example.locshare", settings.data.toString())
        a.findViewById<Button>(R.id.btnBattery).performClick()
        // nextStartedActivity returns started intents in order, so this reads the intent from
        // btnBattery.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun connectLinkCannotReplaceTheManagedServer() {
        // The link names a different server. The stored URL must remain SERVER, and the consent
        // step must still show.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("locshare://connect?url=https://other.example"))
        val a = launch(link).get()
        assertEquals(SERVER, PairingStore(app).serverUrl)
        assertEquals("第一步：阅读说明并勾选同意", a.text(R.id.banner))
    }

    @Test
    fun screenRefreshesEvery30sOnlyWhileResumed() {
        val controller = launch()
        // The view is fetched once and checked after each looper advance.
        val card = controller.get().findViewById<View>(R.id.cardConsent)
        val store = PairingStore(app)
        // Consent is written directly to the store, so only a refresh tick can hide the card, and
        // 30 s of looper time runs one.
        store.consentGiven = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(View.GONE, card.visibility)

        // Once the activity is paused, clearing consent and idling 60 s must leave the card
        // hidden; a timer still running would show it again.
        controller.pause()
        store.consentGiven = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(View.GONE, card.visibility)
    }
}
