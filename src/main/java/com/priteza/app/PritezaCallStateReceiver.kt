/*
 * Handles phone-state broadcasts only when phone-state permission and stored cellular detection
 * are both on and PritezaCallStateSync accepts the observed label. The active flag is stored at
 * once. The combined sync then runs on a new thread under goAsync, and finish sits in finally so
 * the broadcast always completes, even when the sync throws.
 */
package com.priteza.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

class PritezaCallStateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
    if (!PritezaCallStateSync.hasPhoneStatePermission(context) ||
      !PritezaCallStateSync.cellularDetectionEnabled(context)
    ) return
    val state = PritezaCallStateSync.callStateFromExtra(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
    val label = PritezaCallStateSync.callStateLabel(state)
    if (!PritezaCallStateSync.shouldHandleObservedState(context, label)) return

    PritezaCallStateSync.setCellularCallActive(context, PritezaCallStateSync.callIsActive(state))
    val result = goAsync()
    Thread {
      try {
        PritezaCallStateSync.syncCombinedCallState(context.applicationContext, label)
      } finally {
        result.finish()
      }
    }.start()
  }
}
