package com.priteza.app

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JSBridge
import com.facebook.react.bridge.ReactApplicationContext
import com.priteza.controller.PritezaControllerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app's start for a user: plays the React Native JS side and the phone against the Controller
 * stand-in, with Robolectric as Android. Run it with `mvn -B test -Dtest=PritezaExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PritezaExample {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = PritezaControllerStandIn("example-session", "example-csrf")
    private val js = JSBridge(ReactApplicationContext(app), listOf(PritezaPackage()))
    private var service: ServiceController<PritezaCallDetectionForegroundService>? = null
    private var startId = 0

    private fun step(title: String, resolved: Any?) {
        println("\n== $title")
        println("result: $resolved")
        println(
            "Controller holds: status=${controller.currentStatusValue} autoMode=${controller.autoModeActive} " +
                "phoneInCall=${controller.inCall("phone")} lastEvent=${controller.lastEvent}",
        )
        runCallDetectionService()
    }

    /** Plays Android for the service: creates it on its first start, delivers each start, destroys it on a stop. */
    private fun runCallDetectionService() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != PritezaCallDetectionForegroundService::class.java.name) continue
            val started = service ?: Robolectric.buildService(PritezaCallDetectionForegroundService::class.java, intent)
                .create().also { service = it }
            started.get().onStartCommand(intent, 0, ++startId)
        }
        if (shadowOf(app).nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        shadowOf(Looper.getMainLooper()).idle()
        val notification = service?.let { shadowOf(it.get()).lastForegroundNotification }
        println(
            "Service: running=${PritezaCallStateSync.foregroundServiceRunning(app)} " +
                "notification=${notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)}",
        )
    }

    private fun call(method: String, vararg args: Any?) = js.call("PritezaCallState", method, *args)

    private fun phoneState(state: String, inCall: Boolean) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver posts from its own thread: wait until the Controller has it.
        val deadline = System.currentTimeMillis() + 10_000
        while (controller.inCall("phone") != inCall && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        step("phone: PHONE_STATE $state", PritezaCallStateSync.lastSyncResult(app))
    }

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        println("Controller stand-in listening on ${controller.baseUrl}")
        try {
            val urls = Arguments.fromList(listOf(controller.baseUrl))
            step(
                "JS saveControllerSession",
                call("saveControllerSession", urls, "example-session", "example-csrf", true, "Focus", "Meeting room"),
            )
            step("JS setBackgroundSyncEnabled(true)", call("setBackgroundSyncEnabled", true))
            step("JS setCellularCallDetectionEnabled(true)", call("setCellularCallDetectionEnabled", true))
            val devices = """[{"id": "meeting-room", "baseUrls": ["${controller.baseUrl}"]}]"""
            step("JS saveControllerReachabilityDevices", call("saveControllerReachabilityDevices", devices))
            step("JS refreshControllerReachability", call("refreshControllerReachability"))

            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, inCall = true)
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, inCall = false)
        } finally {
            controller.stop()
        }
    }
}
