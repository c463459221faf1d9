/*
 * Tracks whether another app is showing an ongoing call notification, stores that flag and a
 * display label through PritezaCallStateSync, then queues a combined call-state sync on one
 * background thread. Refreshes are triggered by listener connection, relevant notification
 * changes, a 30-second heartbeat while a call is showing, and refreshActiveCalls, which reaches
 * the connected instance. Disabling detection or losing notification access clears the stored call
 * state.
 */
package com.priteza.app

import android.app.Notification
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.Locale
import java.util.concurrent.Executors

class PritezaAppCallNotificationListener : NotificationListenerService() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val syncExecutor = Executors.newSingleThreadExecutor()
    /**
     * One shared instance, so removeCallbacks can cancel whichever heartbeat is pending.
     */
    private val activeCallHeartbeat = Runnable { refreshAppCallState("app call heartbeat") }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Stored so refreshActiveCalls can reach this instance; the identity checks below unset it
        // only while it still points here.
        connectedListener = this
        refreshAppCallState("notification access connected")
    }

    override fun onListenerDisconnected() {
        if (connectedListener === this) {
            connectedListener = null
        }
        clearAppCallState("notification access disconnected")
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        if (connectedListener === this) {
            connectedListener = null
        }
        mainHandler.removeCallbacks(activeCallHeartbeat)
        // Combined syncs still queued and not yet started are dropped.
        syncExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn != null && isCallNotification(sbn.notification)) {
            refreshAppCallState("app call notification posted")
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) return
        // A removal also rechecks while a call is recorded active, so the stored state can fall
        // back to inactive.
        if (isCallNotification(sbn.notification) || PritezaCallStateSync.appCallActive(applicationContext)) {
            refreshAppCallState("app call notification removed")
        }
    }

    private fun refreshAppCallState(trigger: String) {
        // With detection off, the state is cleared only if a call was recorded, so an idle state
        // triggers no sync.
        if (!PritezaCallStateSync.appCallDetectionEnabled(applicationContext)) {
            if (PritezaCallStateSync.appCallActive(applicationContext)) {
                clearAppCallState("app call detection disabled")
            }
            return
        }
        // activeNotifications may be null, and a SecurityException is treated the same way: as no
        // call.
        val callNotification = try {
            activeNotifications?.firstNotNullOfOrNull { sbn ->
                sbn.takeIf { isCallNotification(it.notification) }
            }
        } catch (_: SecurityException) {
            null
        }
        val hasCall = callNotification != null
        // Empty when no call is found.
        val appLabel = callNotification?.packageName?.let(::safeAppLabel).orEmpty()
        PritezaCallStateSync.setAppCallState(applicationContext, hasCall, appLabel)
        scheduleActiveCallHeartbeat(hasCall)
        syncCombinedState(trigger)
    }

    private fun clearAppCallState(trigger: String) {
        scheduleActiveCallHeartbeat(false)
        PritezaCallStateSync.setAppCallState(applicationContext, false, "")
        syncCombinedState(trigger)
    }

    private fun requestRefresh(trigger: String) {
        // Posted to the main handler so the refresh runs on the same thread as the heartbeat.
        mainHandler.post { refreshAppCallState(trigger) }
    }

    // While a call is active, re-check periodically so the state stays current.
    private fun scheduleActiveCallHeartbeat(active: Boolean) {
        // Removing first keeps at most one heartbeat pending, so each refresh restarts the
        // 30-second wait.
        mainHandler.removeCallbacks(activeCallHeartbeat)
        if (active && PritezaCallStateSync.appCallDetectionEnabled(applicationContext)) {
            mainHandler.postDelayed(activeCallHeartbeat, ACTIVE_CALL_HEARTBEAT_MS)
        }
    }

    private fun syncCombinedState(trigger: String) {
        // The single-thread executor runs syncs one at a time, in submission order, off the main
        // thread.
        syncExecutor.execute {
            PritezaCallStateSync.syncCombinedCallState(applicationContext, trigger)
        }
    }

    private fun isCallNotification(notification: Notification): Boolean {
        // Missed-call notifications are checked first, so they never count as an active call.
        // Below Android S only the call category matches. From S on, a template extra containing
        // "CallStyle" also matches.
        if (notification.category == Notification.CATEGORY_MISSED_CALL) return false
        if (notification.category == Notification.CATEGORY_CALL) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val extras = notification.extras
        val template = extras?.getString(Notification.EXTRA_TEMPLATE).orEmpty()
        return template.contains("CallStyle")
    }

    private fun safeAppLabel(packageName: String): String {
        // Unknown packages get "Calling app", so the stored label is never a raw package name.
        return when (packageName.lowercase(Locale.ROOT)) {
            "com.whatsapp", "com.whatsapp.w4b" -> "WhatsApp"
            "org.telegram.messenger" -> "Telegram"
            "com.facebook.orca" -> "Messenger"
            "org.thoughtcrime.securesms" -> "Signal"
            "com.discord" -> "Discord"
            "us.zoom.videomeetings" -> "Zoom"
            "com.slack" -> "Slack"
            "com.microsoft.teams" -> "Microsoft Teams"
            "com.google.android.apps.tachyon" -> "Google Meet"
            else -> "Calling app"
        }
    }

    companion object {
        private const val ACTIVE_CALL_HEARTBEAT_MS = 30_000L

        /**
         * Volatile because refreshActiveCalls may read it from a different thread than the one
         * setting it.
         */
        @Volatile
        private var connectedListener: PritezaAppCallNotificationListener? = null

        fun refreshActiveCalls() {
            connectedListener?.requestRefresh("app call detection enabled")
        }
    }
}
