/*
 * Holds no state. Each function builds a settings Intent and starts it from the Activity passed
 * in, so the caller must supply a live Activity.
 */
package com.example.locshare

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** 打开系统设置里和后台定位、省电相关的页面。 */
object RomSettings {

    /** 本应用的应用信息页，在那里授权「始终允许」。 */
    fun openAppSettings(activity: Activity) {
        // The package URI carrying this app's name selects its own details page, for example
        // package:com.example.locshare.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    /** 系统的电池优化列表；没有这个页面的系统退回应用信息页。 */
    fun openBatterySettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            openAppSettings(activity)
        }
    }
}
