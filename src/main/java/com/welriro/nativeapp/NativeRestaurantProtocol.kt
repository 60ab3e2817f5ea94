/*
 * Checks and shapes restaurant data held as org.json objects. It validates a snapshot against a
 * device pairing, converts money to whole cents, hashes orders, and builds argument arrays or
 * "kind"-tagged guard objects for payments, splits, merges, price reviews, modifier groups and
 * recipes. Most checks use require, so bad input throws IllegalArgumentException with a
 * user-facing message. editable, unpaid, cents and lineTotal are shared by the later builders.
 * allows settles permissions from explicit deny and grant lists first, then from a role table.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object NativeRestaurantProtocol {
    // Deterministic JSON text with sorted object keys, used for fingerprinting.
    fun canonical(value: Any?): String = when (value) {
        // Both Kotlin null and JSONObject.NULL give "null". Keys are sorted again at every nesting
        // level. Numbers and booleans use toString, so 1 and 1.0 produce different text and
        // different fingerprints.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(",", prefix = "{", postfix = "}") { k ->
                "${JSONObject.quote(k)}:${canonical(value.get(k))}"
            }
        is JSONArray -> (0 until value.length())
            .joinToString(",", prefix = "[", postfix = "]") { i -> canonical(value.get(i)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * SHA-256 over the UTF-8 canonical text, rendered as 64 lowercase hex characters. Two orders
     * that differ only in key order get the same fingerprint.
     */
    fun fingerprint(order: JSONObject): String = MessageDigest.getInstance("SHA-256")
        .digest(canonical(order).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    fun validateSnapshot(state: JSONObject, pairing: JSONObject): JSONObject {
        // optInt gives 0 when schema is missing, so a missing schema is rejected. A missing
        // tenant_id in either object throws JSONException from getString instead of this message.
        require(
            state.optInt("schema") == 1 &&
                state.getString("tenant_id") == pairing.getString("tenant_id")
        ) { "The restaurant belongs to another business or uses an unsupported data version." }
        // Uses the pairing's own branch_id, falling back to device.branch_id. A blank result or
        // "*" accepts any branch, but the snapshot must still name a non-blank branch.
        val expected = pairing.optString("branch_id")
            .ifBlank { pairing.optJSONObject("device")?.optString("branch_id").orEmpty() }
        require(
            state.optString("branch_id").isNotBlank() &&
                (expected.isBlank() || expected == "*" || state.getString("branch_id") == expected)
        ) { "The restaurant belongs to another branch." }
        // Snapshots with more than 10000 orders are refused. An accepted state is returned as the
        // same object, unchanged.
        require(state.getJSONArray("orders").length() <= 10000) { "This restaurant needs a filtered host view." }
        return state
    }

    /**
     * A null array yields an empty list. A non-object element makes getJSONObject throw.
     */
    fun objects(values: JSONArray?): List<JSONObject> =
        List(values?.length() ?: 0) { i -> values!!.getJSONObject(i) }

    /**
     * optString returns "" for a missing closed_at, so an order without it counts as open. A
     * pending payment or complimentary object blocks all edits.
     */
    fun editable(order: JSONObject) = order.optString("closed_at").isBlank() &&
        order.optJSONObject("payment_pending") == null && order.optJSONObject("complimentary_pending") == null

    /**
     * Any state other than DRAFT or CANCELLED passes, including a missing state.
     */
    fun unpaid(line: JSONObject) = line.optString("paid_sale_id").isBlank() &&
        line.optString("complimentary_reference").isBlank() &&
        line.optString("state") !in setOf("DRAFT", "CANCELLED")

    /**
     * Null counts as zero. The 0–100000000 range is checked before rounding. Then HALF_UP to two
     * places and the point moves right, e.g. "12.345" → 12.35 → 1235. Non-numeric text throws
     * NumberFormatException.
     */
    fun cents(value: Any?): Long = BigDecimal(value?.toString() ?: "0")
        .also { require(it >= BigDecimal.ZERO && it <= BigDecimal("100000000")) }
        .setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact()

    fun lineTotal(line: JSONObject): Long {
        // Example: unit_price "4.50" with qty 3 gives 450 × 3 = 1350 cents. Overflow throws
        // ArithmeticException rather than wrapping.
        val quantity = line.getInt("qty")
        require(quantity in 1..100)
        return Math.multiplyExact(cents(line.get("unit_price")), quantity.toLong())
    }

    fun selectedTotal(order: JSONObject, ids: List<String>): Long {
        // The size check rejects any id that matches no line. An empty list sums to 0.
        require(ids.distinct().size == ids.size) { "Select each unpaid item once." }
        val selected = objects(order.getJSONArray("lines")).filter { ids.contains(it.getString("id")) }
        require(selected.size == ids.size && selected.all { unpaid(it) }) {
            "Only sent, unpaid items can be selected."
        }
        return selected.fold(0L) { sum, line -> Math.addExact(sum, lineTotal(line)) }
    }

    /**
     * Repeats the selection checks from selectedTotal and adds a non-empty requirement and an
     * editable order. The total must be positive and fully covered by the cash tendered.
     */
    fun payment(order: JSONObject, ids: List<String>, tenderedCents: Long): JSONArray {
        require(editable(order)) { "Resolve this order\u2019s pending action before taking another payment." }
        require(ids.isNotEmpty() && ids.distinct().size == ids.size) { "Select unpaid items once." }
        val selected = objects(order.getJSONArray("lines")).filter { ids.contains(it.getString("id")) }
        require(selected.size == ids.size && selected.all { unpaid(it) }) {
            "Only sent, unpaid items can be selected."
        }
        val total = selectedTotal(order, ids)
        require(total > 0L && tenderedCents >= total) {
            "Cash received is below the selected bill."
        }
        // Positional arguments: order id, the selected ids, tendered amount and tender type.
        // Callers depend on this order.
        return JSONArray()
            .put(order.getString("id"))
            .put(JSONArray(ids))
            .put(BigDecimal.valueOf(tenderedCents, 2))
            .put("CASH")
    }

    fun openInput(
        mode: String,
        table: String,
        covers: String,
        customer: String,
        phone: String,
        address: String,
    ): JSONObject {
        require(mode in setOf("DINE_IN", "TAKEAWAY", "DELIVERY"))
        // Non-numeric covers become null, and null is never in 1..100, so they fail the next
        // check.
        val guests = covers.toIntOrNull()
        require(guests in 1..100) { "Enter 1–100 guests." }
        // Dine-in needs a table. Takeaway and delivery need a customer name instead.
        if (mode == "DINE_IN") require(table.isNotBlank()) { "Choose a configured table." }
        else require(customer.isNotBlank()) { "Enter a customer or collection name." }
        require(mode != "DELIVERY" || (phone.isNotBlank() && address.isNotBlank())) {
            "Delivery needs an address and contact number."
        }
        // Lengths are checked before trimming. The table is stored untrimmed, while the other text
        // fields are trimmed.
        require(table.length <= 40 && customer.length <= 100 && phone.length <= 50 && address.length <= 240) {
            "One of the order details is too long."
        }
        return JSONObject().put("mode", mode).put("table", table).put("covers", guests)
            .put("customer", customer.trim()).put("phone", phone.trim()).put("address", address.trim())
    }

    /**
     * The tables array and menu object are placed in the result by reference.
     */
    fun configuration(state: JSONObject) = JSONObject().put("kind", "configuration")
        .put("tables", state.getJSONArray("tables")).put("menu", state.getJSONObject("menu"))

    fun split(order: JSONObject, line: JSONObject, quantity: String): JSONArray {
        val qty = quantity.toIntOrNull()
        // Unlike unpaid, this test accepts DRAFT lines; only paid, comped or cancelled lines are
        // refused.
        require(
            editable(order) && line.optString("paid_sale_id").isBlank() &&
                line.optString("complimentary_reference").isBlank() && line.optString("state") != "CANCELLED"
        ) {
            "Choose an unpaid item on an editable order."
        }
        // The quantity must be strictly between 0 and the line's qty, so a line of 1 cannot be
        // split. A line of 5 allows 1–4.
        require(qty != null && qty > 0 && qty < line.getInt("qty")) {
            "Split fewer than the line quantity, using whole portions."
        }
        return JSONArray().put(order.getString("id")).put(line.getString("id")).put(qty)
    }

    fun mergeGuard(source: JSONObject, target: JSONObject): JSONObject {
        // Both bills must be dine-in, editable and have different ids.
        require(source.getString("id") != target.getString("id") && listOf(source, target).all { editable(it) && it.optString("mode") == "DINE_IN" }) {
            "Choose two different, editable table bills."
        }
        return JSONObject().put("kind", "orders").put("orders", JSONArray().put(source).put(target))
    }

    fun priceGuard(order: JSONObject, products: JSONArray): JSONObject {
        require(editable(order)) { "Resolve the original pending operation before reviewing prices." }
        val catalogue = objects(products)
        val prices = JSONArray()
        objects(order.getJSONArray("lines"))
            .filter {
                // Lines kept here are not paid, not comped and not cancelled, so DRAFT lines are
                // included. Item ids are compared as strings.
                it.optString("paid_sale_id").isBlank() &&
                    it.optString("complimentary_reference").isBlank() && it.optString("state") != "CANCELLED"
            }
            .map { it.get("item_id").toString() }
            .distinct()
            .forEach { id ->
                val item = catalogue.singleOrNull { it.get("id").toString() == id }
                // singleOrNull returns null for zero or several matches, so duplicate catalogue
                // ids also fail. A missing active flag counts as active.
                require(item != null && item.optBoolean("active", true)) {
                    "A bill item is unavailable. Ask a manager to review it."
                }
                prices.put(
                    JSONObject().put("item_id", id)
                        .put("price", BigDecimal(item.get("price").toString()).also {
                            require(it >= BigDecimal.ZERO && it <= BigDecimal("100000000")) {
                                "An item has an unsupported catalogue price."
                            }
                        })
                )
            }
        // Fails when no eligible line remains to review.
        require(prices.length() > 0) { "No unpaid items need price review." }
        return JSONObject().put("kind", "prices").put("order", order).put("prices", prices)
    }

    fun modifierGroups(groups: List<Triple<String, Boolean, String>>): JSONArray {
        require(groups.size <= 10) { "Use at most ten modifier groups." }
        val names = linkedSetOf<String>()
        val output = JSONArray()
        // Each triple is the group name, the required flag and newline-separated options. Blank
        // option lines are dropped after trimming.
        groups.forEach { (rawName, required, rawOptions) ->
            val name = rawName.trim()
            val options = rawOptions.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // Names are compared after trimming and case-sensitively. linkedSetOf also rejects
            // repeats.
            require(name.length in 1..60 && names.add(name)) {
                "Modifier group names must be unique and 1–60 characters."
            }
            require(
                options.size in 1..20 && options.all { it.length <= 60 } &&
                    options.distinct().size == options.size
            ) {
                "Each group needs 1–20 unique choices, at most 60 characters each."
            }
            output.put(
                JSONObject().put("name", name).put("required", required)
                    .put("options", JSONArray(options))
            )
        }
        return output
    }

    /**
     * Ingredient ids are not trimmed. Each must be non-blank, unique and differ from the finished
     * item's id.
     */
    fun ingredients(outputId: String, rows: List<Pair<String, String>>): JSONArray {
        require(rows.size in 1..60) { "Add 1–60 ingredient lines." }
        val ids = linkedSetOf<String>()
        val output = JSONArray()
        rows.forEach { (id, rawQuantity) ->
            require(id.isNotBlank() && id != outputId && ids.add(id)) {
                "Choose unique ingredients, different from the finished item."
            }
            // The pattern has no sign, so negative input is rejected here. "0" passes the pattern
            // but fails the positive check below.
            require(rawQuantity.trim().matches(Regex("""[0-9]+(?:\.[0-9]{1,3})?"""))) {
                "Ingredient quantities need up to three decimal places."
            }
            val quantity = BigDecimal(rawQuantity.trim())
            require(quantity > BigDecimal.ZERO && quantity <= BigDecimal("100000000")) {
                "Enter a positive ingredient quantity."
            }
            output.put(JSONObject().put("item_id", id).put("quantity", quantity))
        }
        return output
    }

    /**
     * A null recipe is stored as JSON null, so the recipe key is still present.
     */
    fun recipeGuard(id: String, recipe: JSONObject?) = JSONObject()
        .put("kind", "recipe").put("item_id", id).put("recipe", recipe ?: JSONObject.NULL)

    /**
     * A missing array gives false. optString turns non-string entries into text before comparing.
     */
    private fun JSONObject.contains(path: String, value: String) =
        optJSONArray(path)?.let { a -> List(a.length()) { i -> a.optString(i) } }?.contains(value) == true

    // Explicit denials win over grants; otherwise the actor's role decides.
    fun allows(actor: JSONObject, permission: String): Boolean {
        if (actor.contains("permissions_deny", permission)) return false
        if (actor.contains("permissions_grant", permission)) return true
        val role = actor.optString("role")
        // Roles and permissions match exactly and case-sensitively. Unknown permissions are
        // denied.
        return when (permission) {
            "pos.sell" -> role in setOf("owner", "manager", "supervisor", "cashier", "sales_assistant")
            "pos.cancel", "pos.refund" -> role in setOf("owner", "manager", "supervisor")
            "restaurant.order" -> role in setOf("owner", "manager", "supervisor", "cashier", "sales_assistant", "waiter")
            "restaurant.kitchen" -> role in setOf("owner", "manager", "supervisor", "head_chef", "bartender", "kitchen")
            "manage", "finance.post", "stock.adjust" -> role in setOf("owner", "manager")
            "restaurant.drive" -> role in setOf("owner", "manager", "restaurant_driver", "driver")
            else -> false
        }
    }
}
