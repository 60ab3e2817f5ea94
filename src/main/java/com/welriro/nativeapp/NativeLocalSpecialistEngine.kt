/*
 * Runs specialist business workspaces by sending JSON requests to a native evaluator that executes
 * bundled script assets, and gates each call on the signed-in session, role permissions, industry
 * sector and subscription capabilities. The constructor keeps a copy of the session as a binding.
 * Every public entry point goes through scoped, which locks on the store and rejects calls once
 * the engine is closed or once the session's profile, branch, user, role or credential version no
 * longer match that binding. Reads build a request with a copied context, precomputed local dates
 * and fresh ids, then evaluate it. Writes and checkouts run inside store.domainCommand callbacks,
 * where authorization, effect permission checks and handoff revalidation happen before the state
 * and result are returned.
 */
package com.welriro.nativeapp

import android.content.Context
import java.math.BigDecimal
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction reads every script asset and the session up front, so it throws when an asset
 * cannot be opened or when nobody is signed in.
 */
class NativeLocalSpecialistEngine(
    context: Context,
    private val store: NativeStore,
    private val entitlements: NativeEntitlements = NativeEntitlements.denyAll,
) {
    /**
     * The toString round trip builds a separate JSONObject, so later edits to the object the store
     * returned cannot change this binding.
     */
    private val binding = store.session()?.let { JSONObject(it.toString()) }
        ?: error("Sign in before opening specialist workspaces")

    /**
     * Volatile so a close on one thread is seen by scoped on another; closing is one-way and
     * nothing resets the flag.
     */
    @Volatile
    private var closed = false

    /**
     * The module scripts are joined with newlines, with runtime.js last, into one UTF-8 buffer
     * that is read once and passed to every native call.
     */
    private val source: ByteArray = listOf(
        "specialist-bookings.js",
        "specialist-jobs.js",
        "specialist-registers.js",
        "specialist-production.js",
        "specialist-deposits.js",
        "specialist-trust.js",
        "specialist-hotel-folios.js",
        "specialist-configuration.js",
        "runtime.js",
    ).joinToString("\n") { asset ->
        context.assets.open("specialist/$asset")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    }.toByteArray(Charsets.UTF_8)

    /**
     * The metadata call runs on first use and its array is reused for the engine's lifetime; the
     * cast throws if the scripts return anything other than an array.
     */
    private val definitions by lazy {
        evaluate(JSONObject().put("method", "metadata")) as JSONArray
    }

    fun close() {
        closed = true
    }

    /**
     * Locks on the store object, so engine calls and any other code synchronizing on that store
     * run one at a time. The lock is reentrant, which lets automaticNightAudit call execute from
     * inside its own scoped block.
     */
    private fun <T> scoped(block: () -> T): T = synchronized(store) {
        check(!closed) { "This specialist workspace has closed" }
        val session = store.session()
            ?: error("Sign in to this business again")
        // Each field is compared as text, so a number and its string form count as equal; a key
        // missing from either object makes get throw instead of passing.
        listOf("profile_id", "branch_id", "user_id", "role", "credential_version").forEach {
            if (session.get(it).toString() != binding.get(it).toString()) {
                throw IllegalArgumentException(
                    "Business, branch or permissions changed. Reopen this workspace",
                )
            }
        }
        block()
    }

    /**
     * Returns the value field of the native response or throws with its error text. A
     * documentation URL in the input is checked and a prebuilt URL record is attached under urls,
     * keyed by the untrimmed original text.
     */
    private fun evaluate(request: JSONObject): Any? {
        val urlInput = request.optJSONObject("input")
        if (urlInput != null) {
            val documentationUrl = urlInput.optString("documentation")
            if (!documentationUrl.isNullOrBlank()) {
                // The length cap is checked before parsing; text that is not a valid URI makes the
                // URI constructor throw URISyntaxException.
                require(documentationUrl.length <= 2048) {
                    "Documentation URL is too long"
                }
                val parsed = URI(documentationUrl.trim()).normalize()
                // A port of -1 means the URL gave no port.
                require(
                    parsed.scheme.equals("https", ignoreCase = true) &&
                        !parsed.host.isNullOrBlank() &&
                        parsed.rawUserInfo == null &&
                        parsed.rawQuery == null &&
                        parsed.rawFragment == null &&
                        parsed.port in -1..65535,
                ) {
                    "Use a public HTTPS documentation URL without credentials, query or fragment"
                }
                // An empty raw path becomes a single slash, so href always carries a path.
                val path = parsed.rawPath.orEmpty().ifEmpty { "/" }
                // Port 443 and an absent port both leave the port out of href, while 8443 yields
                // ':8443'. After normalize, a path of /a/../b becomes /b, and the host is
                // lowercased.
                val portPart = if (parsed.port >= 0 && parsed.port != 443) {
                    ":${parsed.port}"
                } else {
                    ""
                }
                val urlRecord = JSONObject()
                    .put("protocol", "https:")
                    .put("username", "")
                    .put("password", "")
                    .put("search", "")
                    .put("hash", "")
                    .put("href", "https://${parsed.host.lowercase()}$portPart$path")
                // put replaces any urls entry the request already had.
                request.put(
                    "urls",
                    JSONObject().put(documentationUrl, urlRecord),
                )
            }
        }
        // The whole request is serialized before the size check, so an oversized request is still
        // built, and then wiped by the outer finally.
        val bytes = request.toString().toByteArray(Charsets.UTF_8)
        // Request and response buffers are wiped once the native call is done
        try {
            // The cap is 8 × 1024 × 1024 = 8,388,608 bytes of UTF-8.
            require(bytes.size <= 8 * 1024 * 1024) {
                "The specialist workspace is too large"
            }
            // The full script bundle goes with every call; the engine keeps no evaluated state
            // between calls.
            val memory = evaluateNative(source, bytes)
            try {
                val response = JSONObject(String(memory, Charsets.UTF_8))
                // A missing ok counts as failure, because optBoolean defaults to false.
                if (!response.optBoolean("ok")) {
                    error(response.optString("error", "Specialist action failed"))
                }
                // get throws when value is absent, even when ok is true.
                return response.get("value")
            } finally {
                // The String built from the bytes is a separate copy, so zeroing the buffer does
                // not affect the parsed response.
                memory.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Linear search over the cached definitions. The returned object is a copy, so callers may
     * modify it. Zero matches and duplicate ids both end in Unknown specialist workspace, because
     * singleOrNull returns null in both cases.
     */
    fun metadata(module: String): JSONObject {
        val matches = (0 until definitions.length())
            .map { definitions.getJSONObject(it) }
            .filter { it.getString("id") == module }
        return JSONObject(
            matches.singleOrNull()?.toString() ?: error("Unknown specialist workspace"),
        )
    }

    /**
     * An empty sectors list admits every industry. Otherwise the tenant's industry must equal one
     * entry exactly, and a tenant without an industry compares as the empty string.
     */
    private fun matchesSector(definition: JSONObject, tenant: JSONObject): Boolean {
        val sectors = definition.getJSONArray("sectors")
        return sectors.length() == 0 || (0 until sectors.length()).any {
            sectors.getString(it) == tenant.optString("industry")
        }
    }

    /**
     * Any one listed permission is enough; an empty list denies.
     */
    private fun may(actor: JSONObject, permissions: JSONArray): Boolean =
        (0 until permissions.length()).any {
            NativeLocalSpecialistPermissions.has(actor, permissions.getString(it))
        }

    /**
     * Checks run in a fixed order: tenant, branch and actor present; sector and read permission;
     * owner-only access for sensitive workspaces; then, for an action only, the action's
     * permissions and the definition's capability in the current entitlements.
     */
    private fun authorize(
        definition: JSONObject,
        context: JSONObject,
        action: String? = null,
    ) {
        val tenant = context.getJSONObject("tenant")
        val actor = context.getJSONObject("actor")
        // A missing disabled flag counts as enabled, since optBoolean returns false.
        require(
            tenant.optString("tenant_id").isNotBlank() &&
                tenant.optString("branch_id").isNotBlank() &&
                actor.optString("username").isNotBlank() &&
                actor.optBoolean("disabled") == false,
        ) { "Sign in to an assigned business and branch" }
        require(
            matchesSector(definition, tenant) &&
                may(actor, definition.getJSONArray("readPermissions")),
        ) { "Your role or industry does not allow this workspace" }
        require(
            definition.optBoolean("sensitive") == false ||
                actor.optString("role") == "owner",
        ) { "Only the owner can open private local records" }
        if (action == null) return
        // A duplicate action id also yields Unknown specialist action, through singleOrNull.
        val specialistAction = (0 until definition.getJSONArray("actions").length())
            .map { definition.getJSONArray("actions").getJSONObject(it) }
            .singleOrNull { it.getString("id") == action }
            ?: error("Unknown specialist action")
        require(
            may(actor, specialistAction.getJSONArray("permissions")),
        ) { "Your login does not allow this action" }
        val session = store.session() ?: error("Sign in first")
        require(
            entitlements.capabilities(session, tenant).contains(definition.getString("capability")),
        ) { "Connect to refresh a verified subscription for this workspace" }
    }

    // The tenant's zone from "timezone", else "time_zone", else Africa/Johannesburg.
    private fun zone(tenant: JSONObject): ZoneId = ZoneId.of(
        tenant.optString("timezone").ifBlank { tenant.optString("time_zone").ifBlank { "Africa/Johannesburg" } },
    )

    /**
     * The context is deep-copied, so filling in now and timezone leaves the caller's object
     * unchanged.
     */
    private fun request(
        method: String,
        module: String,
        state: JSONObject,
        context: JSONObject,
        revision: Long,
    ): JSONObject {
        val safeContext = JSONObject(context.toString())
        // A blank or missing now becomes the current instant in ISO-8601 form, so the date mapping
        // and the scripts share one clock value.
        val now = safeContext.optString("now").ifBlank { Instant.now().toString() }
        safeContext.put("now", now)

        val tenant = safeContext.getJSONObject("tenant")
        val timezone = zone(tenant)
        // The resolved zone id is written back, so scripts find it under timezone even when the
        // tenant used time_zone or had no zone at all.
        tenant.put("timezone", timezone.id)

        // Maps epoch millis of known timestamps to the tenant's local date
        val localDates = JSONObject()
        // Unparseable or missing timestamps are skipped; absent created_at becomes empty text,
        // which Instant.parse rejects. An instant late in the UTC day can map to the next local
        // date in a zone ahead of UTC.
        fun add(value: String?) {
            val timestamp = runCatching { Instant.parse(value) }.getOrNull()
                ?: return
            localDates.put(
                timestamp.toEpochMilli().toString(),
                timestamp.atZone(timezone).toLocalDate().toString(),
            )
        }
        add(now)
        // Apart from now, only the orders' created_at values are mapped; an order entry that is
        // not an object makes getJSONObject throw.
        val orders = safeContext.optJSONArray("orders") ?: JSONArray()
        for (index in 0 until orders.length()) {
            add(orders.getJSONObject(index).optString("created_at"))
        }

        // Every request carries 512 fresh random UUIDs, generated on the host rather than inside
        // the native evaluation.
        return JSONObject()
            .put("method", method)
            .put("module", module)
            .put("state", state)
            .put("context", safeContext)
            .put("revision", revision)
            .put("localDates", localDates)
            .put(
                "ids",
                JSONArray((0 until 512).map { UUID.randomUUID().toString() }),
            )
    }

    /**
     * Reads the catalogue domain with an empty module and revision 0; no authorize call is made on
     * this path.
     */
    fun list(): JSONArray = scoped {
        val domain = store.domainRead("native_catalogue")
        val state = domain.getJSONObject("state")
        val context = domain.getJSONObject("context")
        evaluate(
            request("list", "", state, context, 0L),
        ) as JSONArray
    }

    /**
     * Only read access is authorized, so a reader without the subscription still sees the
     * workspace, with canWrite false.
     */
    fun describe(module: String): JSONObject = scoped {
        val definition = metadata(module)
        val domain = store.domainRead(module, definition.optBoolean("sensitive"))
        val context = domain.getJSONObject("context")
        authorize(definition, context)
        val result = evaluate(
            request(
                "describe",
                module,
                domain.getJSONObject("state"),
                context,
                domain.getLong("revision"),
            ),
        ) as JSONObject
        // put returns the same object, so the enriched result is the value of the block.
        result.put(
            "canWrite",
            entitlements.capabilities(
                store.session() ?: error("Sign in first"),
                context.getJSONObject("tenant"),
            ).contains(definition.getString("capability")),
        )
    }

    /**
     * The check and the evaluation run inside the store's domain command, which supplies state and
     * context and receives the response. The caller's revision serves both as the store's expected
     * revision and as the revision the scripts see.
     */
    fun execute(
        module: String,
        action: String,
        input: JSONObject,
        operationId: String,
        revision: Long,
    ): JSONObject = scoped {
        val definition = metadata(module)
        val command = JSONObject().put("action", action).put("input", input)
        store.domainCommand(
            module = module,
            operationId = operationId,
            command = command,
            expectedRevision = revision,
            kind = "read",
            sensitive = definition.optBoolean("sensitive"),
        ) { state, context, _ ->
            authorize(definition, context, action)
            // Authorization uses the context the store supplies to this callback and runs before
            // any evaluation.
            val response = evaluate(
                request("execute", module, state, context, revision)
                    .put("action", action)
                    .put("input", input)
                    .put("operationId", operationId),
            ) as JSONObject
            // Effects are checked after evaluation. Trust and deposit postings need finance.post
            // plus the accounting capability, stock effects need stock.adjust, and other types
            // pass. A failed require throws out of the callback.
            val effects = response.optJSONArray("effects") ?: JSONArray()
            for (index in 0 until effects.length()) {
                when (effects.getJSONObject(index).getString("type")) {
                    "legal_trust", "security_deposit" -> {
                        val actor = context.getJSONObject("actor")
                        require(
                            NativeLocalSpecialistPermissions.has(actor, "finance.post"),
                        ) { "Finance posting permission is required" }
                        require(
                            "accounting" in entitlements.capabilities(
                                store.session() ?: error("Sign in first"),
                                context.getJSONObject("tenant"),
                            ),
                        ) { "A verified accounting subscription is required" }
                    }
                    "stock" -> require(
                        NativeLocalSpecialistPermissions.has(
                            context.getJSONObject("actor"),
                            "stock.adjust",
                        ),
                    ) { "Stock adjustment permission is required" }
                }
            }
            response
        }
    }

    /**
     * Returns null when no work is needed: no session, a sector mismatch, no folios, no open
     * automatic folio, or a dry run that reports a count of zero. The dry run uses a deep copy of
     * the state; only a nonzero count leads to a real execute with the same input, id and
     * revision.
     */
    fun automaticNightAudit(expectedSession: JSONObject): JSONObject? = scoped {
        val current = store.session() ?: return@scoped null
        // The same five fields as scoped, compared against the caller's snapshot instead of the
        // engine binding.
        val permitted = "profile_id branch_id user_id role credential_version".split(" ").all {
            current.get(it).toString() == expectedSession.get(it).toString()
        }
        require(permitted) { "Business or permissions changed before automatic night audit" }
        val domain = store.domainRead("hotel_folios")
        val state = domain.getJSONObject("state")
        val context = domain.getJSONObject("context")
        val definition = metadata("hotel_folios")
        if (!matchesSector(definition, context.getJSONObject("tenant"))) return@scoped null
        val folios = state.optJSONArray("folios") ?: return@scoped null
        val hasAutomaticOpenFolio = (0 until folios.length()).any { index ->
            val folio = folios.getJSONObject(index)
            folio.optString("status") == "OPEN" && folio.optBoolean("automatic")
        }
        if (!hasAutomaticOpenFolio) return@scoped null
        authorize(definition, context, "audit")
        val timezone = zone(context.getJSONObject("tenant"))
        // now must be present and parseable here; unlike request, this line has no fallback to the
        // current instant.
        val through = Instant.parse(context.getString("now"))
            .atZone(timezone)
            .toLocalDate()
            .toString()
        // The revision is part of the operation id, so after the state changes, a second audit on
        // the same day gets a new id.
        val revision = domain.getLong("revision")
        val input = JSONObject().put("through", through).put("automatic_only", true)
        // Deterministic id so the same audit day and revision is applied once
        val operationId = UUID.nameUUIDFromBytes(
            "hotel-night-audit/${current.getString("profile_id")}/${current.getString("branch_id")}/$through/$revision"
                .toByteArray(Charsets.UTF_8),
        ).toString()
        val response = evaluate(
            request("execute", "hotel_folios", JSONObject(state.toString()), context, revision)
                .put("action", "audit")
                .put("input", input)
                .put("operationId", operationId),
        ) as JSONObject
        // A missing result or count makes getJSONObject or getInt throw.
        if (response.getJSONObject("result").getInt("count") == 0) return@scoped null
        // execute re-enters scoped and repeats authorization, this time inside the store command.
        execute("hotel_folios", "audit", input, operationId, revision)
    }

    /**
     * The regex must match the whole string. For example, specialist:hotel_folios:abc-1 passes and
     * yields hotel_folios, while uppercase letters in the module part or a missing third part
     * fail.
     */
    private fun handoffModule(reference: String): String {
        require(reference.matches(Regex("specialist:[a-z0-9_]+:[A-Za-z0-9_-]+"))) {
            "Invalid saved work reference"
        }
        return reference.split(':')[1]
    }

    /**
     * Requires pos.sell, then read access, then asks the scripts whether the handoff is still
     * billable. Only a literal Boolean true passes, so any other returned value fails.
     */
    private fun validateHandoff(
        module: String,
        state: JSONObject,
        context: JSONObject,
        revision: Long,
        handoff: JSONObject,
    ) {
        val actor = context.getJSONObject("actor")
        require(NativeLocalSpecialistPermissions.has(actor, "pos.sell")) {
            "Sales permission is required"
        }
        authorize(metadata(module), context)
        val valid = evaluate(
            request("validateHandoff", module, state, context, revision)
                .put("handoff", handoff),
        )
        require(valid == true) { "Saved work is no longer ready to bill" }
    }

    /**
     * The review is built from the revision read here, and that revision later becomes the
     * expected revision for the checkout.
     */
    fun previewHandoff(reference: String): JSONObject = scoped {
        val module = handoffModule(reference)
        val definition = metadata(module)
        val visibleWork = store.domainHandoff(reference)
            ?: error("Prepare this work for the till before billing")
        // A stored handoff whose module differs from the reference fails with the default
        // requirement message.
        require(visibleWork.getString("module") == module)
        val domain = store.domainRead(module, definition.optBoolean("sensitive"))
        val context = domain.getJSONObject("context")
        val handoff = visibleWork.getJSONObject("handoff")
        val state = domain.getJSONObject("state")
        val revision = domain.getLong("revision")
        validateHandoff(module, state, context, revision, handoff)
        NativeLocalSpecialistHandoffRules.buildReview(
            module,
            domain.getLong("revision"),
            handoff,
            context,
        )
    }

    /**
     * Debtors without an active flag count as active. Only id and name are returned, and a debtor
     * missing either makes getString throw.
     */
    fun handoffCustomers(reference: String): JSONArray = scoped {
        val module = handoffModule(reference)
        val definition = metadata(module)
        val context = store.domainRead(module, definition.optBoolean("sensitive"))
            .getJSONObject("context")
        authorize(definition, context)
        require(
            NativeLocalSpecialistPermissions.has(
                context.getJSONObject("actor"),
                "pos.sell",
            ),
        ) { "Sales permission is required" }
        val debtors = context.getJSONArray("debtors")
        JSONArray().also { selected ->
            for (index in 0 until debtors.length()) {
                val debtor = debtors.getJSONObject(index)
                if (debtor.optBoolean("active", true)) {
                    selected.put(
                        JSONObject()
                            .put("id", debtor.getString("id"))
                            .put("name", debtor.getString("name")),
                    )
                }
            }
        }
    }

    /**
     * Permission is checked against the session itself and capabilities against the local business
     * info; with no session, the == true comparison yields false.
     */
    fun accountSalesAvailable(): Boolean = scoped {
        store.session()?.let {
            NativeLocalSpecialistPermissions.has(it, "pos.sell") &&
                "customer_accounts" in entitlements.capabilities(
                    it,
                    store.localBusinessInfo(),
                )
        } == true
    }

    /**
     * The review's revision is the expected revision, which ties the sale to the state the cashier
     * saw. The handoff is reloaded and revalidated, and the review is rebuilt, before
     * specialistSale runs.
     */
    fun completeHandoff(
        reference: String,
        review: JSONObject,
        tenderedCents: Long,
        operationId: String,
    ): JSONObject = scoped {
        val module = handoffModule(reference)
        val definition = metadata(module)
        val command = JSONObject()
            .put("handoff", reference)
            .put("review", review)
            .put("tendered_cents", tenderedCents)
        store.domainCommand(
            module = module,
            operationId = operationId,
            command = command,
            expectedRevision = review.getLong("revision"),
            kind = "checkout",
            sensitive = definition.optBoolean("sensitive"),
        ) { state, context, visibleEffects ->
            val visibleWork = store.domainHandoff(reference)
                ?: error("The prepared work record is unavailable")
            val handoff = visibleWork.getJSONObject("handoff")
            validateHandoff(
                module,
                state,
                context,
                review.getLong("revision"),
                handoff,
            )
            val current = NativeLocalSpecialistHandoffRules.buildReview(
                module,
                review.getLong("revision"),
                handoff,
                context,
            )
            // Any difference between the rebuilt review and the submitted one in canonical form
            // stops the sale.
            require(
                NativeLocalDomainRules.canonical(current) == NativeLocalDomainRules.canonical(review),
            ) { "Work or catalogue prices changed. Review the current basket before taking cash" }
            val sale = visibleEffects.specialistSale(handoff, review, tenderedCents)
            // The state goes back unchanged; the sale itself is recorded through visibleEffects.
            JSONObject().put("state", state).put(
                "result",
                JSONObject()
                    .put("saved", true)
                    .put("sale", sale)
                    .put(
                        "message",
                        "Cash sale recorded with its work reference. Change: " +
                            "R${BigDecimal.valueOf(sale.getLong("change_cents"), 2).toPlainString()}",
                    ),
            )
        }
    }

    /**
     * Same checks as completeHandoff, preceded by a check for the customer_accounts capability.
     */
    fun invoiceHandoff(
        reference: String,
        review: JSONObject,
        customerId: String,
        operationId: String,
    ): JSONObject = scoped {
        val module = handoffModule(reference)
        val definition = metadata(module)
        val command = JSONObject()
            .put("handoff", reference)
            .put("review", review)
            .put("customer_id", customerId)
            .put("settlement", "ACCOUNT")
        store.domainCommand(
            module = module,
            operationId = operationId,
            command = command,
            expectedRevision = review.getLong("revision"),
            kind = "checkout",
            sensitive = definition.optBoolean("sensitive"),
        ) { state, context, visibleEffects ->
            val session = store.session() ?: error("Sign in first")
            require(
                "customer_accounts" in entitlements.capabilities(
                    session,
                    context.getJSONObject("tenant"),
                ),
            ) {
                "Refresh a verified subscription with customer accounts before issuing this invoice"
            }
            val visibleWork = store.domainHandoff(reference)
                ?: error("The prepared work record is unavailable")
            val handoff = visibleWork.getJSONObject("handoff")
            validateHandoff(
                module,
                state,
                context,
                review.getLong("revision"),
                handoff,
            )
            val current = NativeLocalSpecialistHandoffRules.buildReview(
                module,
                review.getLong("revision"),
                handoff,
                context,
            )
            require(
                NativeLocalDomainRules.canonical(current) == NativeLocalDomainRules.canonical(review),
            ) { "Work or catalogue prices changed. Review the current basket before invoicing" }
            // A handoff that records a customer_id can only be invoiced to that customer; without
            // one, any customerId is passed on.
            if (handoff.has("customer_id")) {
                require(handoff.getString("customer_id") == customerId) {
                    "A hotel folio must be invoiced to its recorded guest account"
                }
            }
            val invoice = visibleEffects.specialistInvoice(
                handoff,
                review,
                customerId,
            )
            JSONObject().put("state", state).put(
                "result",
                JSONObject()
                    .put("saved", true)
                    .put("invoice", invoice)
                    .put(
                        "message",
                        "Customer invoice recorded with its work reference. The amount " +
                            "remains outstanding until an actual receipt or approved credit is " +
                            "recorded.",
                    ),
            )
        }
    }

    /**
     * evaluate expects the returned bytes to be UTF-8 JSON holding ok, error and value.
     */
    private external fun evaluateNative(source: ByteArray, request: ByteArray): ByteArray

    companion object {
        /**
         * Loads the native library when the class is initialized, before evaluateNative can be
         * called.
         */
        init {
            System.loadLibrary("ivb_specialist")
        }
    }
}
