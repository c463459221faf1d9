package com.priteza.app

import android.app.Notification
import com.priteza.app.JsSide.Companion.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PritezaAppCallNotificationListenerTest {
    @get:Rule
    val js = JsSide()
    private val app = js.app

    private fun notification(category: String) = Notification.Builder(app, "calls").setCategory(category).build()

    @Test
    fun aCallNotificationSetsInACallWithTheAppsLabelAndItsRemovalClearsIt() {
        val controller = js.controller()
        js.saveSession(controller.baseUrl)
        PritezaCallStateSync.setAppCallDetectionEnabled(app, true)
        val listener = Robolectric.buildService(PritezaAppCallNotificationListener::class.java).create().get()

        // A missed call may carry call styling but is no call: connecting finds none.
        shadowOf(listener).addActiveNotification("com.whatsapp", 1, notification(Notification.CATEGORY_MISSED_CALL))
        listener.onListenerConnected()
        awaitUntil { controller.lastEvent["active"] == "0" }
        assertFalse(PritezaCallStateSync.appCallActive(app))

        shadowOf(listener).addActiveNotification("com.whatsapp", 2, notification(Notification.CATEGORY_CALL))
        val call = listener.activeNotifications.last()
        listener.onNotificationPosted(call)
        awaitUntil { PritezaCallStateSync.lastSyncResult(app).startsWith("Synced") }
        assertTrue(controller.inCall("phone"))
        assertEquals("WhatsApp", js.state("getCurrentState").getString("appCallSourceLabel"))
        assertEquals("Synced In a Call from app call notification posted", PritezaCallStateSync.lastSyncResult(app))

        listener.cancelNotification(call.key)
        listener.onNotificationRemoved(call)
        awaitUntil { !controller.inCall("phone") }
        assertFalse(PritezaCallStateSync.appCallActive(app))
    }
}
