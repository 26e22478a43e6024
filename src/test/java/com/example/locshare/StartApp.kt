package com.example.locshare

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/**
 * The start, not a test (surefire runs it only when named: see the README). Robolectric is the
 * phone: the server stand-in comes up, the app is launched as a launcher does, through the
 * manifest's MAIN/LAUNCHER activity, and what the screen shows is printed top to bottom.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun launch() {
        StubServer.start()
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        println("\n==== ${activity.title} ====")
        show(activity.findViewById(android.R.id.content))
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        val state = if (view.isEnabled) "" else "（不可用）"
        when (view) {
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
            is CheckBox -> println("[${if (view.isChecked) "x" else " "}] ${view.text}$state")
            is Button -> println("〔${view.text}〕$state")
            is EditText -> println("输入框：${view.text.ifEmpty { view.hint }}$state")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
        }
    }
}
