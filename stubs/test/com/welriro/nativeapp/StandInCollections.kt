// Stands in for the hosted recurring collections service (NativeRecurringHttp, at NativeRecurringProtocol's endpoint),
// which can't be had: over HTTPS on 127.0.0.1, behind the cloud stand-in's sign-in, it answers the service status and
// each account's collections businesses; registering one needs the paid headers of a licence that verifies against the
// production key (checked with NativeLicenseProtocol), so it is refused otherwise. It holds no mandates.
package com.welriro.nativeapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** [account] tells which cloud account an Authorization header is signed in to (StandInCloud.account). */
class StandInCollections(private val account: (String?) -> String?) : AutoCloseable {
    private val businesses = HashMap<String, MutableList<JSONObject>>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(StandInTls.server())
        createContext("$BASE/native/v1/", ::handle)
        start()
    }

    /** The base address to give the app (its native.collections.endpoint setting). */
    val endpoint: String get() = "https://127.0.0.1:${server.address.port}$BASE"

    /** Requests received, answered or not. */
    val requests = AtomicInteger()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            requests.incrementAndGet()
            val body = exchange.requestBody.readBytes()
            val (status, reply) = try {
                synchronized(this) { answer(exchange, body) }
            } catch (error: Exception) {
                400 to JSONObject().put("error", error.message ?: "Invalid collections request.")
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun answer(exchange: HttpExchange, body: ByteArray): Pair<Int, JSONObject> {
        val email = account(exchange.requestHeaders.getFirst("Authorization"))
            ?: return 401 to JSONObject().put("error", "Sign in to cloud again.")
        val owned = businesses.getOrPut(email) { mutableListOf() }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path.removePrefix("$BASE/native/v1")}") {
            "GET /status" -> 200 to JSONObject().put("service", "recurring-collections").put("mode", "SANDBOX")
                .put("businesses", owned.size)
            "GET /businesses" -> 200 to JSONObject().put("businesses", JSONArray(owned))
            "POST /businesses" -> {
                val request = JSONObject(String(body, Charsets.UTF_8))
                val scope = request.getJSONObject("scope")
                val entitlement = exchange.requestHeaders.getFirst("X-IVB-Entitlement")
                val installation = exchange.requestHeaders.getFirst("X-IVB-Installation")
                val refusal = if (entitlement == null || installation == null) "A signed subscription is required." else runCatching {
                    NativeLicenseProtocol().verify(entitlement, scope.getString("tenant_id"), installation, System.currentTimeMillis(), 0)
                }.exceptionOrNull()?.message
                if (refusal != null) return 403 to JSONObject().put("error", refusal)
                val id = "BUS-" + ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
                val business = JSONObject().put("id", id).put("scope", scope).put("name", request.getString("name"))
                    .put("support", request.getString("support")).put("mode", "SANDBOX")
                owned += business
                200 to business
            }
            else -> 404 to JSONObject().put("error", "No collections business is registered at this address.")
        }
    }

    private companion object {
        const val BASE = "/api/recurring"
    }
}
