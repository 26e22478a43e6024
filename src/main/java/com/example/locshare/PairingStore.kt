/*
 * Wraps the private "pairing" SharedPreferences with one property per key. Each getter reads the
 * current value, and each setter writes asynchronously with apply(). The service, the screens and
 * the tests each build their own PairingStore and still see the same values, because the
 * preferences for a given name are one shared object per process. isPaired needs both the token
 * and the pair ID, and clearPairing removes four keys in a single edit.
 */
package com.example.locshare

import android.content.Context

/**
 * 本机状态：服务器地址、同意记录、配对信息。存在 SharedPreferences 里，重启后还在。
 * 未设置时字符串为 ""，布尔为 false，时间为 0。
 */
class PairingStore(context: Context) {

    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = prefs.getString("serverUrl", "").orEmpty()
        set(value) = prefs.edit().putString("serverUrl", value).apply()

    var consentGiven: Boolean
        get() = prefs.getBoolean("consentGiven", false)
        set(value) = prefs.edit().putBoolean("consentGiven", value).apply()

    var consentAt: Long
        get() = prefs.getLong("consentAt", 0L)
        set(value) = prefs.edit().putLong("consentAt", value).apply()

    var deviceToken: String
        get() = prefs.getString("deviceToken", "").orEmpty()
        set(value) = prefs.edit().putString("deviceToken", value).apply()

    var pairId: String
        get() = prefs.getString("pairId", "").orEmpty()
        set(value) = prefs.edit().putString("pairId", value).apply()

    var deviceId: String
        get() = prefs.getString("deviceId", "").orEmpty()
        set(value) = prefs.edit().putString("deviceId", value).apply()

    var lastPairCode: String
        get() = prefs.getString("lastPairCode", "").orEmpty()
        set(value) = prefs.edit().putString("lastPairCode", value).apply()

    fun isServerConfigured(): Boolean = serverUrl.isNotEmpty()

    /**
     * A token without a pair ID, or a pair ID without a token, counts as unpaired.
     */
    fun isPaired(): Boolean = deviceToken.isNotEmpty() && pairId.isNotEmpty()

    /** 忘掉配对（令牌、配对号、设备号、配对码），服务器地址和同意记录保留。 */
    fun clearPairing() {
        // One editor applies all four removals together, so a reader never sees the token gone
        // while the pair ID is still set.
        prefs.edit()
            .remove("deviceToken")
            .remove("pairId")
            .remove("deviceId")
            .remove("lastPairCode")
            .apply()
    }
}
