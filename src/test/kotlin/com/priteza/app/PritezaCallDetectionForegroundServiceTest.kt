package com.priteza.app

import android.Manifest
import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PritezaCallDetectionForegroundServiceTest {
    @get:Rule
    val js = JsSide()

    @Test
    fun startedServiceRunsInTheForegroundUntilStopped() {
        shadowOf(js.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE)
        js.state("setBackgroundSyncEnabled", true)
        val started = shadowOf(js.app).nextStartedService
        assertEquals(false, js.state("getCurrentState").getBoolean("foregroundServiceRunning"))

        val controller = Robolectric.buildService(PritezaCallDetectionForegroundService::class.java, started)
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertTrue(service.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // getCurrentState would mark the service as starting again; stopMonitoring leaves it alone.
        val running = js.state("stopMonitoring")
        assertTrue(running.getBoolean("foregroundServiceRunning"))
        assertEquals("", running.getString("foregroundServiceError"))

        controller.destroy()
        assertEquals(false, js.state("stopMonitoring").getBoolean("foregroundServiceRunning"))
    }
}
