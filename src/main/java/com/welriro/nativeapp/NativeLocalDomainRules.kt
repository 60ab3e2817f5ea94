/*
 * Checks workspace data and turns it into exact, repeatable forms. canonical writes org.json
 * values as stable text. fingerprint hashes that text, and validate measures the same text for its
 * total size limit. decimalCents and signedQuantity parse amounts as BigDecimal and reject values
 * that are too precise or too large.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object NativeLocalDomainRules {
    fun module(value: String): String {
        // Accepts 1 to 80 characters: a lowercase letter, then lowercase letters, digits or
        // underscores. For example, "sales_2" passes and "2sales" fails.
        require(Regex("[a-z][a-z0-9_]{0,79}").matches(value)) { "Invalid business workspace" }
        return value
    }

    // Deterministic JSON text: object keys sorted, numbers normalized without trailing zeros.
    fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { key -> "${JSONObject.quote(key)}:${canonical(value.get(key))}" }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Number -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
        is Boolean -> value.toString()
        else -> error("Unsupported workspace value")
    }

    fun fingerprint(value: Any?): String =
        MessageDigest.getInstance("SHA-256").digest(canonical(value).toByteArray()).joinToString("") { "%02x".format(it) }

    // Checks nesting depth, sizes and key names; the total size is checked once at the top level.
    fun validate(value: Any?, depth: Int = 0) {
        require(depth <= 24) { "Workspace data is too deeply nested" }
        when (value) {
            null, JSONObject.NULL -> Unit
            is String -> require(value.length <= 100_000) { "Workspace text exceeds its limit" }
            is Number -> require(abs(value.toDouble()).isFinite()) { "Invalid workspace number" }
            is Boolean -> Unit
            is JSONArray -> {
                require(value.length() <= 20_000)
                repeat(value.length()) { validate(value.get(it), depth + 1) }
            }
            is JSONObject -> {
                require(value.length() <= 2_000)
                value.keys().forEach { key ->
                    require(key.length <= 200 && key !in setOf("__proto__", "prototype", "constructor"))
                    validate(value.get(key), depth + 1)
                }
            }
            else -> error("Unsupported workspace value")
        }
        // Nested calls pass a depth above zero, so they skip this serialization.
        if (depth == 0) require(canonical(value).toByteArray().size <= 4 * 1024 * 1024) { "Workspace exceeds the 4 MiB limit" }
    }

    fun decimalCents(value: Any?): Long {
        val decimal = BigDecimal("${value ?: ""}")
        require(decimal.scale() <= 2 && decimal.signum() >= 0) { "Amounts must use no more than two decimal places" }
        // For example, "12.34" becomes 1234 cents. The scale check above rejects "1.234" and
        // negative amounts.
        val cents = decimal.movePointRight(2).longValueExact()
        DomainRules.cents(cents)
        return cents
    }

    fun signedQuantity(value: Any?): BigDecimal {
        val decimal = BigDecimal("${value ?: ""}")
        // Negative values are allowed. For example, "-2.125" passes and "0.0001" fails.
        require(decimal.scale() <= 3 && decimal.abs() <= BigDecimal("999999999")) { "Stock movement needs at most three decimal places" }
        return decimal
    }
}
