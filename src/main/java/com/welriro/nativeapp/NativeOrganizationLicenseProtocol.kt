/*
 * Builds the outgoing licence request and validates the server's offer. request accepts only an
 * exact three-key scope whose profile equals tenant_id and is not a sample, plus an installation
 * id. offer checks the service flags, organisation name and token shape, then decodes the token's
 * middle part and requires its claims to match this tenant and installation. It also requires a
 * lease of at most one day. Both functions return copies made through toString, so later edits do
 * not reach the caller's objects.
 */
package com.welriro.nativeapp

import java.time.Instant
import java.util.Base64
import org.json.JSONObject

internal object NativeOrganizationLicenseProtocol {
    const val ENDPOINT =
        "https://ivb.example/api/native-license/native/v1/organization-license"
    const val MAX_RESPONSE = 65_536

    fun request(scope: JSONObject, installation: String): JSONObject {
        // Extra or missing keys are rejected, not just wrong values.
        require(scope.keys().asSequence().toSet() == setOf("profile", "tenant_id", "branch_id"))
        val value = JSONObject(scope.toString())
        listOf("profile", "tenant_id", "branch_id").forEach {
            require(value.getString(it).matches(Regex("[A-Za-z0-9_.:-]{1,100}")))
        }
        require(value.getString("profile") == value.getString("tenant_id") &&
            !value.getString("profile").startsWith("SAMPLE-")) {
            "Sample businesses cannot request hosted licences."
        }
        // INSTALL- followed by 36 lowercase hex digits or hyphens, and the grouping of the hyphens
        // is not checked.
        require(installation.matches(Regex("INSTALL-[a-f0-9-]{36}")))
        return JSONObject()
            .put("version", 1)
            .put("scope", value)
            .put("installation_id", installation)
    }

    fun offer(value: JSONObject, scope: JSONObject, installation: String): JSONObject {
        require(
            value.optBoolean("ok") &&
                value.opt("charged") == false &&
                value.optString("license_mode") == "COMPLIMENTARY" &&
                value.optString("provider_environment") == "SANDBOX"
        ) { "The service did not supply a complimentary organisation licence." }
        val organization = value.getString("organization")
        require(organization.isNotBlank() && organization.length <= 120)
        require(organization.none { it.code < 32 })
        val token = value.getJSONObject("entitlement").getString("token")
        require(token.length <= 32_768)
        // The token must be v1, a dot, base64url claims, a dot and one more base64url part, and
        // only the claims part is decoded here.
        val parts = token.split('.')
        require(
            parts.size == 3 &&
                parts[0] == "v1" &&
                parts.drop(1).all { it.matches(Regex("[A-Za-z0-9_-]+")) }
        ) { "The supplied licence has no valid signed token." }
        val claims = JSONObject(
            String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
        )
        require(
            claims.optString("tenant_id") == scope.getString("tenant_id") &&
                claims.optString("installation_id") == installation &&
                claims.optString("license_mode") == "COMPLIMENTARY" &&
                claims.opt("amount_minor") is Number &&
                claims.get("amount_minor").toString() == "0" &&
                claims.optString("receipt_id").startsWith("GRANT-ORG-") &&
                claims.optString("plan") in setOf("medium", "large")
        ) { "The supplied licence does not cover this organisation and device." }
        val expires = Instant.parse(claims.getString("expires_at"))
        val issued = Instant.parse(claims.getString("issued_at"))
        val refresh = Instant.parse(claims.getString("refresh_after"))
        // For example, issued 10:00:00 and expiring 10:00:00 the next day gives 86,400 seconds and
        // passes, but one second later fails, and refresh must fall between issue and expiry.
        require(
            expires.isAfter(issued) &&
                expires.epochSecond - issued.epochSecond <= 86_400 &&
                refresh >= issued &&
                refresh <= expires &&
                value.getString("lease_expires_at") == claims.getString("expires_at") &&
                value.getString("refresh_after") == claims.getString("refresh_after") &&
                value.optInt("revocation_max_offline_hours") == 24
        )
        // Parsed only to reject a malformed date, which throws.
        Instant.parse(value.getString("organization_expires_at"))
        return JSONObject(value.toString())
    }
}
