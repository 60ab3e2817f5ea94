/*
 * Validates a list of transaction effects and records them as journal-backed entries through
 * caller-supplied callbacks. The set of effect types picks one of three paths. Legal trust data is
 * checked by the specialist validator and saved as given. A single security deposit posts cash or
 * bank against liability account 2400 and adds a payment row. Stock waste or conversion moves
 * revalue each item, then call update per item and save per effect. In each path the permission
 * callback runs before any update or save.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

object NativeLocalEffects {
    fun apply(
        effects: JSONArray,
        trustPrepared: JSONObject?,
        context: JSONObject,
        module: String,
        operation: String,
        product: (String) -> JSONObject,
        update: (JSONObject, BigDecimal, Long, String, String) -> Unit,
        stockPermission: () -> Unit,
        financePermission: () -> Unit,
        save: (JSONObject) -> Unit
    ) {
        // At most 100 effects are accepted in one call.
        require(effects.length() <= 100)
        // An empty list is valid only when no prepared trust data is supplied; no callback runs.
        if (effects.length() == 0) {
            require(trustPrepared == null || trustPrepared.length() == 0)
            return
        }
        val rows = (0 until effects.length()).map { effects.getJSONObject(it) }
        val types = rows.map { it.getString("type") }.toSet()
        require(types.all { it in setOf("stock", "security_deposit", "legal_trust") }) { "Unsupported transaction effect; no records were changed" }
        if ("legal_trust" in types) {
            // Trust effects cannot be mixed with other types, and only the prepared trust object
            // (tagged with its type) is saved, not the effect rows.
            require(types.size == 1 && module == "legal_trust" && trustPrepared != null)
            financePermission()
            NativeLocalSpecialistEffects.validateTrust(trustPrepared, context, module, operation)
            save(JSONObject(trustPrepared.toString()).put("type", "legal_trust"))
            return
        }
        // Deposit and stock paths reject any non-empty prepared trust data.
        require(trustPrepared == null || trustPrepared.length() == 0)
        if ("security_deposit" in types) {
            // A deposit must be the only effect, so mixing it with stock effects fails here.
            require(effects.length() == 1 && module == "security_deposits")
            financePermission()
            val effect = effects.getJSONObject(0)
            val direction = effect.getString("direction")
            val method = effect.getString("method")
            require(direction in setOf("RECEIVE", "REFUND") && method in setOf("CASH", "EFT"))
            val amount = NativeLocalDomainRules.decimalCents(effect.get("amount"))
            // Amount is in cents: from 1 cent up to 10,000,000,000 cents (100,000,000.00).
            require(amount in 1..10_000_000_000L)
            val reference = DomainRules.text(effect.getString("reference"), "Deposit reference", 180, true)
            val evidence = DomainRules.text(effect.getString("evidence"), "Deposit evidence", 240, true)
            // Exactly one chart row may carry code 2400, and it must be a liability.
            val accounts = context.getJSONArray("chart").let { chart -> (0 until chart.length()).map { chart.getJSONObject(it) }.filter { it.optString("account_code") == "2400" } }
            require(accounts.size == 1 && accounts.single().getString("type") == "LIABILITY") { "Deposit liability account is not configured correctly" }
            val ledger = context.getJSONArray("ledger")
            // Balance is credits minus debits on 2400 in cents; addExact throws on overflow. For
            // example, a 500.00 credit and a 200.00 debit give 30000.
            val balance = (0 until ledger.length()).map { ledger.getJSONObject(it) }.filter { it.optString("account_code") == "2400" }.fold(0L) { sum, row -> Math.addExact(sum, NativeLocalDomainRules.decimalCents(row.get("amount")) * if (row.getString("side") == "CREDIT") 1 else -1) }
            // Receipts are never limited, but a refund may not exceed the current liability
            // balance.
            require(direction == "RECEIVE" || balance >= amount) { "Deposit refund exceeds the recorded liability" }
            fun line(code: String, side: String, cents: Long) = JSONObject().put("account_code", code).put("side", side).put("amount", BigDecimal.valueOf(cents, 2))
            // EFT, the only other allowed method, posts to 1010.
            val cashAccount = if (method == "CASH") "1000" else "1010"
            // The two lines always carry the same amount, so they balance: a receipt debits cash
            // and credits 2400, and a refund reverses both sides.
            val journal = JSONArray()
                .put(line(cashAccount, if (direction == "RECEIVE") "DEBIT" else "CREDIT", amount))
                .put(line("2400", if (direction == "REFUND") "DEBIT" else "CREDIT", amount))
            val tenant = context.getJSONObject("tenant")
            // The operation id serves as payment id, reference and operation id. The amount is
            // negative for refunds.
            val payment = JSONObject()
                .put("id", operation)
                .put("type", "SECURITY_DEPOSIT")
                .put("tenant_id", tenant.getString("tenant_id"))
                .put("branch_id", tenant.getString("branch_id"))
                .put("amount", BigDecimal.valueOf(if (direction == "RECEIVE") amount else -amount, 2))
                .put("method", method)
                .put("reference", operation)
                .put("operation_id", operation)
                .put("deposit_reference", reference)
                .put("evidence", evidence)
                .put("verification", "OPERATOR_RECORDED")
                .put("bank_verified", false)
                .put("currency", "ZAR")
                .put("cashier_username", context.getJSONObject("actor").getString("username"))
            save(
                JSONObject()
                    .put("type", "security_deposit")
                    .put("source", JSONObject(effect.toString()))
                    .put("journal", journal)
                    .put("payments", JSONArray().put(payment))
                    .put("cash_delta_cents", if (method == "CASH") if (direction == "RECEIVE") amount else -amount else 0L)
            )
            return
        }
        // Holds an item's new quantity, new stock value in cents, and the move delta.
        data class Change(val item: JSONObject, val quantity: BigDecimal, val value: Long, val delta: BigDecimal)
        stockPermission()
        // Shared across all stock effects in this call, so an item may appear only once in the
        // whole command, with at most 100 distinct items.
        val seen = linkedSetOf<String>()
        rows.forEach { effect ->
            require(effect.getString("type") == "stock")
            val kind = effect.getString("kind")
            require(kind in setOf("WASTE", "CONVERT"))
            val reason = DomainRules.text(effect.getString("reason"), "Stock reason", 240, true)
            val moves = effect.getJSONArray("moves")
            require(moves.length() in 1..100)
            /**
             * Totals are kept per effect and reset for each one.
             */
            var consumed = 0L
            var produced = 0L
            var consumers = 0
            var producers = 0
            val changes = ArrayList<Change>()
            (0 until moves.length()).map { moves.getJSONObject(it) }.forEach { move ->
                val itemId = move.getString("item_id")
                require(seen.add(itemId) && seen.size <= 100) { "A stock item occurs more than once in this command" }
                val item = product(itemId)
                require(item.getBoolean("active"))
                require(!item.optBoolean("packaging_enabled") && !item.optBoolean("batch_tracked") && (item.optJSONArray("packaging_units")?.length() ?: 0) == 0) { "This workflow supports ordinary base-unit stock only" }
                val delta = NativeLocalDomainRules.signedQuantity(move.get("delta"))
                require(delta.signum() != 0)
                val unit = item.getString("unit")
                NativeStockRules.wholeUnits(unit, delta.abs())
                val current = DomainRules.quantity(item.get("stock_quantity"))
                val next = current + delta
                require(next.signum() >= 0) { "Insufficient stock for ${item.getString("name")}" }
                DomainRules.quantity(DomainRules.quantityString(next))
                // Uses the stored stock value when present; otherwise it derives the value from
                // unit cost times current quantity, or 0 when nothing is on hand.
                val value = if (item.has("stock_value_cents")) {
                    DomainRules.cents(item.get("stock_value_cents"))
                } else {
                    if (current.signum() == 0) 0L else DomainRules.lineTotal(item.getLong("cost_cents"), current)
                }
                val nextValue: Long
                if (delta.signum() < 0) {
                    // A removal takes the share of value that allocateStockValue assigns to the
                    // removed quantity, and the item keeps the rest.
                    val allocated = DomainRules.allocateStockValue(value, current, delta.negate())
                    consumed = DomainRules.addMoney(consumed, allocated)
                    consumers += 1
                    nextValue = value - allocated
                } else {
                    // Only conversions may add stock.
                    require(kind == "CONVERT") { "Waste cannot create stock" }
                    producers += 1
                    val unitCost = BigDecimal(move.get("unit_cost").toString())
                    require(unitCost.signum() >= 0 && unitCost.scale() <= 9)
                    // Unit cost times quantity is shifted to cents and rounded half-up. For
                    // example, 1.235 × 2 = 2.470 gives 247 cents. longValueExact throws if the
                    // result exceeds a Long.
                    val added = unitCost.multiply(delta).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
                    DomainRules.cents(added)
                    produced = DomainRules.addMoney(produced, added)
                    nextValue = DomainRules.addMoney(value, added)
                }
                changes.add(Change(item, next, nextValue, delta))
            }
            /**
             * Every effect must remove stock from at least one item.
             */
            require(consumers > 0)
            if (kind == "CONVERT") {
                // A conversion must consume some value and may produce no more than it consumed;
                // waste may produce nothing.
                require(producers > 0 && consumed > 0 && produced <= consumed) { "Conversion cannot create inventory value" }
            } else {
                require(producers == 0)
            }
            fun line(code: String, side: String, cents: Long) = JSONObject().put("account_code", code).put("side", side).put("amount", BigDecimal.valueOf(cents, 2))
            val journal = JSONArray()
            /**
             * Loss is never negative here because of the check above.
             */
            val loss = consumed - produced
            /**
             * Debits of produced plus loss equal the consumed credit. For example, consumed 1000
             * and produced 700 give credit 1000, debit 700 and debit 300.
             */
            if (consumed > 0) journal.put(line("1200", "CREDIT", consumed))
            if (produced > 0) journal.put(line("1200", "DEBIT", produced))
            if (loss > 0) journal.put(line("5100", "DEBIT", loss))
            /**
             * Updates run only after every move of this effect has passed validation. The source
             * tag is DOMAIN_WASTE or DOMAIN_CONVERT.
             */
            changes.forEach { (item, next, nextValue) -> update(item, next, nextValue, "DOMAIN_$kind", operation) }
            /**
             * Each stock effect is saved separately after its own updates, so earlier effects are
             * already updated and saved if a later one fails.
             */
            save(JSONObject().put("type", "stock").put("kind", kind).put("reason", reason).put("moves", moves).put("journal", journal).put("consumed_cents", consumed).put("produced_cents", produced).put("loss_cents", loss))
        }
    }
}
