package com.priteza.app

import android.Manifest
import android.app.Notification
import android.os.Looper
import android.view.WindowManager
import android.widget.ImageView
import com.priteza.app.JsSide.Companion.awaitUntil
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PritezaCallDetectionForegroundServiceTest {
    @get:Rule
    val js = JsSide()
    private val app = js.app

    @Before
    fun allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Starts the service with the intent the app last started it with, as Android would. */
    private fun startService(): ServiceController<PritezaCallDetectionForegroundService> =
        Robolectric.buildService(PritezaCallDetectionForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

    private fun notification(service: ServiceController<*>): Notification {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(service.get()).lastForegroundNotification
    }

    @Test
    fun startedServiceRunsInTheForegroundUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        js.state("setBackgroundSyncEnabled", true)
        assertEquals(false, js.state("getCurrentState").getBoolean("foregroundServiceRunning"))

        val service = startService()
        assertTrue(notification(service).flags and Notification.FLAG_ONGOING_EVENT != 0)
        // getCurrentState would mark the service as starting again; stopMonitoring leaves it alone.
        val running = js.state("stopMonitoring")
        assertTrue(running.getBoolean("foregroundServiceRunning"))
        assertEquals("", running.getString("foregroundServiceError"))

        service.destroy()
        assertEquals(false, js.state("stopMonitoring").getBoolean("foregroundServiceRunning"))
    }

    @Test
    fun quickStatusActionsSendTheirStatusAndLeaveWhenTurnedOff() {
        val controller = js.controller()
        js.saveSession(controller.baseUrl)
        PritezaCallStateSync.saveQuickStatusLabels(app, "free", "meeting", "deep work", "#112233")
        PritezaCallStateSync.setQuickStatusControlsEnabled(app, true)
        val service = startService()
        val actions = notification(service).actions
        assertEquals(listOf("Free", "Meeting", "Deep Work", "Auto"), actions.map { it.title.toString() })

        shadowOf(app).clearStartedServices()
        actions[1].actionIntent.send()
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        awaitUntil { controller.currentStatusValue == 1 }
        awaitUntil { notification(service).extras.getString(Notification.EXTRA_TEXT) == "Meeting sent from notification controls." }

        PritezaCallStateSync.setQuickStatusControlsEnabled(app, false)
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        assertNull(notification(service).actions)
    }

    @Test
    fun floatingControlShowsWhileAllowedAndATapCyclesTheStatus() {
        val controller = js.controller()
        js.saveSession(controller.baseUrl)
        ShadowSettings.setCanDrawOverlays(true)
        PritezaCallStateSync.setFloatingStatusControlsEnabled(app, true)
        val service = startService()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(WindowManager::class.java))
        val floating = windows.views.single() as ImageView

        floating.performClick()
        awaitUntil { PritezaCallStateSync.lastQuickStatusResult(app) == "Busy sent from floating control." }
        assertEquals(1, controller.currentStatusValue)

        // Quick controls keep the service alive, so it is started again and drops the overlay.
        PritezaCallStateSync.setFloatingStatusControlsEnabled(app, false)
        PritezaCallStateSync.setQuickStatusControlsEnabled(app, true)
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(emptyList<Any>(), windows.views)
    }

    @Test
    fun backgroundChecksRefreshReachabilityAndSendAPendingSync() {
        val gone = js.controller()
        gone.stop()
        js.saveSession(gone.baseUrl)
        PritezaCallStateSync.setCellularCallActive(app, true)
        assertTrue(PritezaCallStateSync.syncCombinedCallState(app, "offhook").startsWith("Sync failed"))

        val controller = js.controller(port = gone.port)
        PritezaCallStateSync.saveControllerReachabilityDevices(app, """[{"id": "room", "baseUrls": ["${controller.baseUrl}"]}]""")
        startService()
        awaitUntil { controller.inCall("phone") }
        assertEquals("[]", PritezaCallStateSync.controllerReachabilityResults(app))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        awaitUntil { PritezaCallStateSync.controllerReachabilityResults(app).contains("\"online\":true") }
        val result = JSONArray(PritezaCallStateSync.controllerReachabilityResults(app)).getJSONObject(0)
        assertTrue(System.currentTimeMillis() - result.getLong("lastCheckedAt") < 120_000)
    }
}
