/*
 * Robolectric tests that drive MainActivity's pairing screen against a StubServer started fresh
 * before each test. Each test clicks a button, accepts the confirmation AlertDialog where one
 * appears, and then calls waitUntil so that network callbacks posted to the main looper run. It
 * then checks the activity's banner and status texts along with PairingStore fields. Some tests
 * also call Api directly through api() to set up server-side state.
 */
package com.example.locshare

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    /**
     * Builds a new PairingStore over the application context on every access rather than keeping
     * one instance.
     */
    private val store get() = PairingStore(RuntimeEnvironment.getApplication())

    @Before
    fun server() = StubServer.start()

    private fun consentedApp(): MainActivity {
        // Consent is stored before the activity is built and set up, so the activity starts with
        // consent already given.
        store.consentGiven = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Joining and unpairing both ask for confirmation, and this presses the positive button of the
     * most recent dialog.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun healthAnswersOnlyOverHttps() {
        assertTrue(api { Api.health(SERVER, it) }.getBoolean("ok"))
        // BAD_URL arrives before health() returns: no call was made.
        var badUrl = ""
        Api.health("http://locshare.example", object : Api.ResultCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {}
            override fun onError(message: String, code: String) { badUrl = code }
        })
        assertEquals("BAD_URL", badUrl)
    }

    @Test
    fun createPairShowsTheCode() {
        val a = consentedApp()
        val create = a.findViewById<Button>(R.id.btnCreatePair)
        // The stub drops the body of the next reply. The first create therefore fails with the
        // network-error banner and leaves the store unpaired, and the second click succeeds.
        StubServer.dropNextBody = true
        create.performClick()
        // Waits for the button to be enabled again, which is how the test sees that the failed
        // request has finished.
        waitUntil { create.isEnabled }
        assertTrue(a.text(R.id.banner).startsWith("网络错误"))
        assertFalse(store.isPaired())

        create.performClick()
        waitUntil { store.isPaired() }
        val code = a.text(R.id.textPairCode)
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pairCodeBox).visibility)
        assertEquals("已配对（设备 ${store.deviceId}）", a.text(R.id.textPairStatus))
        assertTrue(store.deviceId.isNotEmpty())
        assertEquals(code, store.lastPairCode)
    }

    @Test
    fun joinPairTakesAnotherDevicesCode() {
        val a = consentedApp()
        val edit = a.findViewById<EditText>(R.id.editPairCode)
        val join = a.findViewById<Button>(R.id.btnJoinPair)

        // A five-digit code is rejected before any request is made: the banner shows the message
        // and no dialog opens.
        edit.setText("12345")
        join.performClick()
        assertEquals("配对码应该是 6 位数字", a.text(R.id.banner))
        assertNull(ShadowDialog.getLatestDialog())

        // Creates a pair and ends it directly on the server, so its code is one the server no
        // longer accepts.
        val gone = api { Api.createPair(SERVER, it) }
        api { Api.unpair(SERVER, gone.getString("deviceToken"), it) }
        edit.setText(gone.getString("pairCode"))
        join.performClick()
        confirmDialog()
        waitUntil { join.isEnabled }
        assertEquals("配对码不存在或已失效", a.text(R.id.banner))
        assertFalse(store.isPaired())

        // A live partner's code succeeds, and the store takes the partner's pairId.
        val partner = api { Api.createPair(SERVER, it) }
        edit.setText(partner.getString("pairCode"))
        join.performClick()
        confirmDialog()
        waitUntil { store.isPaired() }
        assertEquals(partner.getString("pairId"), store.pairId)
        assertEquals("已配对（设备 ${store.deviceId}）", a.text(R.id.textPairStatus))
    }

    @Test
    fun unpairEndsThePairOnTheServerToo() {
        val a = consentedApp()
        a.findViewById<Button>(R.id.btnCreatePair).performClick()
        waitUntil { store.isPaired() }
        // The token is kept so the test can later show that the server rejects it with
        // UNAUTHORIZED once the pair has ended.
        val token = store.deviceToken

        a.findViewById<Button>(R.id.btnUnpair).performClick()
        confirmDialog()
        waitUntil { !store.isPaired() }
        assertEquals("还没有配对", a.text(R.id.textPairStatus))
        // Unpairing clears the pairing but keeps the user's consent.
        assertTrue(store.consentGiven)
        assertEquals("UNAUTHORIZED", api { Api.unpair(SERVER, token, it) }.getString("error"))
    }
}
