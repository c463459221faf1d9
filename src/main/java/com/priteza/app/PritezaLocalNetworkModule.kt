/*
 * Exposes two React Native calls that change which network the whole app process uses. Both
 * resolve with the same map shape built by result, where supported is always true. Failures are
 * reported through bound = false and a detail message rather than by rejecting the promise.
 */
package com.priteza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * Binds the app process to the first Wi-Fi network found, so local Controller
 * traffic goes over Wi-Fi, and clears that binding again.
 */
class PritezaLocalNetworkModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PritezaLocalNetwork"

  private fun connectivityManager(): ConnectivityManager? =
    reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

  private fun result(bound: Boolean, detail: String, networkName: String = ""): WritableMap {
    val map = Arguments.createMap()
    map.putBoolean("supported", true)
    map.putBoolean("bound", bound)
    map.putString("detail", detail)
    map.putString("networkName", networkName)
    return map
  }

  @ReactMethod
  fun bindToWifiNetwork(promise: Promise) {
    val manager = connectivityManager() ?: run {
      promise.resolve(result(false, "Android connectivity service is unavailable."))
      return
    }
    // Takes the first network whose capabilities include Wi-Fi transport and pairs it with the
    // string form of those capabilities. That string, not a network name, is what reaches
    // JavaScript as networkName. A network with null capabilities is skipped.
    val wifi = manager.allNetworks.firstNotNullOfOrNull { network ->
      val capabilities = manager.getNetworkCapabilities(network)
      network.takeIf { capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
        ?.let { capabilities.toString() }
        ?.let { network to it }
    }
    if (wifi == null) {
      promise.resolve(result(false, "No active Wi-Fi network is available for local Controller traffic."))
      return
    }
    promise.resolve(
      if (manager.bindProcessToNetwork(wifi.first)) {
        result(true, "Local Controller traffic is bound to Wi-Fi.", wifi.second)
      } else {
        result(false, "Android did not bind local Controller traffic to Wi-Fi.", wifi.second)
      }
    )
  }

  @ReactMethod
  fun clearNetworkBinding(promise: Promise) {
    val manager = connectivityManager() ?: run {
      promise.resolve(result(false, "Android connectivity service is unavailable."))
      return
    }
    // Passing null removes any process binding, so traffic follows the default network again. The
    // return value is not checked.
    manager.bindProcessToNetwork(null)
    promise.resolve(result(false, "Local Controller traffic binding cleared."))
  }
}
