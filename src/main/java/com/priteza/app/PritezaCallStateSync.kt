/*
 * Stores phone-side call and quick-status state in one private SharedPreferences file and pushes
 * it to saved Controller URLs. The feature-toggle setters end with reconcileForegroundService,
 * which starts or stops the call detection service according to callDetectionShouldStayAlive, and
 * several also refresh home widgets. The network paths read the saved session token, CSRF token
 * and newline-separated URL list, try each URL in order until one returns 2xx, and store a
 * readable outcome with a timestamp. A pending flag is set before each call-state post and cleared
 * only on success, so retryPendingSync can replay it. Reachability checks move the last reachable
 * URL to the front.
 */
package com.priteza.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants, so every method reads current values straight from preferences, and
 * several methods repeat the same session checks independently.
 */
object PritezaCallStateSync {
    private const val PREFS_NAME = "priteza_call_state_sync"

    private const val KEY_BACKGROUND_SYNC_ENABLED = "background_sync_enabled"
    private const val KEY_CELLULAR_DETECTION_ENABLED = "cellular_detection_enabled"
    private const val KEY_CELLULAR_CALL_ACTIVE = "cellular_call_active"
    private const val KEY_APP_CALL_DETECTION_ENABLED = "app_call_detection_enabled"
    private const val KEY_APP_CALL_ACTIVE = "app_call_active"
    private const val KEY_APP_CALL_SOURCE_LABEL = "app_call_source_label"
    private const val KEY_QUICK_STATUS_CONTROLS_ENABLED = "quick_status_controls_enabled"
    private const val KEY_FLOATING_STATUS_CONTROLS_ENABLED = "floating_status_controls_enabled"
    private const val KEY_HOME_WIDGET_CONTROLS_ENABLED = "home_widget_controls_enabled"
    private const val KEY_HOME_WIDGET_LAYOUT_MODE = "home_widget_layout_mode"
    private const val KEY_QUICK_AVAILABLE_LABEL = "quick_available_label"
    private const val KEY_QUICK_BUSY_LABEL = "quick_busy_label"
    private const val KEY_QUICK_FOCUS_LABEL = "quick_focus_label"
    private const val KEY_QUICK_FOCUS_COLOR = "quick_focus_color"
    private const val KEY_LAST_QUICK_STATUS_RESULT = "last_quick_status_result"
    private const val KEY_LAST_QUICK_STATUS_LABEL = "last_quick_status_label"
    private const val KEY_LAST_QUICK_STATUS_VALUE = "last_quick_status_value"
    private const val KEY_LAST_QUICK_STATUS_AT = "last_quick_status_at"
    private const val KEY_LAST_OBSERVED_STATE = "last_observed_state"
    private const val KEY_LAST_SYNC_RESULT = "last_sync_result"
    private const val KEY_LAST_SYNC_AT = "last_sync_at"
    private const val KEY_PENDING_SYNC_DIRTY = "pending_sync_dirty"
    private const val KEY_PENDING_SYNC_ACTIVE = "pending_sync_active"
    private const val KEY_PENDING_SYNC_TRIGGER = "pending_sync_trigger"
    private const val KEY_FOREGROUND_SERVICE_RUNNING = "foreground_service_running"
    private const val KEY_FOREGROUND_SERVICE_ERROR = "foreground_service_error"
    private const val KEY_CONTROLLER_REACHABILITY_DEVICES = "controller_reachability_devices"
    private const val KEY_CONTROLLER_REACHABILITY_RESULTS = "controller_reachability_results"

    /**
     * Session keys are written by saveControllerSession and removed by clearControllerSession; all
     * three must be present and non-blank before any Controller request is made.
     */
    private const val KEY_SESSION_TOKEN = "session_token"
    private const val KEY_CSRF_TOKEN = "csrf_token"
    private const val KEY_BASE_URLS = "base_urls"
    private const val KEY_CONTROLLER_LABEL = "controller_label"
    /**
     * Fallback for the Focus color when nothing valid is stored or supplied; it must itself match
     * the #RRGGBB pattern normalizeHexColor accepts, because parseStoredColor passes the result
     * back through Color.parseColor.
     */
    private const val DEFAULT_QUICK_FOCUS_COLOR = "#9A7A12"

    /**
     * Every accessor goes through this one private-mode file, so all getters and setters in this
     * object see the same values.
     */
    fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun hasPhoneStatePermission(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Before API 33 (TIRAMISU) posting notifications needs no runtime grant, so the check
     * short-circuits to true.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reads the secure setting that lists enabled notification listeners; a null setting means
     * none are enabled, so access is reported as missing.
     */
    fun notificationAccessGranted(context: Context): Boolean {
        val enabledListeners = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners",
        ) ?: return false
        // The setting is a colon-separated list of flattened component names; entries that fail to
        // unflatten are dropped rather than failing the whole check.
        val componentNames = enabledListeners
            .split(":")
            .mapNotNull { entry -> ComponentName.unflattenFromString(entry) }
        // Matches on package only, so any listener component belonging to this app counts as
        // granted.
        return componentNames.any { component -> component.packageName == context.packageName }
    }

    fun overlayPermissionGranted(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun batteryOptimizationsIgnored(context: Context): Boolean {
        // If the power service is unavailable, the app is treated as still battery-optimized.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun backgroundSyncEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_BACKGROUND_SYNC_ENABLED, false)
    }

    /**
     * Once the explicit key has been written, it wins. Until then detection defaults to on only
     * when background sync is enabled and READ_PHONE_STATE is granted, so a user with sync on and
     * the permission given detects calls without ever touching this toggle.
     */
    fun cellularDetectionEnabled(context: Context): Boolean {
        val preferences = prefs(context)
        return if (preferences.contains(KEY_CELLULAR_DETECTION_ENABLED)) {
            preferences.getBoolean(KEY_CELLULAR_DETECTION_ENABLED, false)
        } else {
            preferences.getBoolean(KEY_BACKGROUND_SYNC_ENABLED, false) &&
                hasPhoneStatePermission(context)
        }
    }

    /**
     * Persists the choice, then reconciles the service and refreshes widgets so the change takes
     * effect immediately.
     */
    fun setCellularDetectionEnabled(context: Context, enabled: Boolean) {
        val editor = prefs(context)
            .edit()
            .putBoolean(KEY_CELLULAR_DETECTION_ENABLED, enabled)
        // Turning detection off also clears the cellular active flag; otherwise a call seen before
        // disabling would keep combinedCallActive reporting true.
        if (!enabled) {
            editor.putBoolean(KEY_CELLULAR_CALL_ACTIVE, false)
        }
        editor.apply()
        reconcileForegroundService(context)
        PritezaStatusWidgetProvider.updateAllWidgets(context)
    }

    fun appCallDetectionEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_APP_CALL_DETECTION_ENABLED, false)
    }

    fun setAppCallDetectionEnabled(context: Context, enabled: Boolean) {
        val editor = prefs(context)
            .edit()
            .putBoolean(KEY_APP_CALL_DETECTION_ENABLED, enabled)
        // Disabling clears both the app-call flag and its source label in the same edit, so the
        // pair never disagrees.
        if (!enabled) {
            editor
                .putBoolean(KEY_APP_CALL_ACTIVE, false)
                .putString(KEY_APP_CALL_SOURCE_LABEL, "")
        }
        editor.apply()
        reconcileForegroundService(context)
    }

    fun cellularCallActive(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_CELLULAR_CALL_ACTIVE, false)
    }

    /**
     * Only records the flag; sending it to the Controller is left to syncCombinedCallState, and
     * the service is not reconciled here.
     */
    fun setCellularCallActive(context: Context, active: Boolean) {
        prefs(context)
            .edit()
            .putBoolean(KEY_CELLULAR_CALL_ACTIVE, active)
            .apply()
    }

    fun appCallActive(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_APP_CALL_ACTIVE, false)
    }

    fun appCallSourceLabel(context: Context): String {
        return prefs(context).getString(KEY_APP_CALL_SOURCE_LABEL, "") ?: ""
    }

    /**
     * The source label is kept only while active; passing active=false blanks it, whatever label
     * was given.
     */
    fun setAppCallState(context: Context, active: Boolean, sourceLabel: String) {
        prefs(context)
            .edit()
            .putBoolean(KEY_APP_CALL_ACTIVE, active)
            .putString(KEY_APP_CALL_SOURCE_LABEL, if (active) sourceLabel else "")
            .apply()
    }

    fun quickStatusControlsEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_QUICK_STATUS_CONTROLS_ENABLED, false)
    }

    /**
     * Stored labels are reformatted on read as well, so an empty or whitespace-only value yields
     * the default word, here Available.
     */
    fun quickAvailableLabel(context: Context): String {
        return formatStatusActionLabel(
            prefs(context).getString(KEY_QUICK_AVAILABLE_LABEL, "")?.trim().orEmpty(),
            "Available",
        )
    }

    fun quickBusyLabel(context: Context): String {
        return formatStatusActionLabel(
            prefs(context).getString(KEY_QUICK_BUSY_LABEL, "")?.trim().orEmpty(),
            "Busy",
        )
    }

    fun quickFocusLabel(context: Context): String {
        return formatStatusActionLabel(
            prefs(context).getString(KEY_QUICK_FOCUS_LABEL, "")?.trim().orEmpty(),
            "Focus",
        )
    }

    /**
     * Stored text is validated as #RRGGBB; anything else, including an empty value, falls back to
     * the default Focus color.
     */
    fun quickFocusColor(context: Context): Int {
        return parseStoredColor(
            prefs(context).getString(KEY_QUICK_FOCUS_COLOR, "") ?: "",
            Color.parseColor(DEFAULT_QUICK_FOCUS_COLOR),
        )
    }

    /**
     * Each label is title-cased and capped at 24 characters, and the color is kept only if it is a
     * valid #RRGGBB value. Widgets are then refreshed and the service reconciled.
     */
    fun saveQuickStatusLabels(
        context: Context,
        availableStatusLabel: String,
        busyStatusLabel: String,
        focusStatusLabel: String,
        focusStatusColor: String,
    ) {
        prefs(context)
            .edit()
            .putString(KEY_QUICK_AVAILABLE_LABEL, formatStatusActionLabel(availableStatusLabel, "Available"))
            .putString(KEY_QUICK_BUSY_LABEL, formatStatusActionLabel(busyStatusLabel, "Busy"))
            .putString(KEY_QUICK_FOCUS_LABEL, formatStatusActionLabel(focusStatusLabel, "Focus"))
            .putString(KEY_QUICK_FOCUS_COLOR, normalizeHexColor(focusStatusColor, DEFAULT_QUICK_FOCUS_COLOR))
            .apply()
        PritezaStatusWidgetProvider.updateAllWidgets(context)
        reconcileForegroundService(context)
    }

    /**
     * Reconciles because quick status controls alone can keep the service alive when background
     * sync is on.
     */
    fun setQuickStatusControlsEnabled(context: Context, enabled: Boolean) {
        prefs(context)
            .edit()
            .putBoolean(KEY_QUICK_STATUS_CONTROLS_ENABLED, enabled)
            .apply()
        reconcileForegroundService(context)
    }

    fun floatingStatusControlsEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_FLOATING_STATUS_CONTROLS_ENABLED, false)
    }

    fun setFloatingStatusControlsEnabled(context: Context, enabled: Boolean) {
        prefs(context)
            .edit()
            .putBoolean(KEY_FLOATING_STATUS_CONTROLS_ENABLED, enabled)
            .apply()
        reconcileForegroundService(context)
        PritezaStatusWidgetProvider.updateAllWidgets(context)
    }

    /**
     * Returns the message it stored, so the caller can display the outcome of the tap.
     */
    fun toggleFloatingStatusControlsFromWidget(context: Context): String {
        val currentlyEnabled = floatingStatusControlsEnabled(context)
        val nextEnabled = !currentlyEnabled

        // Only enabling needs overlay permission. Without it nothing changes, and the stored
        // message asks the user to open the app. Hiding always proceeds.
        if (nextEnabled && !overlayPermissionGranted(context)) {
            return storeQuickStatusResult(
                context,
                "Open Priteza to allow floating controls.",
            )
        }

        setFloatingStatusControlsEnabled(context, nextEnabled)
        return storeQuickStatusResult(
            context,
            if (nextEnabled) {
                "Floating control shown."
            } else {
                "Floating control hidden."
            },
        )
    }

    fun homeWidgetControlsEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_HOME_WIDGET_CONTROLS_ENABLED, false)
    }

    fun setHomeWidgetControlsEnabled(context: Context, enabled: Boolean) {
        prefs(context)
            .edit()
            .putBoolean(KEY_HOME_WIDGET_CONTROLS_ENABLED, enabled)
            .apply()
        reconcileForegroundService(context)
        PritezaStatusWidgetProvider.updateAllWidgets(context)
    }

    /**
     * Any stored value other than buttons reads back as cycle.
     */
    fun homeWidgetLayoutMode(context: Context): String {
        return when (prefs(context).getString(KEY_HOME_WIDGET_LAYOUT_MODE, "cycle") ?: "cycle") {
            "buttons" -> "buttons"
            else -> "cycle"
        }
    }

    /**
     * Input is clamped to the same two modes, so an unknown mode string is saved as cycle.
     */
    fun setHomeWidgetLayoutMode(context: Context, mode: String) {
        prefs(context)
            .edit()
            .putString(
                KEY_HOME_WIDGET_LAYOUT_MODE,
                when (mode) {
                    "buttons" -> "buttons"
                    else -> "cycle"
                },
            )
            .apply()
        PritezaStatusWidgetProvider.updateAllWidgets(context)
    }

    fun lastQuickStatusResult(context: Context): String {
        return prefs(context).getString(KEY_LAST_QUICK_STATUS_RESULT, "Not used") ?: "Not used"
    }

    fun lastQuickStatusLabel(context: Context): String {
        return prefs(context).getString(KEY_LAST_QUICK_STATUS_LABEL, "Tap to change") ?: "Tap to change"
    }

    /**
     * -1 means no quick status has been sent successfully; storeQuickStatusResult only writes
     * values 0 to 3.
     */
    fun lastQuickStatusValue(context: Context): Int {
        return prefs(context).getInt(KEY_LAST_QUICK_STATUS_VALUE, -1)
    }

    fun lastQuickStatusAt(context: Context): Long {
        return prefs(context).getLong(KEY_LAST_QUICK_STATUS_AT, 0L)
    }

    /**
     * A blank or missing label falls back to the fixed default name.
     */
    fun controllerLabel(context: Context): String {
        val label = prefs(context).getString(KEY_CONTROLLER_LABEL, "")?.trim().orEmpty()
        return label.ifEmpty { "Priteza Controller" }
    }

    /**
     * True if either the cellular or the app-call source reports a call; this is the value
     * syncCombinedCallState sends.
     */
    fun combinedCallActive(context: Context): Boolean {
        return cellularCallActive(context) || appCallActive(context)
    }

    fun lastSyncResult(context: Context): String {
        return prefs(context).getString(KEY_LAST_SYNC_RESULT, "Not synced") ?: "Not synced"
    }

    fun lastSyncAt(context: Context): Long {
        return prefs(context).getLong(KEY_LAST_SYNC_AT, 0L)
    }

    fun pendingSyncDirty(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_PENDING_SYNC_DIRTY, false)
    }

    fun pendingSyncActive(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_PENDING_SYNC_ACTIVE, false)
    }

    fun foregroundServiceRunning(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_FOREGROUND_SERVICE_RUNNING, false)
    }

    fun foregroundServiceError(context: Context): String {
        return prefs(context).getString(KEY_FOREGROUND_SERVICE_ERROR, "") ?: ""
    }

    fun setForegroundServiceState(context: Context, running: Boolean, error: String = "") {
        prefs(context)
            .edit()
            .putBoolean(KEY_FOREGROUND_SERVICE_RUNNING, running)
            .putString(KEY_FOREGROUND_SERVICE_ERROR, error)
            .apply()
    }

    /**
     * Counts as enabled whenever the saved device list parses to a non-empty JSON array; a
     * malformed string counts as disabled instead of throwing.
     */
    fun controllerReachabilityEnabled(context: Context): Boolean {
        return try {
            val devices = JSONArray(
                prefs(context).getString(KEY_CONTROLLER_REACHABILITY_DEVICES, "[]") ?: "[]",
            )
            devices.length() > 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Decides whether the call detection service should run. Saved reachability devices keep it
     * alive on their own, even with background sync off. Otherwise sync must be on, and at least
     * one of these must be enabled: cellular detection, app-call detection with notification
     * access, or a status control surface.
     */
    fun callDetectionShouldStayAlive(context: Context): Boolean {
        if (controllerReachabilityEnabled(context)) {
            return true
        }

        if (!backgroundSyncEnabled(context)) {
            return false
        }

        val cellularCandidate = cellularDetectionEnabled(context)
        // App-call detection counts only when notification listener access is also granted.
        val appCallCandidate = appCallDetectionEnabled(context) && notificationAccessGranted(context)
        val controlSurfaceCandidate = quickStatusControlsEnabled(context) ||
            floatingStatusControlsEnabled(context) ||
            homeWidgetControlsEnabled(context)

        return cellularCandidate || appCallCandidate || controlSurfaceCandidate
    }

    /**
     * Decides from current preferences each time, so calling it repeatedly just repeats the same
     * start or stop request.
     */
    fun reconcileForegroundService(context: Context) {
        if (callDetectionShouldStayAlive(context)) {
            startForegroundService(context)
            return
        }

        stopForegroundService(context)
    }

    /**
     * Uses the application context, so the start request is not tied to the caller's lifetime.
     */
    fun startForegroundService(context: Context) {
        val appContext = context.applicationContext
        // Without notification permission the start is skipped. The reason is stored both as the
        // service error and as the last sync result, so it can be shown to the user.
        if (!hasNotificationPermission(appContext)) {
            val permissionMessage = "Notification permission required for persistent call detection"
            setForegroundServiceState(appContext, false, permissionMessage)
            storeResult(appContext, permissionMessage)
            return
        }

        val intent = Intent(appContext, PritezaCallDetectionForegroundService::class.java)
        try {
            // The running flag is written false here with a starting message; this method never
            // sets it true.
            setForegroundServiceState(appContext, false, "Starting call detection service")
            // API 26 and above uses startForegroundService; older releases use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        } catch (error: Exception) {
            // Start failures are caught and reported with the exception message, or its class name
            // when the message is null.
            val message = "Call detection service could not start: ${error.message ?: error.javaClass.simpleName}"
            setForegroundServiceState(appContext, false, message)
            storeResult(appContext, message)
        }
    }

    /**
     * Stop errors are ignored, and the state is always reset to not running with an empty error,
     * even if stopService threw.
     */
    fun stopForegroundService(context: Context) {
        val appContext = context.applicationContext
        try {
            appContext.stopService(Intent(appContext, PritezaCallDetectionForegroundService::class.java))
        } catch (_: Exception) {
            // Stopping the service is best-effort.
        }
        setForegroundServiceState(appContext, false)
    }

    /**
     * Maps TelephonyManager state ints to labels; any value other than ringing or offhook,
     * including unknown ones, becomes idle.
     */
    fun callStateLabel(state: Int): String {
        return when (state) {
            TelephonyManager.CALL_STATE_RINGING -> "ringing"
            TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
            else -> "idle"
        }
    }

    /**
     * Converts the broadcast extra string to a state int; null or unrecognized extras map to idle.
     */
    fun callStateFromExtra(state: String?): Int {
        return when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            else -> TelephonyManager.CALL_STATE_IDLE
        }
    }

    fun recordObservedState(context: Context, stateLabel: String) {
        prefs(context).edit().putString(KEY_LAST_OBSERVED_STATE, stateLabel).apply()
    }

    /**
     * Records the new label before comparing, so each observation updates the stored state.
     * Repeats are suppressed except idle: offhook after offhook returns false, while idle after
     * idle returns true, so a clear is never dropped.
     */
    fun shouldHandleObservedState(context: Context, stateLabel: String): Boolean {
        val previousState = prefs(context).getString(KEY_LAST_OBSERVED_STATE, "")
        recordObservedState(context, stateLabel)
        return stateLabel == "idle" || previousState != stateLabel
    }

    /**
     * Normalizes, de-duplicates and drops blank URLs before storing them newline-joined. Both
     * tokens and the background sync flag are overwritten in the same edit.
     */
    fun saveControllerSession(
        context: Context,
        baseUrls: List<String>,
        sessionToken: String,
        csrfToken: String,
        enabled: Boolean,
        focusStatusLabel: String,
        controllerLabel: String = "",
    ) {
        val joinedBaseUrls = baseUrls
            .map { normalizeBaseUrl(it) }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString("\n")

        val editor = prefs(context)
            .edit()
            .putBoolean(KEY_BACKGROUND_SYNC_ENABLED, enabled)
            .putString(KEY_BASE_URLS, joinedBaseUrls)
            .putString(KEY_SESSION_TOKEN, sessionToken)
            .putString(KEY_CSRF_TOKEN, csrfToken)

        val cleanControllerLabel = controllerLabel.trim()
        if (cleanControllerLabel.isNotEmpty()) {
            // A blank label leaves the previous one in place; otherwise it is trimmed and cut to
            // 40 characters.
            editor.putString(KEY_CONTROLLER_LABEL, cleanControllerLabel.take(40))
        }

        val cleanFocusLabel = focusStatusLabel.trim()
        // The Focus label likewise is replaced only when non-blank, and is title-cased via
        // formatStatusActionLabel.
        if (cleanFocusLabel.isNotEmpty()) {
            editor.putString(KEY_QUICK_FOCUS_LABEL, formatStatusActionLabel(cleanFocusLabel, "Focus"))
        }

        editor.apply()
        reconcileForegroundService(context)
    }

    /**
     * Moves a URL that already exists in the saved list to the front, so later sync calls try it
     * first. A URL that is not already saved is ignored, so this never adds endpoints.
     */
    private fun promoteControllerBaseUrl(context: Context, baseUrl: String) {
        val cleanBaseUrl = normalizeBaseUrl(baseUrl)
        if (cleanBaseUrl.isEmpty()) {
            return
        }

        val preferences = prefs(context)
        val existingUrls = (preferences.getString(KEY_BASE_URLS, "") ?: "")
            .split("\n")
            .map { normalizeBaseUrl(it) }
            .filter { it.isNotEmpty() }
        if (!existingUrls.contains(cleanBaseUrl)) {
            return
        }

        // Example: with A, B, C saved, promoting B gives B, A, C.
        val joinedBaseUrls = (listOf(cleanBaseUrl) + existingUrls.filter { it != cleanBaseUrl })
            .distinct()
            .joinToString("\n")
        preferences.edit().putString(KEY_BASE_URLS, joinedBaseUrls).apply()
    }

    /**
     * Changing this flag alone can start or stop the service, so it reconciles right away.
     */
    fun setBackgroundSyncEnabled(context: Context, enabled: Boolean) {
        prefs(context)
            .edit()
            .putBoolean(KEY_BACKGROUND_SYNC_ENABLED, enabled)
            .apply()
        reconcileForegroundService(context)
    }

    /**
     * Sanitizes the incoming device list before storing it. Objects without a non-blank id are
     * skipped, and a duplicate id keeps only its first occurrence. Each device keeps its
     * normalized, de-duplicated base URLs.
     */
    fun saveControllerReachabilityDevices(context: Context, devicesJson: String): String {
        val cleanDevices = JSONArray()
        val seenIds = mutableSetOf<String>()

        try {
            val sourceDevices = JSONArray(devicesJson)
            for (index in 0 until sourceDevices.length()) {
                val sourceDevice = sourceDevices.optJSONObject(index) ?: continue
                val id = sourceDevice.optString("id", "").trim()
                if (id.isEmpty() || seenIds.contains(id)) {
                    continue
                }

                val sourceBaseUrls = sourceDevice.optJSONArray("baseUrls") ?: JSONArray()
                val baseUrls = mutableListOf<String>()
                for (urlIndex in 0 until sourceBaseUrls.length()) {
                    val cleanBaseUrl = normalizeBaseUrl(sourceBaseUrls.optString(urlIndex, ""))
                    if (cleanBaseUrl.isNotEmpty() && !baseUrls.contains(cleanBaseUrl)) {
                        baseUrls.add(cleanBaseUrl)
                    }
                }

                // A device with no usable URL is dropped entirely, so every stored device has at
                // least one URL to probe.
                if (baseUrls.isEmpty()) {
                    continue
                }

                val baseUrlArray = JSONArray()
                for (baseUrl in baseUrls) {
                    baseUrlArray.put(baseUrl)
                }
                cleanDevices.put(JSONObject().put("id", id).put("baseUrls", baseUrlArray))
                seenIds.add(id)
            }
        } catch (_: Exception) {
            // Invalid JSON stops parsing; devices read so far are kept.
        }

        val editor = prefs(context).edit()
        // An empty clean list removes both the devices and any stale results, which also stops
        // reachability from keeping the service alive. A non-empty list leaves existing results
        // untouched until the next refresh.
        if (cleanDevices.length() == 0) {
            editor
                .remove(KEY_CONTROLLER_REACHABILITY_DEVICES)
                .remove(KEY_CONTROLLER_REACHABILITY_RESULTS)
        } else {
            editor.putString(KEY_CONTROLLER_REACHABILITY_DEVICES, cleanDevices.toString())
        }
        editor.apply()
        reconcileForegroundService(context)
        // Returns the stored results as they stand. No probe is made here, so new devices appear
        // only after refreshControllerReachability.
        return controllerReachabilityResults(context)
    }

    fun controllerReachabilityResults(context: Context): String {
        return prefs(context).getString(KEY_CONTROLLER_REACHABILITY_RESULTS, "[]") ?: "[]"
    }

    /**
     * Probes each saved device's URLs with blocking HTTP requests, so it must run off the main
     * thread. Returns the new results JSON and also records a last sync result.
     */
    fun refreshControllerReachability(context: Context, trigger: String): String {
        val devices = try {
            JSONArray(
                prefs(context).getString(KEY_CONTROLLER_REACHABILITY_DEVICES, "[]") ?: "[]",
            )
        } catch (_: Exception) {
            JSONArray()
        }

        // With no devices, stale results are removed and an empty array is returned, without
        // touching the last sync result.
        if (devices.length() == 0) {
            prefs(context)
                .edit()
                .remove(KEY_CONTROLLER_REACHABILITY_RESULTS)
                .apply()
            return "[]"
        }

        val previousResults = try {
            JSONArray(controllerReachabilityResults(context))
        } catch (_: Exception) {
            JSONArray()
        }
        // Previous results are indexed by id, so a device that cannot be reached keeps its last
        // known URL, lastSeenAt and hello payload.
        val previousById = mutableMapOf<String, JSONObject>()
        for (index in 0 until previousResults.length()) {
            val result = previousResults.optJSONObject(index) ?: continue
            val id = result.optString("id", "")
            if (id.isNotBlank()) {
                previousById[id] = result
            }
        }

        val checkedAt = System.currentTimeMillis()
        val nextResults = JSONArray()
        for (index in 0 until devices.length()) {
            val device = devices.optJSONObject(index) ?: continue
            val id = device.optString("id", "").trim()
            if (id.isEmpty()) {
                continue
            }

            val previous = previousById[id]
            // Each result starts as offline with a placeholder error; it stays that way only if
            // the device has no usable URL.
            val result = JSONObject()
                .put("id", id)
                .put("baseUrl", previous?.optString("baseUrl", "") ?: "")
                .put("online", false)
                .put("lastSeenAt", previous?.optLong("lastSeenAt", 0L) ?: 0L)
                .put("lastCheckedAt", checkedAt)
                .put("lastError", "No Controller URL available")
            previous?.optJSONObject("hello")?.let { result.put("hello", it) }

            val baseUrls = device.optJSONArray("baseUrls") ?: JSONArray()
            // URLs are tried in stored order, and the first successful hello wins. On failure the
            // result records that URL and its error, so when all fail it shows the last one tried.
            // Example: with URLs X then Y, X times out and Y answers; the result has baseUrl Y,
            // online true and lastError empty.
            for (urlIndex in 0 until baseUrls.length()) {
                val baseUrl = normalizeBaseUrl(baseUrls.optString(urlIndex, ""))
                if (baseUrl.isEmpty()) {
                    continue
                }

                result.put("baseUrl", baseUrl)
                try {
                    val hello = readControllerHello(baseUrl)
                    result.put("online", true)
                    result.put("lastSeenAt", checkedAt)
                    result.put("lastCheckedAt", checkedAt)
                    result.put("lastError", "")
                    result.put("hello", hello)
                    // A reachable URL is promoted in the saved session list, so call-state and
                    // quick-status posts go to it first.
                    promoteControllerBaseUrl(context, baseUrl)
                    break
                } catch (error: Exception) {
                    result
                        .put("online", false)
                        .put("lastError", error.message ?: error.javaClass.simpleName)
                }
            }

            nextResults.put(result)
        }

        // Results replace the stored array wholesale, so devices no longer in the list disappear
        // from it.
        val nextResultsJson = nextResults.toString()
        prefs(context)
            .edit()
            .putString(KEY_CONTROLLER_REACHABILITY_RESULTS, nextResultsJson)
            .putString(KEY_LAST_SYNC_RESULT, "Checked saved Controllers from $trigger")
            .putLong(KEY_LAST_SYNC_AT, checkedAt)
            .apply()
        return nextResultsJson
    }

    /**
     * Removes the session and turns off sync, all control surfaces and the pending flag. Saved
     * reachability devices are kept, so the reconcile step can still leave the service running.
     */
    fun clearControllerSession(context: Context) {
        prefs(context)
            .edit()
            .remove(KEY_BASE_URLS)
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_CSRF_TOKEN)
            .remove(KEY_CONTROLLER_LABEL)
            .putBoolean(KEY_BACKGROUND_SYNC_ENABLED, false)
            .putBoolean(KEY_QUICK_STATUS_CONTROLS_ENABLED, false)
            .putBoolean(KEY_FLOATING_STATUS_CONTROLS_ENABLED, false)
            .putBoolean(KEY_HOME_WIDGET_CONTROLS_ENABLED, false)
            .putBoolean(KEY_PENDING_SYNC_DIRTY, false)
            .apply()
        reconcileForegroundService(context)
        PritezaStatusWidgetProvider.updateAllWidgets(context)
    }

    /**
     * Sends a quick status to the first Controller URL that accepts it. Checks run in order: sync
     * on, at least one control surface enabled, then a complete session. Each failed check stores
     * its own message and returns it.
     */
    fun syncQuickStatusControl(context: Context, requestedStatus: String, trigger: String): String {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_BACKGROUND_SYNC_ENABLED, false)) {
            return storeQuickStatusResult(context, "Controller connection is not saved.")
        }

        if (
            !prefs.getBoolean(KEY_QUICK_STATUS_CONTROLS_ENABLED, false) &&
            !prefs.getBoolean(KEY_FLOATING_STATUS_CONTROLS_ENABLED, false) &&
            !prefs.getBoolean(KEY_HOME_WIDGET_CONTROLS_ENABLED, false)
        ) {
            return storeQuickStatusResult(context, "Status controls are disabled.")
        }

        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, "") ?: ""
        val csrfToken = prefs.getString(KEY_CSRF_TOKEN, "") ?: ""
        val baseUrls = (prefs.getString(KEY_BASE_URLS, "") ?: "")
            .split("\n")
            .map { normalizeBaseUrl(it) }
            .filter { it.isNotEmpty() }

        if (sessionToken.isBlank() || csrfToken.isBlank() || baseUrls.isEmpty()) {
            return storeQuickStatusResult(context, "Controller access is needed.")
        }

        var lastError = "No Controller URL available"
        for (baseUrl in baseUrls) {
            try {
                // cycle reads the current value from this URL and advances it, so the request
                // depends on that Controller's state. Named statuses map straight to 0 to 3.
                val statusValue = when (requestedStatus) {
                    "cycle" -> {
                        val currentValue = readCurrentControllerStatusValue(baseUrl, sessionToken)
                        nextQuickStatusValue(currentValue)
                    }
                    else -> quickStatusValue(requestedStatus)
                }

                // An unknown status name returns at once without trying other URLs, since the
                // mapping does not depend on the URL.
                if (statusValue < 0) {
                    return storeQuickStatusResult(context, "Unknown quick status: $requestedStatus")
                }

                val responseCode = postControllerStatus(baseUrl, sessionToken, csrfToken, statusValue)
                // Only a 2xx response counts; the stored label is the user's configured label for
                // that value.
                if (responseCode in 200..299) {
                    val statusLabel = quickStatusLabel(context, statusValue)
                    return storeQuickStatusResult(
                        context,
                        "$statusLabel sent from $trigger.",
                        statusLabel,
                        statusValue,
                    )
                }

                // Non-2xx responses and thrown errors both move on to the next URL, keeping only
                // the most recent error for the final message.
                lastError = "HTTP $responseCode from $baseUrl"
            } catch (error: Exception) {
                lastError = error.message ?: error.javaClass.simpleName
            }
        }

        return storeQuickStatusResult(context, "Quick status failed: $lastError")
    }

    /**
     * Pushes the combined state, using the trigger as the label shown in the result.
     */
    fun syncCombinedCallState(context: Context, trigger: String): String {
        return syncPhoneAutoEvent(
            context = context,
            active = combinedCallActive(context),
            stateLabel = trigger,
        )
    }

    /**
     * Replays an unsent call-state post. With no dirty flag, it just returns the last stored
     * result.
     */
    fun retryPendingSync(context: Context, trigger: String): String {
        val preferences = prefs(context)
        if (!preferences.getBoolean(KEY_PENDING_SYNC_DIRTY, false)) {
            return lastSyncResult(context)
        }

        val active = preferences.getBoolean(KEY_PENDING_SYNC_ACTIVE, false)
        val pendingTrigger = preferences.getString(KEY_PENDING_SYNC_TRIGGER, trigger) ?: trigger
        // The trigger is prefixed only for the displayed label. The pending label stays the
        // original trigger, so repeated retries do not nest. Example: a pending offhook retried
        // from boot shows boot: offhook and keeps offhook stored.
        return syncPhoneAutoEvent(
            context = context,
            active = active,
            stateLabel = "$trigger: $pendingTrigger",
            pendingLabel = pendingTrigger,
        )
    }

    /**
     * Posts the phone in-call state to each saved URL in turn until one returns 2xx.
     */
    fun syncPhoneAutoEvent(context: Context, active: Boolean, stateLabel: String, pendingLabel: String = stateLabel): String {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_BACKGROUND_SYNC_ENABLED, false)) {
            return storeResult(context, "Background sync disabled")
        }

        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, "") ?: ""
        val csrfToken = prefs.getString(KEY_CSRF_TOKEN, "") ?: ""
        val baseUrls = (prefs.getString(KEY_BASE_URLS, "") ?: "")
            .split("\n")
            .map { normalizeBaseUrl(it) }
            .filter { it.isNotEmpty() }

        if (sessionToken.isBlank() || csrfToken.isBlank() || baseUrls.isEmpty()) {
            return storeResult(context, "Missing Controller session")
        }

        // The pending flag is written before any network request, so a failed post leaves it set
        // for retryPendingSync.
        markPendingSync(context, active, pendingLabel)
        // A 75-second TTL is sent only while active; clearing sends an empty ttlSeconds value.
        val payload = formBody(
            mapOf(
                "source" to "phone",
                "active" to if (active) "1" else "0",
                "status" to "in_call",
                "reason" to if (active) "Call active" else "Call cleared",
                "ttlSeconds" to if (active) "75" else "",
            ),
        )

        var lastError = "No Controller URL available"
        for (baseUrl in baseUrls) {
            var connection: HttpURLConnection? = null
            try {
                connection = URL("$baseUrl/api/v1/auto/events").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Timeouts are 5 s to connect and 7 s to read per URL, so with several unreachable
                // URLs the call can block for their sum.
                connection.connectTimeout = 5000
                connection.readTimeout = 7000
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("X-Priteza-Session", sessionToken)
                connection.setRequestProperty("X-Priteza-CSRF", csrfToken)

                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload)
                }

                val responseCode = connection.responseCode
                if (responseCode in 200..299) {
                    // Success clears the pending flag and returns immediately, so later URLs are
                    // not contacted.
                    clearPendingSync(context)
                    return storeResult(
                        context,
                        if (active) "Synced In a Call from $stateLabel" else "Cleared In a Call",
                    )
                }

                lastError = "HTTP $responseCode from $baseUrl"
            } catch (error: Exception) {
                lastError = error.message ?: error.javaClass.simpleName
            } finally {
                // The finally block disconnects on every path, including the early return.
                connection?.disconnect()
            }
        }

        // Reached only when every URL failed; the pending flag stays set.
        return storeResult(context, "Sync failed: $lastError")
    }

    /**
     * Stores the state and label that retryPendingSync will resend.
     */
    private fun markPendingSync(context: Context, active: Boolean, stateLabel: String) {
        prefs(context)
            .edit()
            .putBoolean(KEY_PENDING_SYNC_DIRTY, true)
            .putBoolean(KEY_PENDING_SYNC_ACTIVE, active)
            .putString(KEY_PENDING_SYNC_TRIGGER, stateLabel)
            .apply()
    }

    /**
     * Only the dirty flag is cleared; the old active value and trigger remain but are ignored
     * while the flag is false.
     */
    private fun clearPendingSync(context: Context) {
        prefs(context)
            .edit()
            .putBoolean(KEY_PENDING_SYNC_DIRTY, false)
            .apply()
    }

    /**
     * Writes the message with the current time and returns it unchanged, letting callers store and
     * return the result in one expression.
     */
    fun storeResult(context: Context, result: String): String {
        prefs(context)
            .edit()
            .putString(KEY_LAST_SYNC_RESULT, result)
            .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
            .apply()
        return result
    }

    /**
     * Records the quick-status outcome with a timestamp and refreshes widgets.
     */
    private fun storeQuickStatusResult(
        context: Context,
        result: String,
        statusLabel: String = "",
        statusValue: Int = -1,
    ): String {
        val editor = prefs(context)
            .edit()
            .putString(KEY_LAST_QUICK_STATUS_RESULT, result)
            .putLong(KEY_LAST_QUICK_STATUS_AT, System.currentTimeMillis())

        // Label and value are updated only on success paths that pass them; failure messages leave
        // the last sent status intact.
        if (statusLabel.isNotBlank()) {
            editor.putString(KEY_LAST_QUICK_STATUS_LABEL, statusLabel)
        }

        // Values outside 0 to 3, including the default -1, are not stored.
        if (statusValue in 0..3) {
            editor.putInt(KEY_LAST_QUICK_STATUS_VALUE, statusValue)
        }

        editor.apply()
        PritezaStatusWidgetProvider.updateAllWidgets(context)
        return result
    }

    /**
     * True only when sync is enabled, both tokens are non-blank and at least one URL normalizes to
     * non-empty. These are the same conditions the sync methods check before posting.
     */
    fun controllerSessionReady(context: Context): Boolean {
        val prefs = prefs(context)
        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, "") ?: ""
        val csrfToken = prefs.getString(KEY_CSRF_TOKEN, "") ?: ""
        val baseUrls = (prefs.getString(KEY_BASE_URLS, "") ?: "")
            .split("\n")
            .map { normalizeBaseUrl(it) }
            .filter { it.isNotEmpty() }
        return prefs.getBoolean(KEY_BACKGROUND_SYNC_ENABLED, false) &&
            sessionToken.isNotBlank() &&
            csrfToken.isNotBlank() &&
            baseUrls.isNotEmpty()
    }

    /**
     * Judges the session link from cached reachability results without making any requests.
     */
    fun controllerSessionLinkActive(context: Context): Boolean {
        if (!controllerSessionReady(context)) {
            return false
        }

        val prefs = prefs(context)
        val savedBaseUrls = (prefs.getString(KEY_BASE_URLS, "") ?: "")
            .split("\n")
            .map { normalizeBaseUrl(it) }
            .filter { it.isNotEmpty() }
            .toSet()
        if (savedBaseUrls.isEmpty()) {
            return false
        }

        val results = try {
            JSONArray(prefs.getString(KEY_CONTROLLER_REACHABILITY_RESULTS, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        // No results at all means reachability is not in use, so a ready session counts as linked.
        if (results.length() == 0) {
            return true
        }

        val now = System.currentTimeMillis()
        var foundResultForTarget = false
        for (index in 0 until results.length()) {
            val result = results.optJSONObject(index) ?: continue
            val baseUrl = normalizeBaseUrl(result.optString("baseUrl", ""))
            // Results for URLs not in the saved session list are ignored.
            if (!savedBaseUrls.contains(baseUrl)) {
                continue
            }

            foundResultForTarget = true
            val lastCheckedAt = result.optLong("lastCheckedAt", 0L)
            // A result counts only if it is online and was checked within the last 120000 ms.
            // Example: online and checked 100 s ago counts as linked; checked 130 s ago does not.
            val isFresh = now - lastCheckedAt <= 120_000L
            if (result.optBoolean("online", false) && isFresh) {
                return true
            }
        }

        // If no result matched a saved URL, the link is assumed active. If some matched but none
        // were both fresh and online, it is reported inactive.
        return !foundResultForTarget
    }

    /**
     * Maps status names to the numeric values posted to the Controller; -1 signals an unknown
     * name.
     */
    private fun quickStatusValue(value: String): Int {
        return when (value) {
            "available" -> 0
            "busy" -> 1
            "focus" -> 2
            "auto" -> 3
            else -> -1
        }
    }

    private fun quickStatusLabel(context: Context, value: Int): String {
        return when (value) {
            0 -> quickAvailableLabel(context)
            1 -> quickBusyLabel(context)
            2 -> quickFocusLabel(context)
            3 -> "Auto"
            else -> "Status"
        }
    }

    /**
     * Collapses whitespace runs, lowercases each word, capitalizes its first character, and
     * truncates to 24 characters after joining. Example: '  deep   WORK ' becomes 'Deep Work';
     * empty input returns the fallback.
     */
    private fun formatStatusActionLabel(value: String, fallback: String): String {
        val normalized = value
            .trim()
            .replace(Regex("\\s+"), " ")
        if (normalized.isEmpty()) {
            return fallback
        }

        return normalized
            .split(" ")
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                val lower = word.lowercase(Locale.ROOT)
                lower.substring(0, 1).uppercase(Locale.ROOT) + lower.substring(1)
            }
            .take(24)
    }

    /**
     * After trimming, accepts exactly # plus six hex digits and uppercases the result; three-digit
     * or alpha forms fall back.
     */
    private fun normalizeHexColor(value: String, fallback: String): String {
        val trimmed = value.trim()
        return if (Regex("^#[0-9A-Fa-f]{6}$").matches(trimmed)) {
            trimmed.uppercase(Locale.ROOT)
        } else {
            fallback
        }
    }

    /**
     * The value is normalized against the default hex first, so parseColor nearly always receives
     * a valid string; the catch returns the supplied fallback if it throws.
     */
    private fun parseStoredColor(value: String, fallback: Int): Int {
        return try {
            Color.parseColor(normalizeHexColor(value, DEFAULT_QUICK_FOCUS_COLOR))
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Throws on non-2xx, so syncQuickStatusControl moves on to the next URL. Auto mode overrides
     * the numeric status and reports 3; a missing currentStatusValue reads as 0.
     */
    private fun readCurrentControllerStatusValue(baseUrl: String, sessionToken: String): Int {
        val connection = URL("$baseUrl/api/v1/status").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 1800
            connection.readTimeout = 2500
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Priteza-Session", sessionToken)

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IllegalStateException("HTTP $responseCode from $baseUrl")
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            if (json.optBoolean("autoModeActive", false)) {
                return 3
            }
            return json.optInt("currentStatusValue", 0)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Used as the reachability probe. The response counts only if it is 2xx and its JSON has
     * success true; otherwise an exception carries the reason into lastError.
     */
    private fun readControllerHello(baseUrl: String): JSONObject {
        val connection = URL("$baseUrl/api/v1/hello").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 1800
            connection.readTimeout = 2200
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IllegalStateException("HTTP $responseCode from $baseUrl")
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("success", false)) {
                throw IllegalStateException("Controller hello was not successful")
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the status code instead of throwing on non-2xx, leaving the decision to the caller;
     * only I/O errors throw.
     */
    private fun postControllerStatus(
        baseUrl: String,
        sessionToken: String,
        csrfToken: String,
        statusValue: Int,
    ): Int {
        val connection = URL("$baseUrl/api/v1/status").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 1800
            connection.readTimeout = 2500
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("X-Priteza-Session", sessionToken)
            connection.setRequestProperty("X-Priteza-CSRF", csrfToken)

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(
                    formBody(
                        mapOf(
                            "status" to statusValue.toString(),
                        ),
                    ),
                )
            }

            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun normalizeBaseUrl(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        if (trimmed.isEmpty()) {
            return ""
        }

        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "http://$trimmed"
        }
    }

    /**
     * URL-encodes each key and value as UTF-8 and joins the pairs with &; an empty value yields
     * key= with nothing after it.
     */
    private fun formBody(values: Map<String, String>): String {
        return values.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0; any other current value, such as a negative or larger
     * number from the Controller, restarts at 0.
     */
    private fun nextQuickStatusValue(currentStatusValue: Int): Int {
        return when (currentStatusValue) {
            0 -> 1
            1 -> 2
            2 -> 3
            else -> 0
        }
    }

    /**
     * Ringing counts as active along with offhook, so an incoming call is reported before it is
     * answered.
     */
    fun callIsActive(state: Int): Boolean {
        return state == TelephonyManager.CALL_STATE_OFFHOOK ||
            state == TelephonyManager.CALL_STATE_RINGING
    }

}
