/*
 * Client for the recurring collections endpoints of the cloud service, tied to the signed-in cloud
 * identity and to one business that matches `scope`. `connect` records the current identity and
 * looks up that business, or `register` creates it. After that, `merchant`, `ledger`, `create` and
 * `action` send requests under that business's path through the private `call`. Each request
 * checks the closed flag, authorization and the identity both before and after the transport round
 * trip. `lock` drops the binding and cancels an HTTP request in flight, and `close` does the same
 * and then closes the transport for good.
 */
package com.welriro.nativeapp

import org.json.JSONException
import org.json.JSONObject

class NativeRecurringClient(
    private val cloud: NativeCloudClient,
    private val transport: NativeRecurringTransport,
    private val authorize: () -> Unit,
    private val scope: JSONObject,
    private val paidHeaders: () -> Map<String, String>,
) : AutoCloseable {
    private var boundAccount: String? = null
    private var business: JSONObject? = null
    private var closed = false

    /**
     * Returns a copy made by a string round trip, so callers cannot change the stored business.
     */
    fun business(): JSONObject? = business?.let { JSONObject(it.toString()) }

    private fun checked() {
        check(!closed)
        authorize()
        val current = checkNotNull(cloud.identity()) { "Sign in to the cloud account first." }
        // Before `connect`, `boundAccount` is null and any signed-in identity passes. After it,
        // switching accounts fails every call until the client is reconnected.
        require(boundAccount == null || boundAccount == current) { "The cloud account changed. Reopen collections." }
    }

    // Request and response bytes are zeroed once the call is done.
    private fun call(path: String, body: JSONObject? = null, paid: Boolean = false): JSONObject {
        // The check runs again at 34 and 38, so a close or account switch while the request is in
        // flight stops its result from being returned.
        checked()
        val payload = body?.toString()?.toByteArray()
        val headers = if (paid) paidHeaders().toMutableMap() else mutableMapOf()
        if (payload != null) headers["Content-Type"] = "application/json"
        try {
            checked()
            val response = cloud.withAuthenticatedToken {
                transport.request("/native/v1$path", if (body == null) "GET" else "POST", it, payload, headers)
            }
            checked()
            return try {
                val json = response.json()
                // A non-2xx reply becomes a failure that carries the server's "error" text, or a
                // fallback message. The finally block still zeroes the body.
                if (response.status !in 200..299) {
                    throw NativeCloudFailure(
                        json.optString("error", "Collections request was not confirmed. Refresh before retrying."),
                        response.status,
                    )
                }
                json
            } finally {
                response.body.fill(0)
            }
        } finally {
            payload?.fill(0)
        }
    }

    fun connect(): JSONObject? {
        checked()
        // The identity is bound before the first call, so the checks inside `call` compare against
        // it.
        boundAccount = cloud.identity()
        val businesses = call("/businesses").getJSONArray("businesses")
        // More than 50 businesses, or more than one exact scope match at 63, is rejected rather
        // than guessed at.
        require(businesses.length() <= 50)
        val found = (0 until businesses.length()).map { businesses.getJSONObject(it) }
        val exact = found.filter { NativeRecurringProtocol.sameScope(it.getJSONObject("scope"), scope) }
        require(exact.size <= 1)
        business = exact.firstOrNull()?.let { NativeRecurringProtocol.business(it, scope) }
        return business()
    }

    /**
     * `ledger`, `create`, `action` and `merchant` all fail here until `connect` or `register` has
     * set a business.
     */
    private fun path(): String = "/businesses/${business?.getString("id") ?: error("Register this branch’s collections business first.")}"

    fun register(name: String, support: String): JSONObject {
        business = NativeRecurringProtocol.business(
            call("/businesses", JSONObject().put("scope", scope).put("name", name).put("support", support), true),
            scope,
        )
        return business()!!
    }

    fun merchant(details: JSONObject): JSONObject {
        business = try {
            NativeRecurringProtocol.business(call("${path()}/connection", details, true), scope)
        } finally {
            // The secret fields are removed from the caller's object whether the call succeeds or
            // throws.
            details.remove("merchant_key")
            details.remove("passphrase")
        }
        return business()!!
    }

    fun ledger(): JSONObject {
        val response = call("${path()}/ledger")
        // The embedded business is passed through the protocol checks only. The stored business is
        // not updated.
        NativeRecurringProtocol.business(response.getJSONObject("business"), scope)
        return response
    }

    @Throws(JSONException::class)
    fun create(draft: JSONObject): JSONObject {
        val response = call("${path()}/mandates", NativeRecurringProtocol.schedule(draft), true)
        NativeRecurringProtocol.mandate(response.getString("id"))
        // An absent "business" field reads as an empty string, which fails this match.
        require(response.optString("business") == business?.getString("id"))
        return response
    }

    @Throws(JSONException::class)
    fun action(mandate: String, action: String, input: JSONObject): JSONObject {
        // Only "link" sends paid headers, and only its returned URL is checked at 110.
        require(action in setOf("link", "pause", "resume", "cancel", "refresh", "allocate"))
        val response = call(
            "${path()}/mandates/${NativeRecurringProtocol.mandate(mandate)}/$action",
            input,
            action == "link",
        )
        if (action == "link") NativeRecurringProtocol.consentUrl(response.getString("url"))
        return response
    }

    /**
     * `closed` is left false, so `connect` can bind again after a lock.
     */
    fun lock() {
        business = null
        boundAccount = null
        (transport as? NativeRecurringHttp)?.cancel()
    }

    override fun close() {
        closed = true
        lock()
        (transport as? AutoCloseable)?.close()
    }
}
