/*
 * Validates stocktake and transfer commands and computes the stock quantities and cent values a
 * transfer produces. The two command methods accept only a fixed set of keys and return new JSON
 * objects, built from the values the DomainRules helpers hand back. The two amount methods take
 * decimal quantities and cent amounts. transferAmounts starts from unit costs and sets a new
 * average destination unit cost. transferCarryingAmounts moves a share of the source's total
 * value. Every rule failure comes from require, so callers get IllegalArgumentException; nothing
 * is stored between calls.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

// Pure command validation and stock valuation rules for transfers and stocktakes.
internal object NativeStockRules {
    /**
     * Missing operationId, name or counts makes getString or getJSONArray throw. The output holds
     * only the three accepted keys, whatever else the caller meant to send.
     */
    fun stocktakeCommand(command: JSONObject): JSONObject {
        for (key in command.keys().asSequence()) {
            require(key in setOf("operationId", "name", "counts")) { "Unsupported stocktake fields" }
        }
        val operation = DomainRules.operationId(command.getString("operationId"))
        val name = DomainRules.text(command.getString("name"), "Stocktake name / reason", 160, true)
        // The length is checked on the value DomainRules.text returns, not on the raw input.
        require(name.length >= 5) { "Give the stocktake a name or reason of at least 5 characters" }
        val counts = command.getJSONArray("counts")
        require(counts.length() in 1..200) { "Count between 1 and 200 products" }
        val seen = mutableSetOf<String>()
        val normalized = (0 until counts.length()).map { index ->
            val count = counts.getJSONObject(index)
            for (key in count.keys().asSequence()) {
                // This require has no message, so a stray key fails with Kotlin's default "Failed
                // requirement.".
                require(key in setOf("itemId", "expectedVersion", "counted"))
            }
            val itemId = DomainRules.text(count.getString("itemId"), "Product", 100, true)
            // Duplicates are detected on the itemId that DomainRules.text returns.
            require(seen.add(itemId)) { "A product appears twice in this stocktake" }
            JSONObject()
                .put("itemId", itemId)
                .put("expectedVersion", DomainRules.positiveVersion(count.get("expectedVersion")))
                .put("counted", DomainRules.quantityString(DomainRules.quantity(count.get("counted"))))
        }.sortedBy { it.getString("itemId") }
        return JSONObject().put("operationId", operation).put("name", name).put("counts", JSONArray(normalized))
    }

    fun transferCommand(command: JSONObject): JSONObject {
        for (key in command.keys().asSequence()) {
            require(
                key in setOf(
                    "operationId", "destinationBranchId", "sourceItemId", "expectedSourceVersion",
                    "destinationItemId", "expectedDestinationVersion", "quantity", "reason",
                ),
            ) { "Unsupported transfer fields" }
        }
        val destinationBranchId = DomainRules.text(command.getString("destinationBranchId"), "Destination branch", 100, true)
        val sourceItemId = DomainRules.text(command.getString("sourceItemId"), "Source product", 100, true)
        // An absent key and an explicit JSON null both mean there is no destination product.
        val destinationItemId = if (command.has("destinationItemId") && !command.isNull("destinationItemId")) {
            DomainRules.text(command.getString("destinationItemId"), "Destination product", 100, true)
        } else null
        // The destination item and its expected version must be given together or left out
        // together. For example, a version of 3 with no destination item is rejected.
        val destinationVersion = if (destinationItemId == null) {
            require(!command.has("expectedDestinationVersion") || command.isNull("expectedDestinationVersion")) {
                "Destination version requires its product identity"
            }
            null
        } else {
            require(command.has("expectedDestinationVersion") && !command.isNull("expectedDestinationVersion")) {
                "Destination product version is required"
            }
            DomainRules.positiveVersion(command.get("expectedDestinationVersion"))
        }
        val reason = DomainRules.text(command.getString("reason"), "Transfer reason", 500, true)
        require(reason.length >= 5) { "Provide a transfer reason of at least 5 characters" }
        return JSONObject()
            .put("operationId", DomainRules.operationId(command.getString("operationId")))
            .put("destinationBranchId", destinationBranchId)
            .put("sourceItemId", sourceItemId)
            .put("expectedSourceVersion", DomainRules.positiveVersion(command.get("expectedSourceVersion")))
            .put("destinationItemId", destinationItemId ?: JSONObject.NULL)
            .put("expectedDestinationVersion", destinationVersion ?: JSONObject.NULL)
            .put("quantity", DomainRules.quantityString(DomainRules.quantity(command.get("quantity"), false)))
            .put("reason", reason)
    }

    /**
     * Values the transferred quantity at the source unit cost and adds it to the destination's
     * existing value. That sum is divided by the new destination quantity to get an averaged unit
     * cost.
     */
    fun transferAmounts(
        source: BigDecimal,
        destination: BigDecimal,
        quantity: BigDecimal,
        sourceCost: Long,
        destinationCost: Long,
    ): JSONObject {
        DomainRules.quantity(source.toPlainString())
        DomainRules.quantity(destination.toPlainString())
        DomainRules.quantity(quantity.toPlainString(), false)
        // This check keeps sourceAfter at zero or above, so it needs no later range check.
        require(quantity <= source) { "Transfer exceeds source stock" }
        DomainRules.cents(sourceCost)
        DomainRules.cents(destinationCost)
        val destinationAfter = DomainRules.quantity(destination.add(quantity).toPlainString())
        val sourceAfter = source.subtract(quantity)
        val carryingValue = DomainRules.lineTotal(sourceCost, quantity)
        // Stock with a nonzero unit cost must carry at least one cent. Zero-cost stock may carry
        // zero.
        require(sourceCost == 0L || carryingValue > 0) {
            "Transfer quantity rounds below one cent of carrying value. Combine a larger quantity before transferring"
        }
        // An empty destination contributes no value, whatever its recorded unit cost.
        val existingValue = if (destination.signum() == 0) 0L else {
            DomainRules.lineTotal(destinationCost, destination)
        }
        val nextValue = DomainRules.addMoney(existingValue, carryingValue)
        // Example: a value of 700 over 6 units is 116.666…, which HALF_UP at scale 0 turns into
        // 117. longValueExact throws if the quotient does not fit in a Long.
        val nextUnitCost = BigDecimal.valueOf(nextValue)
            .divide(destinationAfter, 0, RoundingMode.HALF_UP)
            .longValueExact()
        DomainRules.cents(nextUnitCost)
        // Difference between the re-derived destination value and the exact carried value.
        val rounding = DomainRules.lineTotal(nextUnitCost, destinationAfter) - nextValue
        // Re-multiplying the rounded unit cost may differ from the exact value by at most one cent
        // either way.
        require(rounding in -1..1) {
            "Destination carrying value cannot be preserved at cent precision. Review branch unit costs before transferring"
        }
        return JSONObject()
            .put("source_after", DomainRules.quantityString(sourceAfter))
            .put("destination_after", DomainRules.quantityString(destinationAfter))
            .put("destination_unit_cost_cents", nextUnitCost)
            .put("carrying_value_cents", carryingValue)
            .put("valuation_rounding_cents", rounding)
    }

    /**
     * Moves a share of the source's total carried value, taken from
     * DomainRules.allocateStockValue, rather than multiplying a unit cost. The source loses
     * exactly the carried amount by plain subtraction, and the destination gains it through
     * addMoney. The result reports zero rounding because no value is re-derived from a rounded
     * unit cost.
     */
    fun transferCarryingAmounts(
        source: BigDecimal,
        destination: BigDecimal,
        quantity: BigDecimal,
        sourceValue: Long,
        destinationValue: Long,
        sourceUnitCost: Long,
    ): JSONObject {
        DomainRules.quantity(source.toPlainString())
        DomainRules.quantity(destination.toPlainString())
        DomainRules.quantity(quantity.toPlainString(), false)
        require(quantity <= source) { "Transfer exceeds source stock" }
        DomainRules.cents(sourceValue)
        DomainRules.cents(destinationValue)
        // A destination with zero quantity must carry zero value; 0 units holding 500 cents is
        // rejected.
        require(destination.signum() != 0 || destinationValue == 0L) {
            "Empty destination stock has an unexplained carrying value"
        }
        val destinationAfter = DomainRules.quantity(destination.add(quantity).toPlainString())
        val sourceAfter = source.subtract(quantity)
        val carried = DomainRules.allocateStockValue(sourceValue, source, quantity)
        val destinationAfterValue = DomainRules.addMoney(destinationValue, carried)
        return JSONObject()
            .put("source_after", DomainRules.quantityString(sourceAfter))
            .put("destination_after", DomainRules.quantityString(destinationAfter))
            .put("source_value_after_cents", sourceValue - carried)
            .put("destination_value_after_cents", destinationAfterValue)
            .put(
                "destination_unit_cost_cents",
                DomainRules.displayedUnitCost(destinationAfterValue, destinationAfter, sourceUnitCost),
            )
            .put("carrying_value_cents", carried)
            .put("valuation_rounding_cents", 0)
    }

    /**
     * Only "each", "kg" and "litre" pass. For "each", 3.000 strips to scale 0 and passes, while
     * 2.5 has scale 1 and fails.
     */
    fun wholeUnits(unit: String, quantity: BigDecimal) {
        require(unit in setOf("each", "kg", "litre"))
        if (unit == "each") require(quantity.stripTrailingZeros().scale() <= 0) { "Each products require whole quantities" }
    }
}
