package com.priteza.app

import android.app.Application
import com.facebook.react.bridge.JSBridge
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.priteza.controller.PritezaControllerStandIn
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * Plays the JS app: reaches the modules through PritezaPackage over the bridge stand-in. Controller
 * stand-ins it starts are stopped after each test.
 */
class JsSide : ExternalResource() {
    val app: Application = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    private val bridge = JSBridge(context, listOf(PritezaPackage()))
    private val controllers = mutableListOf<PritezaControllerStandIn>()

    fun call(module: String, method: String, vararg args: Any?): Any? = bridge.call(module, method, *args)

    fun state(method: String, vararg args: Any?): ReadableMap = call("PritezaCallState", method, *args) as ReadableMap

    fun controller(port: Int = 0, session: String = SESSION): PritezaControllerStandIn =
        PritezaControllerStandIn(session, CSRF, port).also { controllers.add(it) }

    /** A URL on which nothing answers: a Controller that has gone away. */
    fun deadUrl(): String = controller().also { it.stop() }.baseUrl

    fun saveSession(vararg urls: String) =
        PritezaCallStateSync.saveControllerSession(app, urls.toList(), SESSION, CSRF, true, "")

    override fun after() {
        controllers.forEach { it.stop() }
    }

    companion object {
        const val SESSION = "session-token"
        const val CSRF = "csrf-token"

        /** Waits for work the app does on its own threads. */
        fun awaitUntil(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            assertTrue("condition not met within 10 s", condition())
        }
    }
}
