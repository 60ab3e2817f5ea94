package com.welriro.nativeapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Prices work a workspace handed to the till. The handoff holds its reference, its lines
 * ({item_id, kind PRODUCT or SERVICE, quantity or qty, and unit_price_cents for an agreed folio
 * rate}) and may hold customer_id and price_policy. Names, units, tax, versions and catalogue prices
 * come from the context, so the same handoff and catalogue always give the same review.
 */
internal object NativeLocalSpecialistHandoffRules {
    fun buildReview(module: String, revision: Long, handoff: JSONObject, context: JSONObject): JSONObject {
        val reference = handoff.getString("reference")
        require(reference.startsWith("specialist:$module:")) { "Invalid saved work reference" }
        val policy = handoff.optString("price_policy", "CATALOGUE")
        require(policy in setOf("CATALOGUE", "AGREED_FOLIO_RATE")) { "Unsupported price policy" }
        val work = handoff.getJSONArray("lines")
        require(work.length() in 1..200) { "The saved work has no lines to bill" }
        val lines = JSONArray()
        var total = 0L
        for (index in 0 until work.length()) {
            val line = work.getJSONObject(index)
            val kind = line.optString("kind", "PRODUCT")
            require(kind in setOf("PRODUCT", "SERVICE")) { "Unsupported work line" }
            val itemId = line.getString("item_id")
            val catalogue = context.getJSONArray(if (kind == "SERVICE") "services" else "inventory")
            val stored = (0 until catalogue.length()).map(catalogue::getJSONObject)
                .singleOrNull { it.getString("id") == itemId && it.optBoolean("active", true) }
                ?: error("A billed item is no longer available in this branch")
            val quantity = DomainRules.quantity(line.opt("quantity") ?: line.get("qty"), allowZero = false)
            // Only services take the agreed rate; products are always sold at the catalogue price.
            val price = if (policy == "AGREED_FOLIO_RATE" && kind == "SERVICE") DomainRules.cents(line.get("unit_price_cents"))
            else stored.getLong("price_cents")
            val lineTotal = DomainRules.lineTotal(price, quantity)
            total = DomainRules.addMoney(total, lineTotal)
            lines.put(
                JSONObject().put("item_id", itemId).put("kind", kind).put("name", stored.getString("name"))
                    .put("qty", DomainRules.quantityString(quantity)).put("version", stored.getLong("version"))
                    .put("unit", if (kind == "SERVICE") "service" else stored.getString("unit"))
                    .put("unit_price_cents", price).put("line_total_cents", lineTotal)
                    .put("tax_code", stored.getString("tax_code")),
            )
        }
        return JSONObject().put("reference", reference).put("revision", revision).put("price_policy", policy)
            .put("lines", lines).put("total_cents", total)
            .apply { handoff.optString("customer_id").takeIf(String::isNotBlank)?.let { put("customer_id", it) } }
    }
}
