/*
 * Requests a complimentary organisation licence from the cloud, validates the offer and passes its
 * signed token to the install callback. acquire binds the signed-in account, reads the current
 * epoch, then repeats check(generation, account) before sending, after receiving, before
 * installing and after installing. A lock, close or account switch from another thread therefore
 * aborts a running acquire at its next checkpoint. lock bumps the epoch, clears the binding and
 * cancels an in-flight HTTP call, and close also marks the client closed and closes the transport.
 * Request and response bytes are zeroed in finally blocks.
 */
package com.welriro.nativeapp

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class NativeOrganizationLicenseClient(
    private val cloud: NativeCloudClient,
    private val transport: NativeOrganizationLicenseTransport,
    private val authorize: () -> Unit,
    scope: JSONObject,
    private val installation: String,
    private val install: (String) -> JSONObject
) : AutoCloseable {
    /**
     * Built and validated once, so a bad scope or installation id makes the constructor throw
     * rather than acquire.
     */
    private val request = NativeOrganizationLicenseProtocol.request(scope, installation)
    /**
     * Each lock increments this, and an acquire that read an older value fails at its next check.
     */
    private val epoch = AtomicLong()
    @Volatile private var closed = false
    /**
     * Null until the first acquire, and lock resets it so a later acquire can bind a different
     * account.
     */
    private var boundAccount: String? = null

    /**
     * Throws IllegalStateException if the client was locked or closed since generation was read,
     * then reauthorizes and throws IllegalArgumentException if the identity is no longer account.
     */
    private fun check(generation: Long, account: String) {
        check(!closed && epoch.get() == generation) {
            "Organisation licence access was locked."
        }
        authorize()
        require(cloud.identity() == account) { "The cloud account changed. Sign in again." }
    }

    fun acquire(): JSONObject {
        check(!closed) { "Check failed." }
        authorize()
        val account = checkNotNull(cloud.identity()) {
            "Sign in to your organisation cloud account first."
        }
        // The let is skipped when nothing is bound yet, and also runs on either result, so the
        // account is stored after every passing check.
        boundAccount?.let {
            require(it == account) { "The organisation cloud account changed. Reopen licence settings." }
        }.also { boundAccount = account }
        val generation = epoch.get()
        check(generation, account)
        val payload = request.toString().toByteArray(Charsets.UTF_8)
        var source: NativeCloudResponse? = null
        try {
            val response = cloud.withAuthenticatedToken { token ->
                check(generation, account)
                transport.request(token, payload).also { source = it }
            }
            // The body is capped at MAX_RESPONSE bytes before parsing and zeroed whether the
            // checks and parse succeed or throw.
            val value = try {
                check(generation, account)
                require(response.body.size <= NativeOrganizationLicenseProtocol.MAX_RESPONSE)
                response.json()
            } finally {
                response.body.fill(0)
            }
            // For a non-2xx status the server's error text, cut to 600 characters, becomes the
            // failure message, with a fixed message when the field is absent.
            if (response.status !in 200..299) {
                throw NativeCloudFailure(
                    value.optString(
                        "error",
                        "The organisation licence was not confirmed. No local plan was changed."
                    ).take(600),
                    response.status
                )
            }
            val offer = NativeOrganizationLicenseProtocol.offer(
                value,
                request.getJSONObject("scope"),
                installation
            )
            check(generation, account)
            val token = offer.getJSONObject("entitlement").getString("token")
            // Install only after the request epoch and account binding have been reconfirmed.
            val entitlement = install(token)
            check(generation, account)
            // Fields come from the validated offer and the installed entitlement, while the
            // environment and charged flag are fixed values.
            return JSONObject()
                .put("organization", offer.getString("organization"))
                .put("plan", entitlement.getString("plan"))
                .put("license_mode", entitlement.getString("license_mode"))
                .put("expires_at", entitlement.getString("expires_at"))
                .put("refresh_after", entitlement.getString("refresh_after"))
                .put("organization_expires_at", offer.getString("organization_expires_at"))
                .put("provider_environment", "SANDBOX")
                .put("charged", false)
        } finally {
            payload.fill(0)
            // source covers a transport response whose body is still held when
            // withAuthenticatedToken throws before response is assigned.
            source?.body?.fill(0)
        }
    }

    fun lock() {
        epoch.incrementAndGet()
        boundAccount = null
        (transport as? NativeOrganizationLicenseHttp)?.cancel()
    }

    override fun close() {
        closed = true
        lock()
        (transport as? AutoCloseable)?.close()
    }
}
