/*
 * Validates and normalises collection data before it is stored or sent: schedule fields, business
 * and mandate identifiers, owner scopes, routes and consent addresses. Each check uses require, so
 * it throws IllegalArgumentException with a user-facing message. scope builds the profile, tenant
 * and branch triple from an owner session, and sameScope compares such triples field by field.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONObject

object NativeRecurringProtocol {
    const val ENDPOINT = "https://collections.example/api/recurring"
    /** The system property points the client at another host of this service, such as a stand-in. */
    fun endpoint(): String = System.getProperty("native.collections.endpoint") ?: ENDPOINT
    const val MODULE = "recurring_collections"

    /**
     * Accepts only the listed fixed paths, with BUS- and RC- ids of 32 lowercase hex characters,
     * so an uppercase id or an unknown mandate verb fails.
     */
    fun route(path: String): String {
        require("""/native/v1/(?:status|businesses(?:/BUS-[a-f0-9]{32}(?:/(?:connection|ledger|mandates(?:/RC-[a-f0-9]{32}/(?:link|pause|resume|cancel|refresh|allocate))?))?)?)"""
            .toRegex().matches(path)) { "Unsupported collections route." }
        return path
    }

    fun scope(session: JSONObject): JSONObject {
        require(session.optString("role") == "owner") {
            "Only the local business owner can manage collections."
        }
        return JSONObject().put("profile", session.getString("profile_id"))
            .put("tenant_id", session.getString("profile_id"))
            .put("branch_id", session.getString("branch_id"))
    }

    /**
     * A blank local value counts as a mismatch, so two empty scopes never match.
     */
    fun sameScope(local: JSONObject, session: JSONObject) = listOf(
        "profile", "tenant_id", "branch_id"
    ).all {
        val value = local.optString(it)
        value.isNotBlank() && value == session.optString(it)
    }

    fun schedule(
        input: JSONObject,
        today: LocalDate = LocalDate.now(ZoneOffset.UTC),
        validateDate: Boolean = true
    ) = JSONObject().also { result ->
        val limits = mapOf(
            "request_key" to 80, "reference" to 100, "customer" to 100,
            "email" to 100, "description" to 100, "terms" to 4_000
        )
        // Limits are UTF-8 byte counts of the trimmed value, and any control character below space
        // is rejected.
        limits.forEach { (field, max) ->
            val value = input.getString(field).trim()
            require(
                value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= max &&
                    value.none { it < ' ' }
            ) { "Enter valid $field (maximum $max bytes)." }
            result.put(field, value)
        }
        NativeCloudProtocol.email(result.getString("email"))
        val amount = input.getString("amount")
        // Up to seven integer digits with no leading zero, and at most two decimals.
        require(Regex("(?:0|[1-9][0-9]{0,6})(?:\\.[0-9]{1,2})?").matches(amount)) {
            "Enter a ZAR amount with at most two decimals."
        }
        // For example, 12.5 becomes 1250 cents and is stored as 12.50, while 4.99 gives 499 cents
        // and fails the minimum.
        val cents = BigDecimal(amount).movePointRight(2).longValueExact()
        require(cents in 500..100_000_000) { "Collections must be R5 to R1,000,000." }
        result.put("amount", BigDecimal.valueOf(cents, 2).toPlainString())
        val frequency = input.getInt("frequency")
        require(frequency in setOf(3, 6)) { "Choose monthly or annual collections." }
        result.put("frequency", frequency)
        val date = LocalDate.parse(input.getString("billing_date"))
        // The input must equal its parsed ISO form exactly.
        require(date.toString() == input.getString("billing_date")) {
            "Use a valid YYYY-MM-DD date."
        }
        // Tomorrow passes, today fails, and a date more than 366 days ahead fails.
        if (validateDate) require(
            date > today && date <= today.plusDays(366)
        ) {
            "The next collection must be tomorrow or later, within one year."
        }
        result.put("billing_date", date.toString())
    }

    fun freshKey(): String = UUID.randomUUID().toString()

    fun business(value: JSONObject, scope: JSONObject): JSONObject {
        require(
            value.getString("id").matches(Regex("BUS-[a-f0-9]{32}")) &&
                sameScope(value.getJSONObject("scope"), scope)
        ) {
            "The collections business belongs to another branch or profile."
        }
        require(value.getString("mode") in setOf("LIVE", "SANDBOX"))
        return value
    }

    fun mandate(id: String): String {
        require(id.matches(Regex("RC-[a-f0-9]{32}"))) { "Invalid schedule reference." }
        return id
    }

    fun consentUrl(raw: String): String {
        // The address must be the current endpoint plus /consent/ and exactly 43 URL-safe
        // characters; the escaped endpoint matches literally.
        require(raw.matches(Regex(Regex.escape("${endpoint()}/consent/") + "[A-Za-z0-9_-]{43}"))) {
            "The server returned an unexpected customer consent address."
        }
        return raw
    }
}
