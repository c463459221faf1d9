/*
 * Calls the PritezaLocalNetwork module through JsSide by name, as JS would. It checks each reply
 * against the ConnectivityManager's process binding in three cases: bound to a Wi-Fi network,
 * cleared, and refused once no network is left.
 */
package com.priteza.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PritezaLocalNetworkModuleTest {
    @get:Rule
    val js = JsSide()
    private val connectivity = js.app.getSystemService(ConnectivityManager::class.java)!!

    private fun network(method: String) = js.call("PritezaLocalNetwork", method) as ReadableMap

    @Test
    fun bindsToTheWifiNetworkWhenOneExistsAndClearsTheBinding() {
        // Robolectric's phone starts with a Wi-Fi network beside the mobile one.
        val bound = network("bindToWifiNetwork")
        assertTrue(bound.getBoolean("bound"))
        val wifi = connectivity.boundNetworkForProcess!!
        assertTrue(connectivity.getNetworkCapabilities(wifi)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
        // The reply names the network by the text of its capabilities.
        assertEquals(connectivity.getNetworkCapabilities(wifi).toString(), bound.getString("networkName"))

        assertEquals(false, network("clearNetworkBinding").getBoolean("bound"))
        assertNull(connectivity.boundNetworkForProcess)

        // With every network removed there is no Wi-Fi to bind, and the module is expected to
        // reply unbound with a reason rather than fail.
        shadowOf(connectivity).clearAllNetworks()
        val noWifi = network("bindToWifiNetwork")
        assertEquals(false, noWifi.getBoolean("bound"))
        assertEquals("No active Wi-Fi network is available for local Controller traffic.", noWifi.getString("detail"))
    }
}
