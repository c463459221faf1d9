package com.priteza.app

import android.app.Application
import com.facebook.react.bridge.JSBridge
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.robolectric.RuntimeEnvironment

/** Plays the JS app: reaches the modules through PritezaPackage over the bridge stand-in. */
class JsSide {
    val app: Application = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    private val bridge = JSBridge(context, listOf(PritezaPackage()))

    fun call(module: String, method: String, vararg args: Any?): Any? = bridge.call(module, method, *args)

    fun state(method: String, vararg args: Any?): ReadableMap = call("PritezaCallState", method, *args) as ReadableMap
}
