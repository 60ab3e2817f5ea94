// Stands in for the organisation licence service (NativeOrganizationLicenseHttp's POST to NativeOrganizationLicenseProtocol's
// endpoint), which can't be had: over HTTPS on 127.0.0.1, behind the cloud stand-in's sign-in, it reads each licence request
// and refuses it (HTTP 403 with a JSON error). It issues no licence.
package com.welriro.nativeapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** [account] tells which cloud account an Authorization header is signed in to (StandInCloud.account). */
class StandInOrganizationLicence(private val account: (String?) -> String?) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(StandInTls.server())
        createContext(PATH, ::handle)
        start()
    }

    /** The address to give the app (its native.organization.endpoint setting). */
    val endpoint: String get() = "https://127.0.0.1:${server.address.port}$PATH"

    /** Licence requests from signed-in accounts, all refused. */
    val refused = AtomicInteger()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes()
            val (status, error) = when {
                exchange.requestMethod != "POST" || exchange.requestURI.path != PATH -> 404 to "Unknown licence route."
                account(exchange.requestHeaders.getFirst("Authorization")) == null -> 401 to "Sign in to cloud again."
                else -> runCatching {
                    val request = JSONObject(String(body, Charsets.UTF_8))
                    require(request.getInt("version") == 1 && request.getString("installation_id").startsWith("INSTALL-"))
                    request.getJSONObject("scope").getString("tenant_id")
                    refused.incrementAndGet()
                    403 to "No organisation licence is available for this account."
                }.getOrElse { 400 to "Invalid organisation licence request." }
            }
            val reply = JSONObject().put("error", error).toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.write(reply)
        } finally {
            exchange.close()
        }
    }

    private companion object {
        const val PATH = "/api/native-license/native/v1/organization-license"
    }
}
