// Stand-in for the Priteza Controller, the room's status device on the local network, which is not
// here. A JDK HttpServer on loopback answers the four endpoints the app calls and keeps real state:
// the status, auto mode, each source's in-call state until it is cleared or its ttl runs out, and
// the last event. Every endpoint but hello needs the session token; changes need the CSRF token too.
package com.priteza.controller

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PritezaControllerStandIn(
    private val sessionToken: String,
    private val csrfToken: String,
    port: Int = 0,
    private val name: String = "Priteza Controller",
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val inCallUntil = ConcurrentHashMap<String, Long>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    @Volatile
    var currentStatusValue = 0
        private set

    @Volatile
    var autoModeActive = false
        private set

    @Volatile
    var lastEvent: Map<String, String> = emptyMap()
        private set

    init {
        server.createContext("/api/v1/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun inCall(source: String): Boolean = (inCallUntil[source] ?: 0L) > System.currentTimeMillis()

    fun stop() {
        server.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val headers = exchange.requestHeaders
        val (code, body) = when {
            route == "GET /api/v1/hello" -> 200 to JSONObject().put("success", true).put("name", name)
            headers.getFirst("X-Priteza-Session") != sessionToken -> 401 to failure("Session required")
            route == "GET /api/v1/status" -> 200 to statusJson()
            headers.getFirst("X-Priteza-CSRF") != csrfToken -> 403 to failure("CSRF token required")
            route == "POST /api/v1/status" -> setStatus(form(exchange))
            route == "POST /api/v1/auto/events" -> autoEvent(form(exchange))
            else -> 404 to failure("Not found")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun setStatus(form: Map<String, String>): Pair<Int, JSONObject> {
        when (val status = form["status"]?.toIntOrNull()) {
            0, 1, 2 -> {
                currentStatusValue = status
                autoModeActive = false
            }
            3 -> autoModeActive = true
            else -> return 400 to failure("Unknown status")
        }
        return 200 to statusJson()
    }

    private fun autoEvent(form: Map<String, String>): Pair<Int, JSONObject> {
        val source = form["source"].orEmpty()
        if (source.isBlank()) {
            return 400 to failure("Source required")
        }
        lastEvent = form
        if (form["active"] == "1") {
            val ttlSeconds = form["ttlSeconds"]?.toLongOrNull()
            inCallUntil[source] = ttlSeconds?.let { System.currentTimeMillis() + it * 1000 } ?: Long.MAX_VALUE
        } else {
            inCallUntil.remove(source)
        }
        return 200 to JSONObject().put("success", true).put("inCall", inCall(source))
    }

    private fun statusJson(): JSONObject = JSONObject()
        .put("success", true)
        .put("currentStatusValue", currentStatusValue)
        .put("autoModeActive", autoModeActive)

    private fun failure(message: String): JSONObject = JSONObject().put("success", false).put("error", message)

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.bufferedReader(Charsets.UTF_8).readText()
            .split("&")
            .filter { it.contains("=") }
            .associate { pair ->
                val (key, value) = pair.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
}
