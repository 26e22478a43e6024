/*
 * Runs the setup screen of a location-sharing app: the user consents, gets a server address, pairs
 * with another device, grants location and notification permissions, and then starts or stops
 * LocationService. Persistent state lives in PairingStore. Each action writes to the store and
 * then calls refreshUi, which rebuilds every button's enabled state and visibility and the status
 * and banner texts from the store, the granted permissions and whether the service runs. Network
 * steps go through Api callbacks that re-enable their button and either save the response or show
 * an error banner. While the activity is resumed, a 30-second ticker repeats refreshUi so the age
 * of the last report stays current.
 */
package com.example.locshare

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Calendar
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before bindViews, because bindViews already reads the saved server URL
     * from it. Any access before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var store: PairingStore

    // Top banner
    private lateinit var banner: TextView
    // Consent
    private lateinit var cardConsent: View
    /**
     * Ticking the box only arms btnConsent. Consent is stored when that button is pressed, not
     * when the box changes.
     */
    private lateinit var checkConsent: CheckBox
    private lateinit var btnConsent: Button
    // Server
    private lateinit var cardServer: View
    /**
     * Text typed here is written to store.serverUrl after a 400 ms pause through
     * saveServerRunnable, independently of the connection test.
     */
    private lateinit var editServerUrl: EditText
    private lateinit var btnTestServer: Button
    private lateinit var textServerStatus: TextView
    // Pairing
    private lateinit var textPairStatus: TextView
    /**
     * The box shows the stored pair code once paired. The entry field is shown only while
     * unpaired.
     */
    private lateinit var pairCodeBox: View
    private lateinit var textPairCode: TextView
    private lateinit var editPairCode: EditText
    private lateinit var btnCreatePair: Button
    private lateinit var btnJoinPair: Button
    private lateinit var btnUnpair: Button
    // Permissions
    private lateinit var textPermHint: TextView      // in-app permission guidance
    private lateinit var textPermStatus: TextView
    private lateinit var btnPerm: Button
    private lateinit var btnPermBg: Button
    private lateinit var btnPermSettings: Button     // shown while background location is missing
    // ROM power settings
    private lateinit var btnBattery: Button
    // Sharing
    private lateinit var textShareStatus: TextView
    private lateinit var btnShare: Button
    private lateinit var btnMap: Button
    private lateinit var textShareNote: TextView

    private var bgRequestAt = 0L

    // Managed server the app is locked to; empty means the user configures it.
    private val bakedServerUrl = "https://locshare.example"

    /**
     * Reads the field when it runs, not when it was queued, so the text present after the pause is
     * what gets saved. Blank text or an address that Api.normalizeBaseUrl rejects leaves the
     * previously stored URL unchanged.
     */
    private val saveServerRunnable = Runnable {
        val raw = editServerUrl.text.toString().trim()
        if (raw.isNotEmpty()) {
            Api.normalizeBaseUrl(raw)?.let { store.serverUrl = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = PairingStore(this)
        bindViews()
        bindActions()

        // bindActions has already attached the checked-change listener, so restoring a saved true
        // here also enables btnConsent.
        checkConsent.isChecked = store.consentGiven

        // Lock the app to the managed server only.
        if (bakedServerUrl.isNotEmpty()) {
            // Runs on every creation, so the stored URL is reset to the managed one each time the
            // activity is built.
            store.serverUrl = bakedServerUrl
            cardServer.visibility = View.GONE
        }

        // Placed after bindViews so a link can fill editServerUrl, and before refreshUi so the
        // screen reflects the new URL.
        applyDeepLink(intent)
        refreshUi()
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // A reused activity receives later links here, and they go through the same parsing
        // followed by a full UI rebuild.
        applyDeepLink(newIntent)
        refreshUi()
    }

    private fun applyDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "locshare" || uri.host != "connect") return
        // The managed server cannot be replaced from a link.
        if (bakedServerUrl.isNotEmpty()) return
        val raw = uri.getQueryParameter("url") ?: return
        val normalized = Api.normalizeBaseUrl(raw)
        if (normalized == null) {
            showBanner("链接里的服务器地址不合法", BannerKind.ERROR)
            return
        }
        store.serverUrl = normalized
        // Setting the text also fires the TextWatcher, which saves the same normalized value again
        // 400 ms later.
        editServerUrl.setText(normalized)
        showBanner("已从链接填好服务器地址，点「测试连接」确认", BannerKind.OK)
    }

    // --- Lifecycle ---

    override fun onResume() {
        super.onResume()
        refreshUi()
        // The flag keeps a repeated onResume from starting a second ticker loop. The first tick
        // comes 30 s after resuming because refreshUi has just run.
        if (!tickerRunning) {
            tickerRunning = true
            window.decorView.postDelayed(ticker, 30_000L)
        }
    }

    override fun onPause() {
        super.onPause()
        // Both steps matter: removeCallbacks drops the pending tick, and the cleared flag makes
        // any tick that still runs return without reposting.
        if (tickerRunning) {
            tickerRunning = false
            window.decorView.removeCallbacks(ticker)
        }
    }

    // Refreshes the UI every 30 s while the activity is resumed.
    private var tickerRunning = false
    /**
     * Reposts itself only after refreshing, so each loop has at most one pending tick.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!tickerRunning) return
            refreshUi()
            window.decorView.postDelayed(this, 30_000L)
        }
    }

    private fun fmtClock(ts: Long): String {
        // Calendar.getInstance uses the device's default time zone, and the result is 24-hour
        // HH:mm. For example, a report at 9:05 in the evening becomes 21:05.
        val cal = Calendar.getInstance().apply { timeInMillis = ts }
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE))
    }

    // --- View wiring ---

    private fun bindViews() {
        // Every lateinit view is assigned here. A listener or refreshUi touching a view before
        // this method has run would throw.
        banner = findViewById(R.id.banner)
        cardConsent = findViewById(R.id.cardConsent)
        checkConsent = findViewById(R.id.checkConsent)
        btnConsent = findViewById(R.id.btnConsent)
        cardServer = findViewById(R.id.cardServer)
        editServerUrl = findViewById(R.id.editServerUrl)
        btnTestServer = findViewById(R.id.btnTestServer)
        textServerStatus = findViewById(R.id.textServerStatus)
        textPairStatus = findViewById(R.id.textPairStatus)
        pairCodeBox = findViewById(R.id.pairCodeBox)
        textPairCode = findViewById(R.id.textPairCode)
        editPairCode = findViewById(R.id.editPairCode)
        btnCreatePair = findViewById(R.id.btnCreatePair)
        btnJoinPair = findViewById(R.id.btnJoinPair)
        btnUnpair = findViewById(R.id.btnUnpair)
        textPermStatus = findViewById(R.id.textPermStatus)
        btnPerm = findViewById(R.id.btnPerm)
        btnPermBg = findViewById(R.id.btnPermBg)
        textPermHint = findViewById(R.id.textPermHint)
        btnPermSettings = findViewById(R.id.btnPermSettings)
        btnBattery = findViewById(R.id.btnBattery)
        textShareStatus = findViewById(R.id.textShareStatus)
        btnShare = findViewById(R.id.btnShare)
        btnMap = findViewById(R.id.btnMap)
        textShareNote = findViewById(R.id.textShareNote)

        // Prefill previously saved server URL
        if (store.serverUrl.isNotEmpty()) editServerUrl.setText(store.serverUrl)
    }

    private fun bindActions() {
        // Same rule that refreshUi applies: btnConsent is enabled exactly while the box is ticked.
        checkConsent.setOnCheckedChangeListener { _, checked -> btnConsent.isEnabled = checked }
        btnConsent.setOnClickListener {
            if (!checkConsent.isChecked) return@setOnClickListener
            // The flag and its timestamp are stored together. The following refreshUi hides the
            // consent card and unlocks the server and pairing controls.
            store.consentGiven = true
            store.consentAt = System.currentTimeMillis()
            refreshUi()
        }

        // Named runnable so we can remove previous pending writes before queuing a new one.
        editServerUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                editServerUrl.removeCallbacks(saveServerRunnable)
                // Debounce: when keys are typed 100 ms apart, each keystroke cancels the pending
                // save. Only the text left standing 400 ms after the last keystroke is written.
                editServerUrl.postDelayed(saveServerRunnable, 400)
            }
        })

        btnTestServer.setOnClickListener { testServer() }
        btnCreatePair.setOnClickListener { createPair() }
        btnJoinPair.setOnClickListener { joinPair() }
        btnUnpair.setOnClickListener { confirmUnpair() }

        btnPerm.setOnClickListener { requestForegroundPermissions() }
        btnPermBg.setOnClickListener { maybeRequestBackgroundLocation() }
        // Opens the app settings page with a hint on what to grant there.
        btnPermSettings.setOnClickListener {
            setPermHint(getString(R.string.perm_hint_denied), true)
            RomSettings.openAppSettings(this)
        }

        btnBattery.setOnClickListener { RomSettings.openBatterySettings(this) }
        btnShare.setOnClickListener { toggleSharing() }
        btnMap.setOnClickListener {
            // Checks pairing again at click time instead of relying only on the enabled state that
            // refreshUi set.
            if (store.isPaired()) {
                startActivity(Intent(this, MapActivity::class.java))
            } else {
                Toast.makeText(this, "先配对才能看地图", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // --- Banners ---

    enum class BannerKind { OK, WARN, ERROR }

    /**
     * Each kind maps to a background and text colour pair. The banner stays until the next
     * showBanner or hideBanner. Because refreshUi ends with its own showBanner, an error banner
     * shown by a callback lasts only until the next refresh, at most one 30-second tick.
     */
    private fun showBanner(text: String, kind: BannerKind) {
        banner.text = text
        banner.visibility = View.VISIBLE
        val (bg, fg) = when (kind) {
            BannerKind.OK -> R.color.ok_bg to R.color.ok_text
            BannerKind.WARN -> R.color.warn_bg to R.color.warn_text
            BannerKind.ERROR -> R.color.error_bg to R.color.error_text
        }
        banner.setBackgroundColor(ContextCompat.getColor(this, bg))
        banner.setTextColor(ContextCompat.getColor(this, fg))
    }

    private fun hideBanner() { banner.visibility = View.GONE }

    // --- Server test ---

    private fun testServer() {
        // Tests the raw field text rather than the stored URL. The normalized form is saved only
        // after the health check succeeds.
        val raw = editServerUrl.text.toString().trim()
        if (raw.isEmpty()) { showBanner("先填服务器地址", BannerKind.WARN); return }
        textServerStatus.text = "正在连接…"
        // Disabled while the request is in flight so a second check cannot start. Both callbacks
        // enable it again.
        btnTestServer.isEnabled = false
        Api.health(raw, object : Api.ResultCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                btnTestServer.isEnabled = true
                Api.normalizeBaseUrl(raw)?.let { store.serverUrl = it }
                textServerStatus.text = "✓ 连接正常"
                // Refreshing here enables create and join now that a server is stored, and it
                // replaces any earlier error banner.
                refreshUi()
            }
            override fun onError(message: String, code: String) {
                btnTestServer.isEnabled = true
                textServerStatus.text = "✗ $message"
                showBanner(message, BannerKind.ERROR)
            }
        })
    }

    // --- Pairing ---

    private fun createPair() {
        // Needs consent and a stored server URL. The button stays disabled until one of the
        // callbacks arrives.
        if (!ensureConsent()) return
        val base = store.serverUrl
        if (base.isEmpty()) { showBanner("先填服务器地址并测试连接", BannerKind.WARN); return }
        btnCreatePair.isEnabled = false
        Api.createPair(base, object : Api.ResultCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                btnCreatePair.isEnabled = true
                // optString returns "" for a missing key, so an incomplete response stores empty
                // strings rather than failing.
                // Store the creator's own token, pair and device ids along with the code.
                store.deviceToken = value.optString("deviceToken")
                store.pairId = value.optString("pairId")
                store.deviceId = value.optString("deviceId")
                // The creator keeps the server-issued pairCode so refreshUi can display it for the
                // other person to type.
                store.lastPairCode = value.optString("pairCode")
                refreshUi()
            }
            override fun onError(message: String, code: String) {
                btnCreatePair.isEnabled = true
                showBanner(message, BannerKind.ERROR)
            }
        })
    }

    private fun joinPair() {
        if (!ensureConsent()) return
        val base = store.serverUrl
        if (base.isEmpty()) { showBanner("先填服务器地址并测试连接", BannerKind.WARN); return }
        // Only the length is checked locally. For example, "12345" or "1234567" is refused, and
        // any six-character code is sent exactly as typed.
        val code = editPairCode.text.toString().trim()
        if (code.length != 6) {
            showBanner("配对码应该是 6 位数字", BannerKind.WARN); return
        }
        // Ask for confirmation before joining.
        AlertDialog.Builder(this)
            .setTitle("确认加入配对？")
            .setMessage(R.string.pair_confirm_join)
            .setPositiveButton("确认加入") { _, _ -> doJoin(code) }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Uses store.serverUrl as it stands at confirmation time. On success the typed code becomes
     * lastPairCode, so the joining device shows the code it entered.
     */
    private fun doJoin(code: String) {
        btnJoinPair.isEnabled = false
        Api.joinPair(store.serverUrl, code, object : Api.ResultCallback<JSONObject> {
            override fun onSuccess(value: JSONObject) {
                btnJoinPair.isEnabled = true
                store.deviceToken = value.optString("deviceToken")
                store.pairId = value.optString("pairId")
                store.deviceId = value.optString("deviceId")
                store.lastPairCode = code
                refreshUi()
            }
            // Here code is Api's error code and shadows the pairing code. A failed join leaves all
            // stored pairing fields unchanged.
            override fun onError(message: String, code: String) {
                btnJoinPair.isEnabled = true
                showBanner(message, BannerKind.ERROR)
            }
        })
    }

    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setTitle("解除配对？")
            .setMessage("双方的位置共享会立即停止，两台手机都会断开。\n\n之后如需再共享，需要重新配对。")
            .setPositiveButton("解除配对") { _, _ -> doUnpair() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Every branch clears local pairing, so the device ends up unpaired whether the server call
     * succeeds or fails. The service is stopped before the request, so sharing ends even if the
     * network fails. Without a server or token only local state is cleared and nothing is sent.
     */
    private fun doUnpair() {
        val base = store.serverUrl
        val token = store.deviceToken
        if (base.isNotEmpty() && token.isNotEmpty()) {
            // Stop sharing first
            LocationService.stop(this)
            Api.unpair(base, token, object : Api.ResultCallback<JSONObject> {
                override fun onSuccess(value: JSONObject) {
                    store.clearPairing()
                    refreshUi()
                }
                override fun onError(message: String, code: String) {
                    store.clearPairing()
                    refreshUi()
                }
            })
        } else {
            store.clearPairing()
            refreshUi()
        }
    }

    // --- Permissions ---

    private fun ensureConsent(): Boolean {
        // Shared guard for pairing, permission requests and starting sharing. When consent is
        // missing it shows a warning banner and returns false.
        if (store.consentGiven) return true
        showBanner("请先勾选同意并点「同意并继续」", BannerKind.WARN)
        return false
    }

    /**
     * Only a precise-location grant counts, so a device with only approximate location reads as
     * missing.
     */
    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 13 (TIRAMISU) there is no runtime notification permission, so this is true
     * there.
     */
    private fun hasNotifications(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 10 (Q) there is no separate background permission, so this is true there.
     * That same rule makes refreshUi skip the always-allow step on those versions.
     */
    private fun hasBackgroundLocation(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Registered in a property initializer so registration happens while the activity is
     * constructed, before it starts, as the Activity Result API requires. Background location is
     * requested next only when both fine location and notifications were granted. Granting only
     * approximate location leaves fineGranted false, so no follow-up request is made.
     */
    private val requestForegroundPerms: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val fineGranted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val notifGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            results[Manifest.permission.POST_NOTIFICATIONS] == true
        } else true
        if (fineGranted && notifGranted) {
            maybeRequestBackgroundLocation()
        }
        refreshUi()
    }

    private val requestBackgroundPerm: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The hint turns OK-coloured. refreshUi then hides the background and settings
            // buttons.
            setPermHint(getString(R.string.perm_hint_ok), false)
        } else {
            // Without a rationale the system dialog won't be shown again; point to settings.
            val rationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            if (!rationale) {
                setPermHint(getString(R.string.perm_hint_no_dialog), true)
            } else {
                setPermHint(getString(R.string.perm_hint_denied), true)
            }
        }
        refreshUi()
    }

    private fun requestForegroundPermissions() {
        // Coarse location is requested together with fine, and on Android 13 and later
        // notifications join the same dialog.
        if (!ensureConsent()) return
        val needed = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        requestForegroundPerms.launch(needed.toTypedArray())
    }

    /** Shows an in-app permission hint, colored as a warning or as OK. */
    private fun setPermHint(text: String, warn: Boolean) {
        textPermHint.text = text
        textPermHint.setBackgroundColor(
            ContextCompat.getColor(this, if (warn) R.color.warn_bg else R.color.ok_bg)
        )
        textPermHint.setTextColor(
            ContextCompat.getColor(this, if (warn) R.color.warn_text else R.color.ok_text)
        )
    }

    private fun maybeRequestBackgroundLocation() {
        // Order matters: on Android 10 and later background location can only be requested after
        // fine location is held, so that is checked first. When the permission is already granted,
        // no dialog is launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            setPermHint("这台系统是 Android 8–9，不需要单独授权，已经可以后台定位", false)
            return
        }
        if (!hasFineLocation()) {
            setPermHint(getString(R.string.perm_hint_need_fine), true)
            return
        }
        if (hasBackgroundLocation()) {
            setPermHint(getString(R.string.perm_hint_ok), false)
            return
        }
        setPermHint(getString(R.string.perm_hint_requesting), true)
        bgRequestAt = System.currentTimeMillis()
        requestBackgroundPerm.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // If background location still isn't granted shortly after, show the no-dialog hint.
        btnPermBg.postDelayed({
            if (!hasBackgroundLocation() && !isFinishing) {
                setPermHint(getString(R.string.perm_hint_no_dialog), true)
            }
        }, 1_200)
    }

    // --- Sharing toggle & UI refresh ---

    private fun isSharing(): Boolean = LocationService.isRunning(this)

    private fun toggleSharing() {
        val sharing = isSharing()
        // Stopping needs no checks. Starting checks its conditions in the same order as the
        // stopped-state status text in refreshUi, and the first failing one shows its banner.
        if (sharing) {
            LocationService.stop(this)
            refreshUi()
            // Refresh once more shortly after, in case the service state lags
            btnShare.postDelayed({ refreshUi() }, 300)
            return
        }
        // Start path
        if (!ensureConsent()) return
        if (!store.isServerConfigured()) {
            showBanner("先填服务器地址并测试连接", BannerKind.WARN); return
        }
        if (!store.isPaired()) {
            showBanner("先和对方配对", BannerKind.WARN); return
        }
        if (!hasFineLocation() || !hasNotifications()) {
            showBanner("需要定位和通知权限才能开始共享", BannerKind.ERROR); return
        }
        LocationService.start(this)
        refreshUi()
        // Same follow-up as the stop path, a little later, so the button switches once
        // LocationService.isRunning reports the service.
        btnShare.postDelayed({ refreshUi() }, 400)
    }

    private fun refreshUi() {
        // Six values are read once at the top, so all sections of a single refresh agree with one
        // another. Every action, result callback and 30-second tick ends here.
        val consented = store.consentGiven
        val paired = store.isPaired()
        val fine = hasFineLocation()
        val notif = hasNotifications()
        val bgLoc = hasBackgroundLocation()
        val sharing = isSharing()

        // ---- Consent ----
        cardConsent.visibility = if (consented) View.GONE else View.VISIBLE
        btnConsent.isEnabled = checkConsent.isChecked

        // ---- Server ----
        btnTestServer.isEnabled = consented
        editServerUrl.isEnabled = consented

        // ---- Pairing ----
        btnCreatePair.isEnabled = consented && store.isServerConfigured() && !paired
        btnJoinPair.isEnabled = consented && store.isServerConfigured() && !paired
        editPairCode.isEnabled = consented && !paired
        btnUnpair.visibility = if (paired) View.VISIBLE else View.GONE

        if (paired) {
            textPairStatus.text = "已配对（设备 ${store.deviceId}）"
            val code = store.lastPairCode
            // A paired device with no stored code shows neither the code box nor the entry field.
            if (code.isNotEmpty()) {
                textPairCode.text = code
                pairCodeBox.visibility = View.VISIBLE
                editPairCode.visibility = View.GONE
            } else {
                pairCodeBox.visibility = View.GONE
                editPairCode.visibility = View.GONE
            }
        } else {
            textPairStatus.text = "还没有配对"
            pairCodeBox.visibility = View.GONE
            editPairCode.visibility = View.VISIBLE
        }

        // ---- Permissions ----
        val permStatus = buildList {
            // One line per permission. For example, on Android 11 with fine location granted,
            // notifications denied and no background permission, the lines read: location ✓,
            // notifications ✗, always-allow ✗.
            add(if (fine) "✓ 定位" else "✗ 定位")
            add(if (notif) "✓ 通知" else "✗ 通知")
            add(
                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "– 后台定位：Android 8–9 不需要单独授权"
                    bgLoc -> "✓ 始终允许"
                    else -> "✗ 始终允许（锁屏后可能收不到）"
                }
            )
        }
        textPermStatus.text = permStatus.joinToString("\n")

        // Enabled while either foreground permission is missing, so one tap requests whichever is
        // still needed.
        btnPerm.isEnabled = consented && (!fine || !notif)
        // Background location button only while fine location is granted and background isn't.
        btnPermBg.isEnabled = consented && fine && !bgLoc
        // Visibility ignores consent while enabled state does not, so without consent the button
        // is visible but greyed out.
        btnPermBg.visibility = if (fine && !bgLoc) View.VISIBLE else View.GONE
        // Settings shortcut only while background location is missing on Android 10+.
        btnPermSettings.visibility = if (consented && fine && !bgLoc && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) View.VISIBLE else View.GONE

        // ---- Share toggle ----
        val canStart = consented && store.isServerConfigured() && paired && fine && notif
        // While sharing, the button stays enabled even if a start condition has failed since, for
        // example a revoked permission, so sharing can always be stopped.
        btnShare.isEnabled = canStart || sharing
        btnShare.text = getString(if (sharing) R.string.share_stop else R.string.share_start)
        if (sharing) {
            btnShare.setBackgroundResource(R.drawable.bg_btn_danger_solid)
            // The text colour is the same in both states; only the background drawable changes.
            btnShare.setTextColor(ContextCompat.getColor(this, R.color.on_primary))
        } else {
            btnShare.setBackgroundResource(R.drawable.bg_btn_primary)
            btnShare.setTextColor(ContextCompat.getColor(this, R.color.on_primary))
        }

        // Map only needs the local pairing state.
        btnMap.isEnabled = paired

        // ---- Share status text ----
        if (sharing) {
            val st = LocationService.Status
            // Tells whether reports are actually going out while the service runs.
            val sinceLast = System.currentTimeMillis() - st.lastReportAt
            textShareStatus.text = when {
                // A lost connection is reported ahead of every timing check.
                !st.connected ->
                    "已启动，但连接断开，正在重连…"
                // Checked before the age test. With lastReportAt at 0, the current time minus 0 would
                // look like a gap of decades.
                st.lastReportAt == 0L ->
                    "已连接，正在获取位置…"
                // Gaps over three minutes are shown in whole minutes by integer division. For
                // example, 250,000 ms since the last report gives 250000 / 60000 = 4 minutes.
                sinceLast > 180_000L -> {
                    val mins = sinceLast / 60_000
                    "已连接，但已 $mins 分钟没上报了"
                }
                else -> {
                    // Any source other than "network" is labelled as GPS, including an empty one.
                    val origin = if (st.lastSource == "network") "网络定位" else "GPS"
                    "共享中 · ${fmtClock(st.lastReportAt)} 上报 · $origin"
                }
            }
            textShareNote.text = "通知栏显示的是同一份状态。任何时候点上面的按钮可以停止。"
        } else {
            textShareStatus.text = when {
                // Checked in the same order as the start guards in toggleSharing, so the text
                // names the first missing step.
                !consented -> "请先阅读并同意说明"
                !store.isServerConfigured() -> "需要先配置服务器地址"
                !paired -> "需要先配对"
                fine && notif -> getString(R.string.share_stopped)
                else -> "需要定位和通知权限"
            }
            // When any prerequisite is missing, the note asks for all of them. Otherwise it says
            // that sharing does not restart by itself after a reboot.
            textShareNote.text = if (!consented || !store.isServerConfigured() || !paired ||
                                      !(fine && notif)) getString(R.string.share_need_all) else
                                  "重启手机后不会自动恢复共享，需要你手动点「开始共享」。"
        }

        // ---- Top banner guidance ----
        val (msg, kind) = when {
            // The first unmet step wins. For example, consented and paired with fine location and
            // notifications granted but no background permission on Android 10 and later gives the
            // always-allow warning. On Android 8–9 bgLoc is true, so that step is skipped.
            !consented -> "第一步：阅读说明并勾选同意" to BannerKind.WARN
            !store.isServerConfigured() -> "第二步：填写服务器地址（电脑上跑 start-server.ps1 会打印出来）" to BannerKind.WARN
            !paired -> "第三步：生成配对码告诉对方，或输入对方的配对码" to BannerKind.WARN
            !(fine && notif) -> "需要定位和通知权限 —— 通知是共享状态的公开凭证，必须开" to BannerKind.ERROR
            !bgLoc -> "建议再允许「始终允许」定位，否则锁屏后可能收不到位置" to BannerKind.WARN
            sharing -> "共享中 · 对方可以看到你的位置" to BannerKind.OK
            else -> "一切就绪，点下面的「开始共享」" to BannerKind.OK
        }
        // Runs on every refresh, replacing any error banner an earlier callback left behind.
        showBanner(msg, kind)
    }
}
