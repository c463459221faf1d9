// Stand-in for React Native's ReactApplicationContext (the runtime cannot run on the JVM): a
// ContextWrapper whose JS modules keep each call made on them, since the JS side is not here.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** Each call made on a JS module, in order. */
    val jsCalls: MutableList<JSCall> = CopyOnWriteArrayList()

    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                jsCalls.add(JSCall(jsInterface, method.name, args?.toList().orEmpty()))
                null
            },
        )
}

data class JSCall(val module: Class<*>, val method: String, val args: List<Any?>)
