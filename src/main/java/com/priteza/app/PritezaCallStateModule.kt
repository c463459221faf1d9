/*
 * Bridges Android cellular call-state tracking and a set of stored preferences to React Native.
 * Most exposed methods either change state through PritezaCallStateSync or open a settings screen,
 * then resolve with a freshly built snapshot map, so JavaScript sees the combined stored and live
 * state right after each change. Live cellular state arrives in two ways: getCurrentState polls
 * it, and the listener that startMonitoring registers pushes it through handleCallState, which
 * also emits a PritezaCallStateChanged event. The listener fields, lastState and monitoring are
 * shared by startMonitoring, stopMonitoring and the callbacks, and stopMonitoring can only
 * unregister what startMonitoring registered.
 */
package com.priteza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.Executor

class PritezaCallStateModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Only one of these two is set at a time: the legacy listener below Android S, the
   * TelephonyCallback from S on. stopMonitoring reads them to unregister.
   */
  private var phoneStateListener: PhoneStateListener? = null
  private var telephonyCallback: TelephonyCallback? = null
  /**
   * Last cellular state seen, as a TelephonyManager CALL_STATE_* int. It stays idle until
   * getCurrentState (with permission), startMonitoring or a callback updates it.
   */
  private var lastState = TelephonyManager.CALL_STATE_IDLE
  /**
   * True only after a listener was registered. It is cleared by stopMonitoring, by a
   * SecurityException during registration, or when startMonitoring finds no service or no
   * permission.
   */
  private var monitoring = false

  override fun getName(): String = "PritezaCallState"

  /**
   * Null when no TelephonyManager can be obtained, which the snapshot reports as supported =
   * false.
   */
  private fun telephonyManager(): TelephonyManager? =
    reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

  /**
   * Built fresh on each call. Apart from "state" and "monitoring", every field is read from
   * PritezaCallStateSync at call time.
   */
  private fun currentSnapshot(): WritableMap {
    val map = Arguments.createMap()
    map.putBoolean("supported", telephonyManager() != null)
    map.putBoolean("permissionGranted", PritezaCallStateSync.hasPhoneStatePermission(reactContext))
    map.putBoolean("notificationPermissionGranted", PritezaCallStateSync.hasNotificationPermission(reactContext))
    map.putBoolean("monitoring", monitoring)
    map.putString("state", PritezaCallStateSync.callStateLabel(lastState))
    map.putBoolean("cellularDetectionEnabled", PritezaCallStateSync.cellularDetectionEnabled(reactContext))
    map.putBoolean("cellularActive", PritezaCallStateSync.cellularCallActive(reactContext))
    // Reported as a constant: unlike cellular support, it does not depend on any system service.
    map.putBoolean("appCallDetectionSupported", true)
    map.putBoolean("notificationAccessGranted", PritezaCallStateSync.notificationAccessGranted(reactContext))
    map.putBoolean("batteryOptimizationsIgnored", PritezaCallStateSync.batteryOptimizationsIgnored(reactContext))
    map.putBoolean("appCallDetectionEnabled", PritezaCallStateSync.appCallDetectionEnabled(reactContext))
    map.putBoolean("appCallActive", PritezaCallStateSync.appCallActive(reactContext))
    map.putString("appCallSourceLabel", PritezaCallStateSync.appCallSourceLabel(reactContext))
    map.putBoolean("active", PritezaCallStateSync.combinedCallActive(reactContext))
    map.putBoolean("backgroundSyncEnabled", PritezaCallStateSync.backgroundSyncEnabled(reactContext))
    map.putBoolean("foregroundServiceEnabled", PritezaCallStateSync.callDetectionShouldStayAlive(reactContext))
    map.putBoolean("foregroundServiceRunning", PritezaCallStateSync.foregroundServiceRunning(reactContext))
    map.putString("foregroundServiceError", PritezaCallStateSync.foregroundServiceError(reactContext))
    map.putBoolean("quickStatusControlsEnabled", PritezaCallStateSync.quickStatusControlsEnabled(reactContext))
    map.putBoolean("floatingStatusControlsEnabled", PritezaCallStateSync.floatingStatusControlsEnabled(reactContext))
    map.putBoolean("floatingStatusControlsPermissionGranted", PritezaCallStateSync.overlayPermissionGranted(reactContext))
    map.putBoolean("homeWidgetControlsEnabled", PritezaCallStateSync.homeWidgetControlsEnabled(reactContext))
    map.putString("homeWidgetLayoutMode", PritezaCallStateSync.homeWidgetLayoutMode(reactContext))
    map.putString("lastQuickStatusResult", PritezaCallStateSync.lastQuickStatusResult(reactContext))
    // Timestamps are converted to Double because WritableMap has no long setter. A Long up to 2^53
    // converts without loss.
    map.putDouble("lastQuickStatusAt", PritezaCallStateSync.lastQuickStatusAt(reactContext).toDouble())
    map.putBoolean("pendingBackgroundSync", PritezaCallStateSync.pendingSyncDirty(reactContext))
    map.putBoolean("pendingBackgroundSyncActive", PritezaCallStateSync.pendingSyncActive(reactContext))
    map.putString("lastBackgroundSyncResult", PritezaCallStateSync.lastSyncResult(reactContext))
    map.putDouble("lastBackgroundSyncAt", PritezaCallStateSync.lastSyncAt(reactContext).toDouble())
    return map
  }

  /**
   * Runs callbacks on the main thread. From Android P it uses the context's own main executor, and
   * otherwise a wrapper that posts to a main-looper Handler.
   */
  private fun mainExecutor(): Executor =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      reactContext.mainExecutor
    } else {
      val handler = Handler(Looper.getMainLooper())
      Executor { command -> handler.post(command) }
    }

  /**
   * Called by either listener type on each state change. lastState is set first so the snapshot
   * emitted at the end carries the new state. The method then stores whether a call is active and
   * the observed label, and pushes the whole snapshot to JavaScript, not just the state.
   */
  private fun handleCallState(state: Int) {
    lastState = state
    PritezaCallStateSync.setCellularCallActive(reactContext, PritezaCallStateSync.callIsActive(state))
    PritezaCallStateSync.recordObservedState(reactContext, PritezaCallStateSync.callStateLabel(state))
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("PritezaCallStateChanged", currentSnapshot())
  }

  @ReactMethod
  fun getCurrentState(promise: Promise) {
    // Without phone-state permission the live state is not read, so lastState keeps its previous
    // value and the stored active flag is left untouched.
    if (PritezaCallStateSync.hasPhoneStatePermission(reactContext)) {
      var state = TelephonyManager.CALL_STATE_IDLE
      try {
        // A null manager also yields idle.
        state = telephonyManager()?.callState ?: TelephonyManager.CALL_STATE_IDLE
      } catch (_: SecurityException) {
        // Treat a denied read as idle.
      }
      lastState = state
      PritezaCallStateSync.setCellularCallActive(reactContext, PritezaCallStateSync.callIsActive(lastState))
    }
    // Runs whether or not the state was read, so PritezaCallStateSync reconciles the foreground
    // service before the snapshot reports foregroundServiceRunning.
    PritezaCallStateSync.reconcileForegroundService(reactContext)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun saveControllerSession(
    baseUrls: ReadableArray,
    sessionToken: String,
    csrfToken: String,
    enabled: Boolean,
    focusStatusLabel: String,
    controllerLabel: String,
    promise: Promise
  ) {
    // Null array entries are dropped, so ["a", null, "b"] is stored as two URLs.
    val urls = mutableListOf<String>()
    for (index in 0 until baseUrls.size()) {
      baseUrls.getString(index)?.let { urls.add(it) }
    }
    PritezaCallStateSync.saveControllerSession(
      reactContext,
      urls,
      sessionToken,
      csrfToken,
      enabled,
      focusStatusLabel,
      controllerLabel
    )
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setBackgroundSyncEnabled(enabled: Boolean, promise: Promise) {
    PritezaCallStateSync.setBackgroundSyncEnabled(reactContext, enabled)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setCellularCallDetectionEnabled(enabled: Boolean, promise: Promise) {
    PritezaCallStateSync.setCellularDetectionEnabled(reactContext, enabled)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setAppCallDetectionEnabled(enabled: Boolean, promise: Promise) {
    PritezaCallStateSync.setAppCallDetectionEnabled(reactContext, enabled)
    // Active calls are refreshed only when the feature is being switched on and notification
    // access exists. Turning it off skips the refresh.
    if (enabled && PritezaCallStateSync.notificationAccessGranted(reactContext)) {
      PritezaAppCallNotificationListener.refreshActiveCalls()
    }
    PritezaCallStateSync.reconcileForegroundService(reactContext)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setQuickStatusControlsEnabled(enabled: Boolean, promise: Promise) {
    PritezaCallStateSync.setQuickStatusControlsEnabled(reactContext, enabled)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setFloatingStatusControlsEnabled(enabled: Boolean, promise: Promise) {
    PritezaCallStateSync.setFloatingStatusControlsEnabled(reactContext, enabled)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setHomeWidgetControlsEnabled(enabled: Boolean, promise: Promise) {
    PritezaCallStateSync.setHomeWidgetControlsEnabled(reactContext, enabled)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun setHomeWidgetLayoutMode(mode: String, promise: Promise) {
    PritezaCallStateSync.setHomeWidgetLayoutMode(reactContext, mode)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun saveQuickStatusLabels(
    availableStatusLabel: String,
    busyStatusLabel: String,
    focusStatusLabel: String,
    focusStatusColor: String,
    promise: Promise
  ) {
    PritezaCallStateSync.saveQuickStatusLabels(
      reactContext,
      availableStatusLabel,
      busyStatusLabel,
      focusStatusLabel,
      focusStatusColor
    )
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun openAppCallNotificationSettings(promise: Promise) {
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
    // context, not from an Activity.
    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
      reactContext.startActivity(intent)
    } catch (_: Exception) {
      // Falls back to the top-level settings screen if starting the listener-settings screen
      // throws.
      reactContext.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun openAppBatterySettings(promise: Promise) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      data = Uri.parse("package:${reactContext.packageName}")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Tried in order: this app's details page, then the system battery optimization list, then the
    // top-level settings screen. Each step runs only if the one before it threw.
    try {
      reactContext.startActivity(intent)
    } catch (_: Exception) {
      try {
        reactContext.startActivity(
          Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (_: Exception) {
        reactContext.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun openFloatingStatusControlSettings(promise: Promise) {
    // Opens the overlay permission page for this package, with the app details page as the
    // fallback.
    val overlayIntent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${reactContext.packageName}")
    ).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
      reactContext.startActivity(overlayIntent)
    } catch (_: Exception) {
      reactContext.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
          data = Uri.parse("package:${reactContext.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      )
    }
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun clearControllerSession(promise: Promise) {
    PritezaCallStateSync.clearControllerSession(reactContext)
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun saveControllerReachabilityDevices(devicesJson: String, promise: Promise) {
    // Resolves with whatever PritezaCallStateSync returns for the saved JSON, not with the
    // snapshot.
    promise.resolve(PritezaCallStateSync.saveControllerReachabilityDevices(reactContext, devicesJson))
  }

  @ReactMethod
  fun getControllerReachability(promise: Promise) {
    promise.resolve(PritezaCallStateSync.controllerReachabilityResults(reactContext))
  }

  @ReactMethod
  fun refreshControllerReachability(promise: Promise) {
    // The refresh runs on a new thread so this bridge call returns at once, and the promise is
    // resolved from that thread. If the refresh throws, the promise still resolves, with the
    // stored reachability results instead of a rejection.
    Thread {
      try {
        promise.resolve(PritezaCallStateSync.refreshControllerReachability(reactContext, "app request"))
      } catch (_: Exception) {
        promise.resolve(PritezaCallStateSync.controllerReachabilityResults(reactContext))
      }
    }.start()
  }

  @ReactMethod
  fun startMonitoring(promise: Promise) {
    val manager = telephonyManager()
    // Without a telephony service or phone-state permission nothing is registered, and monitoring
    // is forced off.
    if (manager == null || !PritezaCallStateSync.hasPhoneStatePermission(reactContext)) {
      monitoring = false
      promise.resolve(currentSnapshot())
      return
    }
    // When already monitoring, return early so a second listener is never registered on top of the
    // first.
    if (monitoring) {
      promise.resolve(currentSnapshot())
      return
    }

    try {
      // Read before registering so the snapshot and the stored active flag reflect a call already
      // in progress, not only later changes.
      lastState = manager.callState
      // TelephonyCallback exists only from Android S. Older versions use the deprecated
      // PhoneStateListener with LISTEN_CALL_STATE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
          override fun onCallStateChanged(state: Int) {
            handleCallState(state)
          }
        }
        telephonyCallback = callback
        manager.registerTelephonyCallback(mainExecutor(), callback)
      } else {
        val listener = object : PhoneStateListener() {
          override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            handleCallState(state)
          }
        }
        phoneStateListener = listener
        @Suppress("DEPRECATION")
        manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
      }
      monitoring = true
      // Starting monitoring also turns on the stored cellular detection flag, which
      // PritezaCallStateReceiver checks before it handles broadcasts.
      PritezaCallStateSync.setCellularDetectionEnabled(reactContext, true)
      PritezaCallStateSync.setCellularCallActive(reactContext, PritezaCallStateSync.callIsActive(lastState))
    } catch (_: SecurityException) {
      monitoring = false
    }
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun stopMonitoring(promise: Promise) {
    val manager = telephonyManager()
    // Passing LISTEN_NONE stops all updates for that listener.
    val legacyListener = phoneStateListener
    if (legacyListener != null && manager != null) {
      @Suppress("DEPRECATION")
      manager.listen(legacyListener, PhoneStateListener.LISTEN_NONE)
    }
    phoneStateListener = null

    // The version check guards the TelephonyCallback API, which older Android does not have.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val callback = telephonyCallback
      if (callback != null && manager != null) {
        manager.unregisterTelephonyCallback(callback)
      }
    }
    // Both fields and monitoring are cleared even when the manager is missing, so a later
    // startMonitoring registers afresh.
    telephonyCallback = null
    // The stored cellular detection flag is left as it is here.
    monitoring = false
    promise.resolve(currentSnapshot())
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by React Native's event emitter interface.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by React Native's event emitter interface.
  }
}
