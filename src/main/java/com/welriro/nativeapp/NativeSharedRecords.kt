/*
 * Checks host JSON records and turns sale orders into receipt JSON with amounts in integer cents.
 * The public resolveReceipt either reads a local receipt or, when the client is paired, hands off
 * to the internal overload. That overload takes an order id from the operation envelope and finds
 * exactly one matching order in the fetched orders. It then checks the order's tenant and branch
 * against the pairing, fetches payments and builds the result with receipt. Every amount goes
 * through decimal and cents, and canSell runs the same checks but returns a yes/no answer.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

/** Validates host read records and maps them to native display models. */
object NativeSharedRecords {
    /**
     * Takes a JSON number or string, checks it against a bounded plain or exponent pattern, then
     * limits precision to 28 digits and scale to -12..12. For example, "1.2e-20" has scale 21 and
     * is rejected, while "1e5" has scale -5 and passes.
     */
    private fun decimal(row: JSONObject, key: String, nonNegative: Boolean = true): BigDecimal {
        val raw = row.opt(key)
        val text = when (raw) { is Number -> raw.toString(); is String -> raw; else -> throw IllegalArgumentException("The host has no valid $key value") }
        require(text.length in 1..48 && Regex("-?[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]{1,3})?").matches(text))
        { "The host has an invalid $key value" }
        val value = BigDecimal(text)
        require(value.precision() <= 28 && value.scale() in -12..12 && (!nonNegative || value.signum() >= 0))
        { "The host has an unsupported $key value" }
        return value
    }
    /**
     * Moves the decimal point two places, rounds half-up and then requires the result to fit in a
     * Long. For example, "12.345" becomes 1234.5 and then 1235, and an out-of-range value throws
     * ArithmeticException.
     */
    private fun cents(row: JSONObject, key: String, nonNegative: Boolean = true): Long = decimal(row, key, nonNegative).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
    /**
     * Reads a string or a number's text, or empty when the key holds anything else. Control
     * characters and DEL are removed before truncating to max.
     */
    private fun text(row: JSONObject, key: String, max: Int = 200): String = ((row.opt(key) as? String ?: (row.opt(key) as? Number)?.toString().orEmpty()).filter { it.code >= 32 && it.code != 127 }).take(max)
    /**
     * A missing or non-string currency becomes empty and so fails the three-uppercase-letter
     * check.
     */
    private fun currencyCode(row: JSONObject): String = (row.opt("currency") as? String).orEmpty().also { require(it.matches(Regex("[A-Z]{3}"))) { "The host order has no valid currency" } }

    fun priceCents(row: JSONObject): Long = cents(row, "price")
    /**
     * Removes trailing zeros and avoids exponent form, so "5.000" gives "5" and "1E+2" gives
     * "100".
     */
    fun stockQuantity(row: JSONObject): String = decimal(row, "stock").stripTrailingZeros().toPlainString()
    fun totalCents(order: JSONObject): Long = cents(order, "total_amount")
    /**
     * Any failed require or parse error becomes false instead of propagating. packaging_enabled
     * passes only when it is absent, JSON null, false, 0 or an empty string.
     */
    fun canSell(row: JSONObject): Boolean = runCatching {
        require(row.opt("packaging_enabled") in listOf(null, JSONObject.NULL, false, 0, ""))
        require(!row.optBoolean("deleted") && !row.optBoolean("is_deleted"))
        // An active flag blocks the sale only when the key is present and does not read as true.
        require(!row.has("active") || row.optBoolean("active", true)); require(!row.has("is_active") || row.optBoolean("is_active", true))
        require(text(row, "id").isNotEmpty() && text(row, "sku").isNotBlank() && text(row, "name").isNotBlank())
        // Called only so their validation can throw; the values are discarded.
        priceCents(row); stockQuantity(row)
    }.isSuccess

    /**
     * A local client returns its own receipt for the order_id, read from result when present and
     * otherwise from the envelope. Any other client must be paired and supplies records as the
     * fetcher.
     */
    fun resolveReceipt(client: NativeBusinessClient, envelope: JSONObject): JSONObject {
        if (client is NativeLocalBusinessClient) {
            require(!envelope.has("state") || envelope.getString("state") == "done")
            return client.localReceipt((envelope.optJSONObject("result") ?: envelope).getString("order_id"))
        }
        val pairing = client.pairing() ?: throw LanFailure("Pair with a shop first")
        return resolveReceipt(envelope, pairing, client::records)
    }

    /**
     * Records come in as a function, so the same logic runs with any record source.
     */
    internal fun resolveReceipt(envelope: JSONObject, pairing: JSONObject, records: (String) -> JSONArray): JSONObject {
        // An absent ok passes, and a present one must be true.
        require(!envelope.has("ok") || envelope.optBoolean("ok")) { "The host did not confirm this operation" }
        require(!envelope.has("state") || envelope.optString("state") == "done") { "Check the original operation before displaying a sale receipt" }
        // The result may be a nested object, a bare id, or the envelope itself.
        val result = if (envelope.has("result")) envelope.opt("result") else envelope
        // An order_id field is used first. Otherwise an object that has both items and
        // total_amount gives its own id. A bare string or number is used directly, so {"result":
        // 42} yields "42".
        val orderId = when (result) {
            is JSONObject -> when { result.has("order_id") -> result.opt("order_id") else -> result.takeIf { it.has("items") && it.has("total_amount") }?.opt("id") }
            is String, is Number -> result
            else -> null
        }?.let { if (it is String || it is Number) it.toString() else null }
        // The 128-character limit matches the 128-character text read used to compare order ids
        // below.
        require(!orderId.isNullOrBlank() && orderId.length <= 128) { "This host operation did not return a sale order" }
        val orders = records("orders")
        // Finding no match and finding duplicate matches both fail, and the message warns against
        // charging twice.
        val sale = (0 until orders.length()).mapNotNull(orders::optJSONObject).filter { text(it, "id", 128) == orderId }.singleOrNull()
            ?: throw IllegalArgumentException("This sale is unavailable in your current branch or staff permissions. Check its reference on the host; do not charge again.")
        val tenant = text(pairing, "tenant_id")
        // branch_id comes from the nested device object when there is one, otherwise from the
        // pairing itself.
        val branch = text(pairing.optJSONObject("device") ?: pairing, "branch_id")
        // A blank tenant or branch on the pairing fails even if the sale's values are also blank.
        require(tenant.isNotBlank() && branch.isNotBlank() && text(sale, "tenant_id") == tenant && text(sale, "branch_id") == branch)
        { "This receipt belongs to a different shop or branch" }
        // A 403 on payments leaves an empty list, so the receipt still builds without payment
        // lines. Other failures are rethrown.
        val paymentRows = try { records("payments") } catch (problem: LanFailure) {
            if (problem.status == 403) JSONArray() else throw problem
        }
        return receipt(sale, paymentRows, text(pairing, "business_name").ifBlank { "Shared shop" })
    }

    /**
     * Checks the order id, currency and item lines before building output. Any invalid amount
     * anywhere aborts the whole receipt.
     */
    fun receipt(order: JSONObject, payments: JSONArray, businessName: String): JSONObject {
        val orderId = text(order, "id", 128)
        require(orderId.isNotBlank()) { "The host order has no reference" }
        val currency = currencyCode(order)
        val itemRows = order.optJSONArray("items") ?: throw IllegalArgumentException("The host has no receipt lines for this order")
        require(itemRows.length() in 1..2000) { "The host order has no supported receipt lines" }
        val linesOut = JSONArray()
        repeat(itemRows.length()) { index ->
            val line = itemRows.getJSONObject(index)
            val quantity = decimal(line, "qty")
            // decimal already rejects negative quantities; this check also rejects zero.
            require(quantity.signum() > 0) { "The host receipt quantity is invalid" }
            linesOut.put(JSONObject()
                .put("name", text(line, "name", 500)).put("sku", text(line, "sku"))
                .put("quantity", quantity.stripTrailingZeros().toPlainString())
                .put("unit_price_cents", cents(line, "unit_price"))
                .put("line_total_cents", cents(line, "line_total")).apply {
                    // Optional fields are written only when their key exists, but a present key
                    // with a bad value still throws.
                    if (line.has("discount_amount")) put("discount_cents", cents(line, "discount_amount"))
                    if (line.has("tax_amount")) put("vat_cents", cents(line, "tax_amount"))
                    if (line.has("net_amount")) put("net_cents", cents(line, "net_amount"))
                    if (line.has("tax_rate")) put("vat_rate", decimal(line, "tax_rate").toPlainString())
                    if (line.has("tax_code")) put("tax_code", text(line, "tax_code", 40))
                    if (line.has("package_name")) put("package_name", text(line, "package_name", 80))
                })
        }
        return JSONObject()
            .put("id", orderId).put("order_number", text(order, "order_number").ifBlank { orderId })
            .put("created_at", text(order, "created_at", 80))
            .put("actor_username", text(order, "cashier_username").ifBlank { text(order, "cashier") })
            .put("currency", currency)
            .put("document_type", "SALES_RECEIPT")
            .put("business", JSONObject().put("business_name", businessName.filter { it.code >= 32 && it.code != 127 }.take(200)).put("vat_registered", false))
            .put("vat_registered_at_sale", order.optBoolean("vat_registered"))
            .put("lines", linesOut).put("total_cents", totalCents(order))
            .put("vat_cents", cents(order, "vat_amount")).put("payment_method", text(order, "payment_method", 80))
            .put("cash_details_available", false).apply {
                if (order.has("subtotal")) put("net_cents", cents(order, "subtotal"))
                if (order.has("vat_rate")) put("vat_rate", decimal(order, "vat_rate").toPlainString())
                if (order.has("discount_amount")) put("discount_cents", cents(order, "discount_amount"))
                // A rounding adjustment may be negative, so the sign check is turned off.
                if (order.has("cash_rounding_adjustment")) put("cash_rounding_cents", cents(order, "cash_rounding_adjustment", false))
                val breakdown = JSONObject()
                val source = order.optJSONObject("tax_breakdown")
                // Only these three buckets are copied, in this order, and missing ones are
                // skipped. An empty breakdown object is still written.
                listOf("STANDARD", "ZERO", "EXEMPT").forEach { rate ->
                    val row = source?.optJSONObject(rate) ?: return@forEach
                    val out = JSONObject()
                    listOf("gross", "net", "tax", "gross_net", "gross_tax").forEach { key ->
                        if (row.has(key)) out.put("${key}_cents", cents(row, key))
                    }
                    breakdown.put(rate, out)
                }
                put("tax_breakdown", breakdown)
                val paymentLines = JSONArray()
                // Running sums across all cash lines that have tender details.
                var tendered = 0L
                var change = 0L
                var cashLines = 0
                var details = true
                repeat(payments.length()) { index ->
                    val payment = payments.optJSONObject(index) ?: return@repeat
                    // Payments for another order, tenant or branch are skipped silently.
                    if (text(payment, "order_id", 128) != orderId || text(payment, "tenant_id") != text(order, "tenant_id") || text(payment, "branch_id") != text(order, "branch_id")) return@repeat
                    // The currency is compared only when the payment carries one.
                    if (payment.has("currency")) require(currencyCode(payment) == currency) { "Host payment currency does not match the receipt" }
                    val method = text(payment, "method", 80)
                    val out = JSONObject().put("method", method).put("amount_cents", cents(payment, "amount"))
                    // A line counts as cash when either its method_class or its method is CASH.
                    if (text(payment, "method_class", 40) == "CASH" || method == "CASH") {
                        cashLines += 1
                        // Both fields must be present and non-null, and tendered minus change must
                        // equal the amount. For example, 2000 tendered and 550 change requires an
                        // amount of 1450.
                        if (payment.has("cash_tendered") && payment.has("change_due") && !payment.isNull("cash_tendered") && !payment.isNull("change_due")) {
                            val paid = cents(payment, "cash_tendered")
                            val given = cents(payment, "change_due")
                            require(paid >= given && paid - given == out.getLong("amount_cents")) { "Host cash tender details do not balance" }
                            // addExact throws instead of letting the totals wrap around.
                            tendered = Math.addExact(tendered, paid); change = Math.addExact(change, given)
                            out.put("tendered_cents", paid).put("change_cents", given)
                        } else details = false
                    }
                    paymentLines.put(out)
                }
                put("payment_lines", paymentLines)
                // One cash line without details hides the totals, although lines that had details
                // keep their own tendered and change values.
                if (cashLines > 0 && details) put("cash_details_available", true).put("tendered_cents", tendered).put("change_cents", change)
            }
    }
}
