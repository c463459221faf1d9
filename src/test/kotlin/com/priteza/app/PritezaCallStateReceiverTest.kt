/*
 * Sends phone-state broadcasts to the app under Robolectric and checks what the call-state sync
 * posts to the controllers that JsSide runs on loopback. Each test saves a session naming
 * controller URLs and broadcasts a state. It then idles the main looper so the receiver runs.
 * Finally it waits on PritezaCallStateSync's last result string before reading the controller's
 * in-call state and last event.
 */
package com.priteza.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.priteza.app.JsSide.Companion.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PritezaCallStateReceiverTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own JsSide.
     */
    @get:Rule
    val js = JsSide()
    private val app = js.app

    @Before
    fun grantPhoneState() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    private fun phoneState(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // Without this idle the broadcast stays queued on the paused main looper and the receiver
        // never runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun offhookSetsInACallOnTheFirstAnsweringControllerAndIdleClearsIt() {
        val controller = js.controller()
        val next = js.controller()
        // The unreachable first URL has to be skipped; the test expects the event at the first
        // controller that answers and nothing at the one after it.
        js.saveSession(js.deadUrl(), controller.baseUrl, next.baseUrl)

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        awaitUntil { PritezaCallStateSync.lastSyncResult(app).startsWith("Synced") }
        assertTrue(controller.inCall("phone"))
        // ttlSeconds 75 keeps the controller's phone source in a call for 75 000 ms, unless the
        // idle event below clears it first.
        val event = mapOf("source" to "phone", "active" to "1", "status" to "in_call", "reason" to "Call active", "ttlSeconds" to "75")
        assertEquals(event, controller.lastEvent)
        assertEquals(emptyMap<String, String>(), next.lastEvent)
        assertEquals("Synced In a Call from offhook", PritezaCallStateSync.lastSyncResult(app))

        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        // The idle event carries no active 1, so the controller drops the phone source at once
        // instead of waiting out the ttl.
        awaitUntil { !controller.inCall("phone") }
        assertEquals("Call cleared", controller.lastEvent["reason"])
    }

    @Test
    fun aRefusedSyncStaysPendingUntilTheControllerAnswers() {
        // This controller holds a different session token from the one the app saves, so it
        // answers every call but hello with 401.
        val refusing = js.controller(session = "expired-session")
        js.saveSession(refusing.baseUrl)
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        awaitUntil { PritezaCallStateSync.lastSyncResult(app).startsWith("Sync failed") }
        assertEquals("Sync failed: HTTP 401 from ${refusing.baseUrl}", PritezaCallStateSync.lastSyncResult(app))
        assertTrue(js.state("getCurrentState").getBoolean("pendingBackgroundSync"))
        assertEquals("Sync failed: HTTP 401 from ${refusing.baseUrl}", PritezaCallStateSync.retryPendingSync(app, "retry"))

        refusing.stop()
        // On the same port the URL kept in the session now reaches a controller that accepts the
        // token, so the retry succeeds.
        val controller = js.controller(port = refusing.port)
        assertEquals("Synced In a Call from retry: offhook", PritezaCallStateSync.retryPendingSync(app, "retry"))
        assertTrue(controller.inCall("phone"))
        assertFalse(PritezaCallStateSync.pendingSyncDirty(app))
    }

    @Test
    fun aRepeatedNonIdleStateIsHandledOnceAndIdleAlways() {
        // The test expects a repeated ringing to be dropped, a change to offhook to pass, and idle
        // to pass every time, even when repeated.
        assertTrue(PritezaCallStateSync.shouldHandleObservedState(app, "ringing"))
        assertFalse(PritezaCallStateSync.shouldHandleObservedState(app, "ringing"))
        assertTrue(PritezaCallStateSync.shouldHandleObservedState(app, "offhook"))
        assertTrue(PritezaCallStateSync.shouldHandleObservedState(app, "idle"))
        assertTrue(PritezaCallStateSync.shouldHandleObservedState(app, "idle"))
    }
}
