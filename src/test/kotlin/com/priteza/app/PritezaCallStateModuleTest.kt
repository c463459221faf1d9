package com.priteza.app

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PritezaCallStateModuleTest {
    @get:Rule
    val js = JsSide()
    private val app = js.app
    private val shadowApp = shadowOf(app)
    private val serviceName = PritezaCallDetectionForegroundService::class.java.name

    private fun startedService() = shadowApp.nextStartedService?.component?.className

    private fun stoppedService() = shadowApp.nextStoppedService?.component?.className

    @Test
    fun getCurrentStateReportsEveryFieldAndTheCallStateAndReconcilesTheService() {
        val denied = js.state("getCurrentState")
        assertEquals(SNAPSHOT_FIELDS, denied.toHashMap().keys)
        assertEquals("idle", denied.getString("state"))
        assertEquals(false, denied.getBoolean("permissionGranted"))
        assertEquals(serviceName, stoppedService())

        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        js.state("setBackgroundSyncEnabled", true)
        shadowApp.clearStartedServices()
        val inCall = js.state("getCurrentState")
        assertEquals("offhook", inCall.getString("state"))
        assertTrue(inCall.getBoolean("cellularActive") && inCall.getBoolean("active"))
        assertTrue(inCall.getBoolean("foregroundServiceEnabled"))
        assertEquals(serviceName, startedService())
    }

    @Test
    fun controllerSessionIsSavedInOrderAndClearingTurnsEverySurfaceOff() {
        val urls = Arguments.fromList(listOf(" 192.168.1.20/ ", null, "https://door.local", "http://192.168.1.20"))
        val saved = js.state("saveControllerSession", urls, "session", "csrf", true, "  deep   FOCUS ", " Office ")
        assertTrue(saved.getBoolean("backgroundSyncEnabled"))
        assertEquals(
            "http://192.168.1.20\nhttps://door.local",
            PritezaCallStateSync.prefs(app).getString("base_urls", null),
        )
        assertEquals("Deep Focus", PritezaCallStateSync.quickFocusLabel(app))
        assertEquals("Office", PritezaCallStateSync.controllerLabel(app))

        js.state("setQuickStatusControlsEnabled", true)
        js.state("setFloatingStatusControlsEnabled", true)
        js.state("setHomeWidgetControlsEnabled", true)
        val cleared = js.state("clearControllerSession")
        for (field in listOf("backgroundSyncEnabled", "quickStatusControlsEnabled", "floatingStatusControlsEnabled",
            "homeWidgetControlsEnabled", "pendingBackgroundSync", "foregroundServiceEnabled")) {
            assertEquals(field, false, cleared.getBoolean(field))
        }
        assertEquals("Priteza Controller", PritezaCallStateSync.controllerLabel(app))
    }

    @Test
    fun detectionSwitchesStartTheServiceOnlyWhileAReasonToStayAliveExists() {
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without READ_PHONE_STATE, background sync alone does not turn cellular detection on.
        val sync = js.state("setBackgroundSyncEnabled", true)
        assertTrue(sync.getBoolean("backgroundSyncEnabled"))
        assertEquals(false, sync.getBoolean("cellularDetectionEnabled"))
        assertEquals(serviceName, stoppedService())

        assertTrue(js.state("setCellularCallDetectionEnabled", true).getBoolean("foregroundServiceEnabled"))
        assertEquals(serviceName, startedService())

        // App-call detection without notification access is no reason to stay alive.
        assertTrue(js.state("setAppCallDetectionEnabled", true).getBoolean("appCallDetectionEnabled"))
        val cellularOff = js.state("setCellularCallDetectionEnabled", false)
        assertEquals(false, cellularOff.getBoolean("foregroundServiceEnabled"))
        assertEquals(serviceName, stoppedService())

        val listener = ComponentName(app, PritezaAppCallNotificationListener::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        shadowApp.clearStartedServices()
        val appCalls = js.state("setAppCallDetectionEnabled", true)
        assertTrue(appCalls.getBoolean("notificationAccessGranted") && appCalls.getBoolean("foregroundServiceEnabled"))
        assertEquals(serviceName, startedService())

        // Background sync off leaves nothing to keep the service alive.
        assertEquals(false, js.state("setBackgroundSyncEnabled", false).getBoolean("foregroundServiceEnabled"))
    }

    @Test
    fun statusSurfacesAndLabelsFollowAndPlacedWidgetsRedraw() {
        val widgets = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(widgets).createWidget(PritezaStatusWidgetProvider::class.java, R.layout.priteza_status_widget_card)
        widgets.updateAppWidgetOptions(
            widgetId,
            Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300)
            },
        )

        assertTrue(js.state("setQuickStatusControlsEnabled", true).getBoolean("quickStatusControlsEnabled"))
        assertTrue(js.state("setFloatingStatusControlsEnabled", true).getBoolean("floatingStatusControlsEnabled"))
        assertTrue(js.state("setHomeWidgetControlsEnabled", true).getBoolean("homeWidgetControlsEnabled"))
        assertEquals("cycle", js.state("setHomeWidgetLayoutMode", "grid").getString("homeWidgetLayoutMode"))
        assertEquals("buttons", js.state("setHomeWidgetLayoutMode", "buttons").getString("homeWidgetLayoutMode"))
        js.state("saveQuickStatusLabels", "  do   NOT disturb ", " ", "focus", "#abc")

        val view = shadowOf(widgets).getViewFor(widgetId)
        fun text(id: Int) = view.findViewById<TextView>(id)?.text.toString()
        assertEquals("Do Not Disturb", text(R.id.priteza_widget_available_label))
        assertEquals("Busy", text(R.id.priteza_widget_busy_label))
        assertEquals("Open Priteza", text(R.id.priteza_widget_status))
    }

    @Test
    fun settingsScreensOpenWithTheirFallbacks() {
        fun opened(method: String): Intent {
            assertTrue(js.state(method).hasKey("active"))
            return shadowApp.nextStartedActivity
        }
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened("openAppCallNotificationSettings").action)
        val battery = opened("openAppBatterySettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, battery.action)
        assertEquals("package:com.priteza.app", battery.dataString)
        val overlay = opened("openFloatingStatusControlSettings")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:com.priteza.app", overlay.dataString)

        // Only what is registered resolves, so each opener falls back to the next screen.
        shadowApp.checkActivities(true)
        fun resolve(intent: Intent) {
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = intent.action }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
        }
        resolve(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        resolve(Intent(Settings.ACTION_SETTINGS))
        assertEquals(Settings.ACTION_SETTINGS, opened("openAppCallNotificationSettings").action)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("openAppBatterySettings").action)
        resolve(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.priteza.app")))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("openFloatingStatusControlSettings").action)
    }

    @Test
    fun monitoringEmitsCallStateChangesUntilStopped() {
        assertEquals(false, js.state("startMonitoring").getBoolean("monitoring"))
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertTrue(js.state("startMonitoring").getBoolean("monitoring"))
        assertTrue(PritezaCallStateSync.cellularDetectionEnabled(app))

        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        shadowOf(Looper.getMainLooper()).idle()
        val emitted = js.context.jsCalls.last()
        assertEquals("emit", emitted.method)
        assertEquals("PritezaCallStateChanged", emitted.args[0])
        val snapshot = emitted.args[1] as ReadableMap
        assertEquals("ringing", snapshot.getString("state"))
        assertTrue(snapshot.getBoolean("cellularActive"))

        val emittedCount = js.context.jsCalls.size
        assertEquals(false, js.state("stopMonitoring").getBoolean("monitoring"))
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emittedCount, js.context.jsCalls.size)
    }

    @Test
    fun reachabilityRefreshProbesTheCleanedDevicesAndMovesTheAnsweringUrlFirst() {
        val live = js.controller()
        val dead = js.deadUrl()
        js.saveSession(dead, live.baseUrl)
        val devices = """[{"id": " room ", "baseUrls": ["$dead/", "${live.baseUrl}"]}, {"id": "room", "baseUrls": []},
            {"id": "hall", "baseUrls": ["$dead"]}, {"id": "attic", "baseUrls": [" "]}]"""
        assertEquals("[]", js.call("PritezaCallState", "saveControllerReachabilityDevices", devices))

        val refreshed = js.call("PritezaCallState", "refreshControllerReachability") as String
        assertEquals(refreshed, js.call("PritezaCallState", "getControllerReachability"))
        val results = JSONArray(refreshed)
        assertEquals(2, results.length())
        val room = results.getJSONObject(0)
        assertEquals("room", room.getString("id"))
        assertTrue(room.getBoolean("online"))
        assertEquals(live.baseUrl, room.getString("baseUrl"))
        assertEquals("Priteza Controller", room.getJSONObject("hello").getString("name"))
        val hall = results.getJSONObject(1)
        assertEquals(false, hall.getBoolean("online"))
        assertTrue(hall.getString("lastError").isNotBlank())
        assertEquals("${live.baseUrl}\n$dead", PritezaCallStateSync.prefs(app).getString("base_urls", null))
    }

    companion object {
        val SNAPSHOT_FIELDS = setOf(
            "supported", "permissionGranted", "notificationPermissionGranted", "monitoring", "state",
            "cellularDetectionEnabled", "cellularActive", "appCallDetectionSupported", "notificationAccessGranted",
            "batteryOptimizationsIgnored", "appCallDetectionEnabled", "appCallActive", "appCallSourceLabel", "active",
            "backgroundSyncEnabled", "foregroundServiceEnabled", "foregroundServiceRunning", "foregroundServiceError",
            "quickStatusControlsEnabled", "floatingStatusControlsEnabled", "floatingStatusControlsPermissionGranted",
            "homeWidgetControlsEnabled", "homeWidgetLayoutMode", "lastQuickStatusResult", "lastQuickStatusAt",
            "pendingBackgroundSync", "pendingBackgroundSyncActive", "lastBackgroundSyncResult", "lastBackgroundSyncAt",
        )
    }
}
