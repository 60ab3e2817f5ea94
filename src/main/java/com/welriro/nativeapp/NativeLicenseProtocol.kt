/*
 * Checks a licence token of the form v1.payload.signature against an EC public key on secp256r1,
 * then validates the decoded JSON payload's issuer, status, identity, plan, payment mode, sequence
 * and dates. verify returns a copy of the payload with a guard record holding the lease sequence,
 * server anchor, highest wall time and elapsed reading. When that guard is passed back as prior,
 * later calls reject older leases and backward clock moves. token pulls the raw token out of
 * pasted text, and capabilities maps a plan to its feature set.
 */
package com.welriro.nativeapp

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Instant
import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

class NativeLicenseProtocol(private val publicKey: PublicKey = productionKey()) {
    /**
     * Each failed check throws IllegalArgumentException with a user-facing message. wall is the
     * device clock in epoch milliseconds; elapsed is a monotonic reading that may not go below
     * zero.
     */
    fun verify(
        rawToken: String,
        tenant: String,
        installation: String,
        wall: Long,
        elapsed: Long,
        prior: JSONObject = JSONObject(),
    ): NativeLicenseVerified {
        require(rawToken.length <= MAX_INPUT && tenant.isNotBlank() && installation.matches(Regex("INSTALL-[a-f0-9-]{36}"))) {
            "Invalid licence or device identity."
        }
        // The first segment must be exactly "v1", and the other two must be non-empty base64url
        // text.
        val parts = rawToken.split('.'); require(parts.size == 3 && parts[0] == "v1") { "Use a signed IVB licence file." }
        require(parts[1].matches(Regex("[A-Za-z0-9_-]+")) && parts[2].matches(Regex("[A-Za-z0-9_-]+"))) { "Use a signed IVB licence file." }
        // The signed bytes are the header and payload text exactly as received, so any re-encoding
        // of the payload would fail verification.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey); update("${parts[0]}.${parts[1]}".toByteArray(Charsets.UTF_8))
        }
        // The signature arrives as raw 64-byte r||s, but SHA256withECDSA expects DER. rawToDer
        // strips leading zero bytes and adds one 0x00 when the top bit is set, so an r starting
        // 0x80 becomes 33 bytes.
        require(
            signature.verify(
                rawToDer(
                    Base64.getUrlDecoder().decode(parts[2]),
                ),
            ),
        ) { "The licence signature could not be verified." }

        // The payload is only parsed after the signature has passed.
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        require(
            payload.get("version") is Number && payload.getInt("version") == 2 &&
                payload.getString("issuer") == "welriro-subscription-billing" &&
                payload.getString("source") == "SERVER_VERIFIED" && payload.getString("status") == "ACTIVE",
        ) { "This is not an active server-verified licence." }
        require(
            payload.getString("tenant_id") == tenant && payload.getString("installation_id") == installation,
        ) { "This licence belongs to a different business or device. Create an activation request for this device." }
        val complimentaryGrant =
            payload.optString("license_mode") == "COMPLIMENTARY" &&
                payload.getLong("amount_minor") == 0L &&
                payload.optString("receipt_id").startsWith("GRANT-")
        // && binds tighter than ||, so this accepts either a complimentary grant or a LIVE
        // provider with a positive amount.
        require(complimentaryGrant || payload.optString("provider_mode") == "LIVE" && payload.getLong("amount_minor") > 0L) {
            "A live paid or server-authorized complimentary licence is required."
        }
        val plan = payload.getString("plan"); require(plan in setOf("mini", "medium", "large") && payload.getString("receipt_id").isNotBlank() && payload.getString("license_id").isNotBlank()) {
            "Unsupported licence plan or receipt."
        }
        require(payload.optString("license_mode") in setOf("ONLINE_REFRESH", "OFFLINE_ACTIVATION", "COMPLIMENTARY") && payload.get("amount_minor") is Number && payload.get("server_time_ms") is Number) { "Invalid signed licence fields." }
        val sequence = payload.getLong("lease_sequence")
        // Comparing the JSON text with the Long rejects fractional values: 3.5 reads as 3 but
        // prints as "3.5".
        require(payload.get("lease_sequence") is Number && sequence > 0 && payload.get("lease_sequence").toString() == sequence.toString()) { "Invalid licence sequence." }
        val serverTime = payload.getLong("server_time_ms")
        val notBefore = Instant.parse(payload.getString("not_before")).toEpochMilli()
        val expiresAt = Instant.parse(payload.getString("expires_at")).toEpochMilli()
        val verifiedAt = Instant.parse(payload.getString("verified_at")).toEpochMilli()
        // verified_at may lead the server time by up to CLOCK_TOLERANCE, five minutes.
        require(serverTime > 0 && notBefore <= serverTime && expiresAt > serverTime && verifiedAt <= serverTime + CLOCK_TOLERANCE && wall > 0 && elapsed >= 0) { "Invalid licence dates." }
        // An empty prior means a first activation, so the identity and ordering checks are
        // skipped.
        if (prior.length() > 0) {
            require(prior.getString("tenant_id") == tenant && prior.getString("installation_id") == installation) { "The device licence guard has a different identity." }
            // Equal sequences pass, so re-importing the same lease is allowed.
            require(sequence >= prior.getLong("lease_sequence") && serverTime >= prior.getLong("server_anchor_ms")) { "An older licence cannot replace a newer signed lease." }
        }
        val priorWall = prior.optLong("highest_wall_ms", 0); val priorAnchor = prior.optLong("server_anchor_ms", 0)
        // The device clock may trail each reference time by at most five minutes: a wall 4 minutes
        // behind serverTime passes, 6 minutes behind fails.
        require(wall + CLOCK_TOLERANCE >= serverTime && wall + CLOCK_TOLERANCE >= notBefore && wall + CLOCK_TOLERANCE >= priorWall && wall + CLOCK_TOLERANCE >= priorAnchor) {
            "The device clock moved backwards. Correct the time before using paid tools."
        }
        // With no prior reading, priorElapsed equals elapsed, so no monotonic advance is applied.
        val priorElapsed = prior.optLong("elapsed_ms", elapsed)
        // Advance the last known wall time by the monotonic elapsed time so clock rollbacks cannot extend the lease.
        val effectiveWall = maxOf(wall, serverTime, priorWall, if (elapsed >= priorElapsed) priorWall + (elapsed - priorElapsed) else priorWall)
        // Example: priorWall 1,000,000, priorElapsed 50,000, elapsed 110,000, wall 900,000 and
        // serverTime 800,000 give effectiveWall 1,060,000. If elapsed dropped below priorElapsed,
        // only priorWall is carried forward.
        require(effectiveWall < expiresAt) { "This signed licence has expired. Import a renewed licence; your existing records remain available." }
        // The server anchor never decreases, and the returned guard becomes the next call's prior.
        return NativeLicenseVerified(JSONObject(payload.toString()), JSONObject().put("tenant_id", tenant).put("installation_id", installation).put("lease_sequence", sequence).put("server_anchor_ms", maxOf(priorAnchor, serverTime)).put("highest_wall_ms", effectiveWall).put("elapsed_ms", elapsed))
    }

    companion object {
        const val MAX_INPUT = 32_768; const val CLOCK_TOLERANCE = 300_000L
        private const val X = "Fh9_-9MCXgYfNaZ1kNTyFsDRCYsIje9q1PS3Lgz4vrI"; private const val Y = "15gVRert-GKATm0Nve0BEmeRQNxIWzcMOLyFZqX6Qoc"
        /**
         * Each set extends the one before: mini adds to basic, medium adds to mini, and large adds
         * branch and API features to medium.
         */
        private val basic = setOf("pos_sales", "basic_stock", "daily_summary", "manual_backup", "data_export", "browser_receipts", "online_store_preview")
        private val mini = basic + setOf("staff_logins", "customer_display", "purchase_orders", "grv", "advanced_inventory", "cash_up", "customer_accounts", "connected_mode", "printer_bridge", "online_store_publish", "custom_domain", "catalog_orders", "whatsapp_orders", "cloud_auto_backup")
        private val medium = mini + setOf("online_checkout", "click_collect", "delivery", "storefront_app", "advanced_roles", "accounting", "vat", "payroll", "vision", "supplier_payments", "month_end")
        /**
         * Any unrecognised plan, including "solo", gets only the basic set.
         */
        fun capabilities(plan: String): Set<String> = when (plan) { "mini" -> mini; "medium" -> medium; "large" -> medium + setOf("multi_branch_store", "branch_catalog", "multi_branch", "consolidation", "api", "audit_controls", "custom_roles"); else -> basic }
        /**
         * Takes either a bare token or a JSON object carrying it as "token" or "license.token". A
         * JSON object with neither yields an empty string, which verify then rejects.
         */
        fun token(input: String): String {
            // The size limit applies before trimming, so surrounding whitespace counts toward it.
            require(input.length <= MAX_INPUT) { "The licence file is too large." }
            val trimmed = input.trim()
            return if (trimmed.startsWith("{")) JSONObject(trimmed).let { it.optString("token").ifBlank { it.optJSONObject("license")?.optString("token").orEmpty() } } else trimmed
        }
        // Converts a raw 64-byte r||s ECDSA signature into DER encoding.
        private fun rawToDer(raw: ByteArray): ByteArray { require(raw.size == 64) { "Invalid licence signature size." }; fun int(offset: Int): ByteArray { val minimal = raw.copyOfRange(offset, offset + 32).dropWhile { it == 0.toByte() }.toByteArray().let { if (it.isEmpty()) byteArrayOf(0) else it }; return if ((minimal[0].toInt() and 0x80) != 0) byteArrayOf(0) + minimal else minimal }; val r = int(0); val s = int(32); return byteArrayOf(0x30, (4 + r.size + s.size).toByte(), 0x02, r.size.toByte()) + r + byteArrayOf(0x02, s.size.toByte()) + s }
        /**
         * X and Y are read as unsigned big-endian coordinates of a point on the named curve
         * secp256r1.
         */
        fun productionKey(): PublicKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(BigInteger(1, Base64.getUrlDecoder().decode(X)), BigInteger(1, Base64.getUrlDecoder().decode(Y))), AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)))
    }
}
