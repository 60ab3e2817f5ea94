/*
 * Manages one device's connection to a paired shop host on the local network. It keeps a single
 * JSON state (pairing, operation log, pending sign-out) that is loaded from the vault and
 * rewritten through persist. A companion map lets only one open client hold a profile at a time,
 * and persist refuses writes from a client that is closed or no longer registered. Callers pair,
 * or reuse a stored pairing, then log in to obtain the in-memory actor and scope before reads or
 * writes. Writes go through submitIntent, which records an unconfirmed entry before posting and
 * settles it in finish; settled entries past a threshold move to the archive.
 */
package com.welriro.nativeapp

import android.content.Context
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Native shop-host implementation with a persisted, idempotent operation log. */
class NativeLanClient(
    context: Context,
    private val profileId: String,
) : NativeBusinessClient {
    /**
     * One transport serves every host call; cancel, disconnect and close all close it.
     */
    private val transport = NativeLanTransport()

    init {
        // Property initializers and init blocks run in declaration order, so an invalid profile id
        // fails here before the vault or archive is created for it.
        require(Regex("[A-Za-z0-9_.:-]{1,100}").matches(profileId))
    }

    /**
     * Both stores are keyed by the profile id and use the application context rather than the
     * caller's context.
     */
    private val vault = LanVault(context.applicationContext, profileId)
    private val archive = LanReceiptArchive(context.applicationContext, profileId, vault)
    /**
     * Volatile because close sets this without taking either lock, and persist and the sign-in
     * checks must see the change.
     */
    @Volatile
    private var closed = false
    /**
     * Actor and scope exist only in memory and are never persisted; every path that suspects the
     * session is stale sets both to null, which makes signedIn fail until login runs again.
     */
    private var actor: JSONObject? = null
    private var scope: String? = null
    /**
     * Most updates build a copy, persist it and only then assign it here, so a failed vault write
     * leaves the previous state in memory.
     */
    private var state: JSONObject

    init {
        // Holding the registry lock, a profile whose registered client is closed or already
        // collected can be reopened; a live open one makes construction fail.
        state = synchronized(activeClients) {
            val existing = activeClients[profileId]?.get()
            if (existing?.closed == false) {
                throw IllegalStateException(
                    "This shop is already open in another native app session. Close that session before reopening it.",
                )
            }
            // The vault is read before registration, so if reading throws, this client never
            // enters the registry.
            val stored = vault.read()
            activeClients[profileId] = WeakReference(this)
            stored
        }
    }

    /**
     * The open and still-registered check and the write share the registry lock, so a closed or
     * replaced client cannot overwrite the vault of the client that now owns the profile.
     */
    private fun persist(value: JSONObject) {
        synchronized(activeClients) {
            val current = activeClients[profileId]?.get()
            if (!closed && current === this) {
                vault.write(value)
            } else {
                throw IllegalStateException(
                    "This shop session was closed; its original operation remains available for recovery.",
                )
            }
        }
    }

    /**
     * Returns a deep copy with device_token removed, so callers never receive the secret or a
     * reference into live state.
     */
    override fun pairing(): JSONObject? =
        state.optJSONObject("pairing")?.let { JSONObject(it.toString()).apply { remove("device_token") } }

    /**
     * Returns a copy, so callers cannot alter the signed-in profile.
     */
    override fun session(): JSONObject? =
        actor?.let { JSONObject(it.toString()) }

    /**
     * True only when a pairing exists and its endpoint is not https; with no pairing the null
     * comparison yields false.
     */
    fun needsSecureUpgrade(): Boolean =
        state.optJSONObject("pairing")?.optString("endpoint")?.startsWith("https://") == false

    /**
     * Moves an existing pairing to a new endpoint and certificate pin only after the host proves
     * it is the same authority, tenant, epoch and device.
     */
    fun upgradeConnection(endpoint: String, spkiPin: String = "") {
        synchronized(this) {
            check(!closed) { "Shared-shop connection is closed" }
            val current = state.optJSONObject("pairing") ?: throw LanFailure("Pair with a shop first")
            val normalized = NativeLanTransport.endpoint(endpoint).toString().trimEnd('/')
            val pin = NativeTls.normalizePin(spkiPin)
            // The unauthenticated identity check runs first, so the device token is sent to the
            // new endpoint only once authority and tenant match the stored pairing.
            val host = identity(normalized, pin)
            require(host.optString("authority_id") == current.getString("authority_id") &&
                host.optString("tenant_id") == current.getString("tenant_id")) {
                "This is a different shop. The original pairing and pending references were kept."
            }
            val token = current.getString("device_token")
            // The authenticated status call uses the new endpoint and pin, proving the host there
            // still accepts this device's token.
            val status = transport.request(normalized, "/lan/v1/status", token = token, spkiPin = pin)
            val device = status.optJSONObject("device")
            require(
                status.optBoolean("ok") &&
                    status.optString("authority_id") == current.getString("authority_id") &&
                    status.optString("tenant_id") == current.getString("tenant_id") &&
                    status.optString("epoch") == current.getString("epoch") &&
                    device?.optString("device_id") == current.getJSONObject("device").getString("device_id"),
            ) {
                "The host no longer confirms this device's original identity. Ask the owner to reconcile pending operations; nothing was erased."
            }
            // Only endpoint and pin change in the copy; clearing the sign-in afterwards forces
            // staff to log in again through the new connection.
            val next = JSONObject(state.toString()).also {
                it.getJSONObject("pairing")
                    .put("endpoint", normalized)
                    .put("tls_spki_sha256", pin)
            }
            persist(next)
            state = next
            actor = null
            scope = null
        }
    }

    /**
     * Unauthenticated probe; any host not reporting ok, protocol 2 and the expected service name
     * is rejected before pairing or upgrading continues.
     */
    fun identity(endpoint: String, spkiPin: String = ""): JSONObject {
        val host = transport.request(endpoint, "/lan/v1/identity", spkiPin = spkiPin)
        require(
            host.optBoolean("ok") &&
                host.optInt("protocol") == 2 &&
                host.optString("service") == "WelriRo LAN Authority",
        ) { "Update the host Shop Bridge; WelriRo permission protocol 2 is required" }
        return host
    }

    /**
     * Pairs this client with a host using an owner-issued code and stores the host's reply as the
     * pairing.
     */
    fun pair(endpoint: String, code: String, deviceName: String, spkiPin: String = ""): JSONObject {
        synchronized(this) {
            check(!closed) { "Shared-shop connection is closed" }
            // A client holds at most one pairing; disconnect must clear it first.
            check(!state.has("pairing")) { "Disconnect this shared shop before pairing another" }
            val normalized = NativeLanTransport.endpoint(endpoint).toString().trimEnd('/')
            // The code is trimmed before the 4 to 64 character check and also trimmed and
            // uppercased when sent, so " ab12 " is sent as "AB12".
            require(Regex("[A-Za-z0-9-]{4,64}").matches(code.trim())) {
                "Enter the current owner-approved pairing code"
            }
            val pin = NativeTls.normalizePin(spkiPin)
            val host = identity(normalized, pin)
            // A fresh device id such as "DEVICE-" followed by 32 uppercase hex digits is generated
            // for each attempt.
            val reply = transport.request(
                normalized,
                "/lan/v1/pair",
                method = "POST",
                body = JSONObject()
                    .put("code", code.trim().uppercase(Locale.ROOT))
                    .put("device_id", newOperationId("DEVICE"))
                    .put("device_name", deviceName.take(100)),
                spkiPin = pin,
            )
            // The pairing reply must name the same authority and tenant as the identity fetched
            // moments earlier.
            require(
                reply.optBoolean("ok") &&
                    reply.optString("authority_id") == host.optString("authority_id") &&
                    reply.optString("tenant_id") == host.optString("tenant_id"),
            ) { "The host identity changed during pairing" }
            val token = reply.optString("device_token")
            require(Regex("[A-Za-z0-9_-]{16,200}").matches(token)) { "Invalid host pairing response" }
            // The whole reply, including device_token, authority, tenant, epoch and device,
            // becomes the pairing, with endpoint and pin added; the new state holds only this
            // pairing and an empty operation log.
            reply.put("endpoint", normalized).put("tls_spki_sha256", pin)
            val next = JSONObject().put("pairing", reply).put("operations", JSONObject())
            persist(next)
            state = next
            actor = null
            scope = null
            // Returns the token-stripped copy rather than the reply itself.
            return pairing()!!
        }
    }

    /**
     * Authenticated call through the stored endpoint, token and pin; it needs a pairing but not a
     * signed-in actor.
     */
    private fun request(
        route: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject {
        check(!closed) { "Shared-shop connection is closed" }
        val pairing = state.optJSONObject("pairing") ?: throw LanFailure("Pair with a shop first")
        return try {
            transport.request(
                pairing.getString("endpoint"),
                route,
                method,
                pairing.getString("device_token"),
                body,
                pairing.optString("tls_spki_sha256"),
            )
        } catch (failure: LanFailure) {
            // A 401 or a staff sign-in refusal clears the local sign-in before rethrowing, so
            // later calls demand login instead of reusing a rejected session.
            if (failure.status == 401 || failure.message?.contains("STAFF_SIGN_IN_REQUIRED") == true) {
                actor = null
                scope = null
            }
            throw failure
        }
    }

    /**
     * A reply from a host with a different authority or epoch than the pairing means the host
     * restarted or changed, so sign-in is cleared and the call fails.
     */
    override fun status(): JSONObject = synchronized(this) {
        val current = request("/lan/v1/status")
        val paired = state.getJSONObject("pairing")
        if (current.optString("authority_id") != paired.optString("authority_id") ||
            current.optString("epoch") != paired.optString("epoch")
        ) {
            actor = null
            scope = null
            throw LanFailure("The host restarted or changed. Disconnect and pair again before trading.")
        }
        current
    }

    /**
     * Signs staff in through a login intent; on success the returned profile and scope become
     * actor and scope.
     */
    fun login(username: String, password: CharArray): JSONObject = synchronized(this) {
        // Sign-in is cleared before anything else, so a failed attempt leaves the client signed
        // out.
        actor = null
        scope = null
        val operationId = newOperationId("LOGIN")
        try {
            // Validation sits inside the try, so the password array is wiped even when the input
            // is rejected.
            require(username.isNotBlank() && username.length <= 64 && password.size in 1..256)
            // An outstanding sign-out is retried first; unless the host confirms it, no login is
            // sent.
            if (state.has("pending_logout") && !logout().remoteConfirmed) {
                throw LanFailure(
                    "The previous staff sign-out is not yet confirmed by the host. Reconnect and try again; no new sign-in was sent.",
                )
            }
            // Login intents are not entered in the operation log, so finish settles nothing
            // locally for them and only returns or throws.
            val result = finish(
                operationId,
                request(
                    "/lan/v1/intents",
                    "POST",
                    JSONObject()
                        .put("intent_id", operationId)
                        .put("kind", "auth.login")
                        .put("args", JSONObject().put("username", username).put("password", String(password)))
                        .put("actor", JSONObject())
                        .put("wait", 20000),
                ),
            ).getJSONObject("result")
            // A close that happens while the host is answering discards the result instead of
            // signing in a closed client.
            check(!closed) { "Shared-shop sign-in was cancelled" }
            actor = JSONObject(result.getJSONObject("profile").toString())
            scope = result.getString("scope")
            session()!!
        } finally {
            // Runs on every path, so the caller's array holds only zero characters after this
            // call.
            password.fill('\u0000')
        }
    }

    /**
     * Requires an open client plus both actor and scope from a successful login.
     */
    private fun signedIn() {
        if (closed) throw LanFailure("Sign in to the paired shop first")
        if (actor == null || scope == null) throw LanFailure("Sign in to the paired shop first")
    }

    /**
     * Reads a whole table by following host cursors, checking scope and epoch on every page.
     */
    override fun records(table: String): JSONArray = synchronized(this) {
        signedIn()
        // Table names must start with a lowercase letter and use at most 64 lowercase letters,
        // digits or underscores.
        require(Regex("[a-z][a-z0-9_]{0,63}").matches(table))
        val output = JSONArray()
        val seen = mutableSetOf<String>()
        var after: String? = null
        // At most 250 pages and 50,000 rows are accepted in total.
        repeat(250) {
            // For table "items" after cursor "abc" the route is
            // /lan/v1/snapshot?table=items&after=abc; the first page has no after parameter.
            val route = "/lan/v1/snapshot?table=${encode(table)}${after?.let { "&after=${encode(it)}" }.orEmpty()}"
            val page = request(route)
            checkScope(page)
            val rows = page.getJSONArray("rows")
            repeat(rows.length()) { output.put(rows.get(it)) }
            require(output.length() <= 50_000) { "This view is too large; use a filtered report on the host" }
            // A missing or null next_after ends paging and returns everything collected.
            if (page.isNull("next_after") || !page.has("next_after")) return@synchronized output
            after = page.get("next_after").toString()
            // Each cursor may appear only once, so a host repeating a cursor fails instead of
            // looping until the page limit.
            require(seen.add(after!!)) { "The host pagination did not advance" }
        }
        // Reached only when all 250 pages supplied a new cursor.
        throw LanFailure("The host snapshot exceeded the safe page limit")
    }

    /**
     * Fetches up to 500 changes after a non-negative cursor, with the same scope and epoch check
     * as snapshots.
     */
    fun changes(cursor: Long): JSONObject = synchronized(this) {
        signedIn()
        require(cursor >= 0)
        request("/lan/v1/changes?cursor=$cursor&limit=500").also(::checkScope)
    }

    /**
     * A reply not marked ok, or carrying a scope or epoch different from this sign-in and pairing,
     * clears the sign-in and fails.
     */
    private fun checkScope(result: JSONObject) {
        if (!result.optBoolean("ok") ||
            result.optString("scope") != scope ||
            result.optString("epoch") != state.getJSONObject("pairing").optString("epoch")
        ) {
            actor = null
            scope = null
            throw LanFailure("Shop permissions changed. Sign in again and reload this view.")
        }
    }

    /**
     * Submits a state-changing command at most once per operation id, recording it locally before
     * the host sees it.
     */
    fun submitIntent(operationId: String, kind: String, args: JSONObject): JSONObject = synchronized(this) {
        signedIn()
        // Ids from newOperationId always fit: an uppercase prefix of up to 15 characters, a dash
        // and 32 hex digits gives 33 to 48 characters.
        require(Regex("[A-Z0-9._-]{8,64}").matches(operationId))
        require(
            kind in setOf(
                "db.getActiveTenant",
                "db.recordPOSSale",
                "db.insert",
                "db.update",
                "db.delete",
                "db.reserveKeys",
                "",
                "service.call",
            ),
        ) { "Unsupported native shop command" }
        // Compaction runs before the lookups, so an id archived here is still found through the
        // archive below.
        compactReceipts()
        // Creates the log in place if it is missing; it is persisted later together with the new
        // entry.
        val operations = state.optJSONObject("operations") ?: JSONObject().also {
            state.put("operations", it)
        }
        // The fingerprint is the SHA-256 of the canonical [kind, args] form, so {"b":1,"a":2} and
        // {"a":2,"b":1} give the same fingerprint.
        val fingerprint = digest(canonical(JSONArray().put(kind).put(args)))
        // A known id with the same fingerprint is answered by querying the host rather than
        // resending; a different fingerprint is rejected.
        operations.optJSONObject(operationId)?.let { existing ->
            require(existing.getString("fingerprint") == fingerprint) {
                "An operation ID cannot be reused for different changes"
            }
            return queryIntent(operationId)
        }
        // Archived, already settled operations follow the same reuse rule as those still in the
        // log.
        archive.read(operationId)?.let { existing ->
            require(existing.getString("fingerprint") == fingerprint) {
                "An operation ID cannot be reused for different changes"
            }
            return queryIntent(operationId)
        }
        // At most 5,000 entries may stay in the active log.
        check(operations.length() < 5_000) {
            "Too many unresolved operation receipts. Resolve pending operations before further trading."
        }
        // The unconfirmed entry is persisted before sending, so a crash or lost reply still leaves
        // a record that queryIntent can resolve.
        val next = JSONObject(state.toString())
        next.getJSONObject("operations").put(
            operationId,
            JSONObject()
                .put("fingerprint", fingerprint)
                .put("kind", kind)
                .put("state", "unconfirmed")
                .put("created_at", System.currentTimeMillis()),
        )
        persist(next)
        state = next
        val response = try {
            request(
                "/lan/v1/intents",
                "POST",
                JSONObject()
                    .put("intent_id", operationId)
                    .put("kind", kind)
                    .put("args", args)
                    .put("actor", JSONObject().put("username", actor!!.getString("username")).put("display", actor!!.optString("display")))
                    .put("wait", 20_000),
            )
        } catch (failure: LanFailure) {
            // Only a definite refusal before enqueueing marks the entry refused; any other
            // transport failure becomes uncertain, leaving the entry unconfirmed and listed by
            // pendingOperations.
            if (!failure.definitePreEnqueueRefusal()) throw LanUncertainException(operationId)
            state.getJSONObject("operations").getJSONObject(operationId)
                .put("state", "refused")
                .put("finished_at", System.currentTimeMillis())
            // A failed write is ignored so the host's refusal is still reported; the refused mark
            // then exists only in memory.
            runCatching { persist(state) }
            throw failure
        } catch (_: Exception) {
            throw LanUncertainException(operationId)
        }
        finish(operationId, response)
    }

    /**
     * Only ids recorded by this device, in the log or the archive, may be queried.
     */
    override fun queryIntent(operationId: String): JSONObject = synchronized(this) {
        signedIn()
        require(Regex("[A-Z0-9._-]{8,64}").matches(operationId))
        val localOperation = state.optJSONObject("operations")?.has(operationId) == true
        check(localOperation || archive.read(operationId) != null) {
            "This operation does not belong to this native device"
        }
        finish(operationId, queryOriginal(operationId))
    }

    /**
     * Long-polls the host for an intent's outcome, turning every failure except an authentication
     * refusal into an uncertain result for this id.
     */
    private fun queryOriginal(operationId: String): JSONObject = try {
        request("/lan/v1/intents/$operationId?wait=20000")
    } catch (failure: LanFailure) {
        if (failure.status == 401 ||
            failure.message?.contains("STAFF_SIGN_IN_REQUIRED") == true
        ) {
            // An authentication refusal is an auditable host decision, not uncertainty.
            throw failure
        }
        throw LanUncertainException(operationId)
    } catch (_: Exception) {
        throw LanUncertainException(operationId)
    }

    /**
     * Resolves a host reply to a final result, following up to two re-queries while the intent is
     * still running.
     */
    private fun finish(operationId: String, initialResponse: JSONObject): JSONObject {
        var response = initialResponse
        // For example pending, then inflight, then done succeeds after two queries; a reply still
        // pending after the second query is treated as uncertain.
        repeat(2) {
            if (response.optString("state") == "pending" || response.optString("state") == "inflight") {
                response = queryOriginal(operationId)
            }
        }
        // A reply for another intent, or one not yet done, is uncertain rather than a failure, so
        // the local entry stays unresolved.
        if (response.optString("intent_id") != operationId) {
            throw LanUncertainException(operationId)
        }
        if (response.optString("state") != "done") {
            throw LanUncertainException(operationId)
        }
        // Only intents in the log are updated, in place; login, logout and read ids are not
        // recorded and skip this.
        state.optJSONObject("operations")?.optJSONObject(operationId)?.let { local ->
            local.put(
                "state",
                if (response.optBoolean("ok") && !response.has("error")) "confirmed" else "refused",
            )
            local.put("finished_at", System.currentTimeMillis())
            // A failed write is ignored; the settled state stays in memory and is written by the
            // next successful persist.
            runCatching { persist(state) }
        }
        if (response.optBoolean("ok") && !response.has("error")) return response
        // A host error with a staff sign-in refusal also clears the sign-in and is reported with
        // status 403.
        val message = response.optString("error", "The host refused this operation")
        if (message.contains("STAFF_SIGN_IN_REQUIRED")) {
            actor = null
            scope = null
            throw LanFailure(message, status = 403)
        }
        throw LanFailure(message)
    }

    /**
     * Lists entries that are neither confirmed nor refused, each copied with its id; archived
     * entries are always settled, so they never appear here.
     */
    override fun pendingOperations(): JSONArray {
        val output = JSONArray()
        val operations = state.optJSONObject("operations") ?: return output
        operations.keys().forEach { id ->
            val operation = operations.getJSONObject(id)
            if (operation.optString("state") !in setOf("confirmed", "refused")) {
                output.put(JSONObject(operation.toString()).put("operation_id", id))
            }
        }
        return output
    }

    /**
     * Reads the active business and accepts it only if tenant and branch match the paired device.
     */
    override fun businessInfo(): JSONObject = synchronized(this) {
        signedIn()
        // A READ id is not entered in the log, so an uncertain reply becomes an ordinary failure
        // instead of a pending operation.
        val operationId = newOperationId("READ")
        val completed = try {
            finish(
                operationId,
                request(
                    "/lan/v1/intents",
                    "POST",
                    JSONObject()
                        .put("intent_id", operationId)
                        .put("kind", "db.getActiveTenant")
                        .put("args", JSONObject())
                        .put("actor", JSONObject().put("username", actor!!.getString("username")))
                        .put("wait", 20_000),
                ),
            )
        } catch (_: LanUncertainException) {
            throw LanFailure("The host did not answer the business information request. Reload before trading.")
        }
        val info = completed.getJSONObject("result")
        // The device's branch must be set, must not be "*", and must equal the host's branch.
        val paired = state.getJSONObject("pairing").optJSONObject("device") ?: JSONObject()
        val deviceBranchId = paired.optString("branch_id")
        require(info.optString("tenant_id") == state.getJSONObject("pairing").optString("tenant_id") &&
            deviceBranchId.isNotBlank() &&
            deviceBranchId != "*" &&
            info.optString("branch_id") == deviceBranchId) {
            "The host business or branch does not match this paired device"
        }
        JSONObject().apply {
            // Only these keys are copied, only when their value is a string or number, and each
            // value is shortened to 200 characters.
            listOf(
                "tenant_id",
                "branch_id",
                "business_name",
                "name",
                "industry",
                "country_code",
                "timezone",
            ).forEach { key -> info.opt(key)?.takeIf { it is String || it is Number }?.let { put(key, it.toString().take(200)) } }
            // Currency must be empty or three letters after trimming and uppercasing, so " usd"
            // becomes "USD"; an empty value is marked as the host default.
            val currency = info.optString("currency").trim().uppercase(Locale.ROOT)
            require(Regex("([A-Z]{3})?").matches(currency)) {
                "The host currency is invalid"
            }
            put("currency", currency)
            put("currency_source", if (currency.isBlank()) "host_default" else "business")
        }
    }

    /**
     * Runs an allowlisted service method as an untracked read through a service.call intent.
     */
    override fun serviceRead(service: String, method: String, params: JSONArray): JSONObject =
        synchronized(this) {
            signedIn()
            val allowed = mapOf(
                "IVSpecialist" to setOf("list", "read", "describe", "commandStatus"),
                "IVRestaurant" to setOf("paymentHistory", "drivers", "overview", "staffView", "snapshot", "catalogue", "nativeInfo", "nativeRecipes"),
                "IVCashup" to setOf("expectedCash", "shifts"),
            )
            // The service must be listed, the method must be in that service's set, and at most
            // six parameters are allowed.
            require(service in allowed && method in allowed[service].orEmpty() && params.length() <= 6) {
                "This service method is not an approved read-only view"
            }
            val operationId = newOperationId("READ")
            try {
                finish(
                    operationId,
                    request(
                        "/lan/v1/intents",
                        "POST",
                        JSONObject()
                            .put("intent_id", operationId)
                            .put("kind", "service.call")
                            .put(
                                "args",
                                JSONObject().put("service", service).put("method", method).put("params", params),
                            )
                            .put("actor", JSONObject().put("username", actor!!.getString("username")))
                            .put("wait", 20_000),
                    ),
                )
            } catch (_: LanUncertainException) {
                throw LanFailure("The host did not answer this read-only view. Reconnect and reload it.")
            }
        }

    /**
     * Any method name matching the pattern on the three services is allowed here, and the call is
     * tracked and deduplicated through submitIntent.
     */
    override fun serviceCall(operationId: String, service: String, method: String, params: JSONArray): JSONObject {
        require(service in setOf("IVSpecialist", "IVRestaurant", "IVCashup") &&
            Regex("[a-zA-Z][a-zA-Z0-9_]{0,79}").matches(method) && params.length() <= 6)
        return submitIntent(
            operationId,
            "service.call",
            JSONObject().put("service", service).put("method", method).put("params", params),
        )
    }

    /**
     * A null customer is sent as an explicit JSON null, so the key is always present and part of
     * the fingerprint.
     */
    fun checkout(operationId: String, saleData: JSONObject, paymentMethod: String = "CASH", customer: JSONObject? = null): JSONObject =
        submitIntent(
            operationId,
            "db.recordPOSSale",
            JSONObject()
                .put("saleData", saleData)
                .put("paymentMethod", paymentMethod)
                .put("customer", customer ?: JSONObject.NULL),
        )

    /**
     * Moves older settled entries to the archive once the log holds at least 1,000 entries.
     */
    @Synchronized
    internal fun compactReceipts() {
        val operations = state.optJSONObject("operations") ?: return
        if (operations.length() < 1_000) return
        // Settled entries are ordered by finished_at, or created_at when that is missing, and the
        // 250 newest stay; with 1,200 entries of which 900 are settled, 650 are archived and 550
        // remain.
        val settled = operations.keys().asSequence()
            .map { it to operations.getJSONObject(it) }
            .filter { it.second.optString("state") in setOf("confirmed", "refused") }
            .sortedByDescending { it.second.optLong("finished_at", it.second.optLong("created_at")) }
            .toList()
            .drop(250)
        if (settled.isEmpty()) return
        // The archive is written before the entries leave the log, so a failure in between leaves
        // them in both places rather than in neither.
        archive.save(settled)
        val next = JSONObject(state.toString())
        settled.forEach { (operationId, _) ->
            next.getJSONObject("operations").remove(operationId)
        }
        persist(next)
        state = next
    }

    /**
     * Signs staff out on the host, keeping a persisted pending sign-out until the host confirms
     * it.
     */
    fun logout(): LanLogoutResult = synchronized(this) {
        // The local sign-in is cleared first, even when the closed check then fails.
        actor = null
        scope = null
        check(!closed) { "Shared-shop connection is closed" }
        if (!state.has("pairing")) {
            return@synchronized LanLogoutResult(true, "Signed out on this device. No shop is paired.")
        }
        // The sign-out id is persisted before sending, so every retry, including the one login
        // makes, reuses the same intent id.
        if (!state.has("pending_logout")) {
            val pendingState = JSONObject(state.toString()).put(
                "pending_logout",
                JSONObject().put("operation_id", newOperationId("LOGOUT")),
            )
            persist(pendingState)
            state = pendingState
        }
        val operationId = state.getJSONObject("pending_logout").getString("operation_id")
        try {
            val response = finish(
                operationId,
                request(
                    "/lan/v1/intents",
                    "POST",
                    JSONObject()
                        .put("intent_id", operationId)
                        .put("kind", "auth.logout")
                        .put("args", JSONObject())
                        .put("actor", JSONObject())
                        .put("wait", 20_000),
                ),
            ).optJSONObject("result")
            // A finished intent is not enough; the result must report signed_out as true.
            require(response?.optBoolean("signed_out") == true) { "Host did not confirm sign-out" }
            val cleared = JSONObject(state.toString()).also { it.remove("pending_logout") }
            persist(cleared)
            state = cleared
            LanLogoutResult(true, "Signed out on this device and confirmed by the shop host.")
        } catch (e: Exception) {
            val pairing = state.optJSONObject("pairing")
            // A revoked-access reply clears the pending sign-out only after the same
            // persisted host identity is re-proven; nothing is deleted otherwise.
            if (e is LanFailure && e.status == 401 && e.message == "Not paired or access revoked" && pairing != null) {
                // Any failure in the identity probe counts as not proven.
                val proven = runCatching {
                    val host = identity(
                        pairing.getString("endpoint"),
                        pairing.optString("tls_spki_sha256"),
                    )
                    // Blank stored ids never count as a match, even if the host also reports
                    // blanks.
                    pairing.optString("authority_id").isNotBlank() &&
                        pairing.optString("tenant_id").isNotBlank() &&
                        host.optString("authority_id") == pairing.optString("authority_id") &&
                        host.optString("tenant_id") == pairing.optString("tenant_id")
                }.getOrDefault(false)
                if (proven) {
                    // If the cleared state cannot be persisted, the pending sign-out stays and the
                    // result below is returned.
                    runCatching {
                        val cleared = JSONObject(state.toString()).also { it.remove("pending_logout") }
                        persist(cleared)
                        state = cleared
                    }.onSuccess { return@synchronized LanLogoutResult(true,
                        "Signed out on this device. The same shop host confirmed that this device's access is already revoked. Pair again before using the shop.") }
                }
            }
            LanLogoutResult(false,
                "Signed out on this device. The shop host has not confirmed sign-out; reconnect to finish it. Pairing and pending sale references have been kept.")
        }
    }

    /**
     * Lets callers see that a sign-out still awaits host confirmation, which blocks the next login
     * until it succeeds.
     */
    fun hasPendingLogout(): Boolean = state.has("pending_logout")

    /**
     * Forgets the shop only after every operation is settled and the host confirms sign-out;
     * otherwise it throws and keeps all state.
     */
    fun disconnect() {
        synchronized(this) {
            if (closed) return
            check(pendingOperations().length() == 0) {
                "Resolve pending operations before forgetting the shop"
            }
            val result = logout()
            if (!result.remoteConfirmed) throw LanFailure(result.message)
            actor = null
            scope = null
            transport.close()
            // Vault and archive are erased only while this client is still open and registered,
            // under the same lock persist uses.
            synchronized(activeClients) {
                if (closed || activeClients[profileId]?.get() !== this) {
                    throw IllegalStateException(
                        "The shop session closed before its pairing could be forgotten.",
                    )
                }
                vault.clear()
                state = JSONObject()
                archive.clear()
            }
        }
    }

    /**
     * Closes the transport without marking the client closed, clearing sign-in or changing stored
     * state.
     */
    override fun cancel() {
        transport.close()
    }

    /**
     * Not synchronized on this, so it can run while a locked call is in progress; that call's next
     * persist then throws.
     */
    override fun close() {
        closed = true
        actor = null
        scope = null
        transport.close()
        archive.close()
        synchronized(activeClients) {
            // Only removes the registry entry if this client still owns it, so a newer client for
            // the same profile stays registered.
            if (activeClients[profileId]?.get() === this) activeClients.remove(profileId)
        }
    }

    companion object {
        /**
         * Shared by all instances and accessed only under its own lock; weak references let
         * collected clients drop out of the open-session check.
         */
        private val activeClients =
            mutableMapOf<String, WeakReference<NativeLanClient>>()

        /**
         * For example "login" gives "LOGIN-" plus 32 uppercase hex digits; the prefix keeps only
         * A-Z, 0-9 and underscore after uppercasing, so "a-b" becomes "AB".
         */
        fun newOperationId(prefix: String = "NATIVE"): String =
            prefix.take(15).uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "") +
                "-" + UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
        /**
         * Produces the digest as 64 lowercase hex characters.
         */
        private fun digest(value: String) =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /**
         * Serializes with object keys sorted and arrays kept in order, so equal content gives the
         * same text regardless of key insertion order.
         */
        private fun canonical(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") {
                "${JSONObject.quote(it)}:${canonical(value.get(it))}"
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
                canonical(value.get(it))
            }
            // Kotlin null and JSONObject.NULL both become "null", so they give the same
            // fingerprint.
            null, JSONObject.NULL -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}
