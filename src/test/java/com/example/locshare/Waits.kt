package com.example.locshare

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

const val SERVER = "https://locshare.example"

/** Lets the network work while the main looper runs what it posts, until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Runs an Api call and waits for its answer; an error comes back as {error, message}. */
fun api(call: (Api.ResultCallback<JSONObject>) -> Unit): JSONObject {
    var answer: JSONObject? = null
    call(object : Api.ResultCallback<JSONObject> {
        override fun onSuccess(value: JSONObject) { answer = value }
        override fun onError(message: String, code: String) {
            answer = JSONObject().put("error", code).put("message", message)
        }
    })
    waitUntil { answer != null }
    return answer!!
}
