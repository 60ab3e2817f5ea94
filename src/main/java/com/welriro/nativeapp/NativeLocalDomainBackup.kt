/*
 * Validates the per-branch domain workspaces of a restored backup against the records restored
 * with them, throwing through require, error or Math.addExact at the first mismatch. validate
 * walks each domain in turn: its key set, branch and module uniqueness and state, then its
 * receipts, which are indexed by operation id, then its effects replayed in receipt revision
 * order, with journal balance and per-type rules that cross-check stock movement and order
 * records. Operation ids and effect ids are collected across all domains in one call, so each may
 * appear only once in the whole backup. A final pass ties every DOMAIN_ stock movement back to a
 * receipt or a production reference. remap separately rewrites ids throughout a JSON tree.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object NativeLocalDomainBackup {
    /**
     * Only these keys may appear on a domain object, and extra keys fail. A missing key is caught
     * later, when the matching get call throws.
     */
    private val allowedDomainKeys =
        setOf(
            "branch_id",
            "module",
            "revision",
            "sensitive",
            "state",
            "receipts",
            "effects",
        )

    /**
     * getJSONObject throws if an element is not an object, so a single non-object element fails
     * the whole validation.
     */
    private fun JSONArray.rows(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    fun validate(
        domains: JSONArray,
        profile: String,
        branches: Set<String>,
        users: Set<String>,
        records: JSONArray,
        retailOperationIds: Set<String>,
    ) {
        // Caps the domain count before any per-domain work starts.
        require(domains.length() <= 10000)
        val branchModules = mutableSetOf<String>()
        // Copied so the caller's set is not mutated. It starts with the retail ids, so a domain
        // receipt that reuses a retail operation id fails at the uniqueness check below.
        val operationIds = retailOperationIds.toMutableSet()
        // Effect ids must be unique across every domain, not only within one.
        val runtimeEffectIds = mutableSetOf<String>()
        val recordRows = records.rows()
        // Only records of type orders are kept, as their data objects; a record without a type
        // throws here.
        val salesOrders =
            recordRows
                .filter { it.getString("type") == "orders" }
                .map { it.getJSONObject("data") }
        val stockMovements =
            recordRows
                .filter { it.getString("type") == "stock_movements" }
                .map { it.getJSONObject("data") }
        domains.rows().forEach { domain ->
            require(domain.keys().asSequence().all(allowedDomainKeys::contains))
            val branchId = domain.getString("branch_id")
            require(branchId in branches)
            val module = NativeLocalDomainRules.module(domain.getString("module"))
            // Allows one domain per branch and module pair: a second b1/restaurant entry makes add
            // return false and fails.
            require(branchModules.add("$branchId/$module"))
            val revision = DomainRules.positiveVersion(domain.get("revision"))
            // Read only so that a missing or non-boolean value throws; the value itself is unused.
            domain.getBoolean("sensitive")
            val state = domain.getJSONObject("state")
            NativeLocalDomainRules.validate(state)
            rejectForeignObjects(state, profile, branchId, users)

            val receipts = domain.getJSONArray("receipts").rows()
            // Together with the distinct, at-most-revision check below, the receipt count must
            // equal the revision, so no revision may repeat or exceed it: revision 3 with receipts
            // at 1, 3 and 3 fails.
            require(receipts.size.toLong() == revision) { "Workspace revision has incomplete command history" }
            // Because the size must already equal the revision, this also bounds the receipt list
            // to 20000 entries.
            require(revision <= 20000L) { "Workspace revision has incomplete command history" }
            val revisions = mutableSetOf<Long>()
            val receiptByOperationId = linkedMapOf<String, JSONObject>()
            receipts.forEach { receipt ->
                val operationId = DomainRules.operationId(receipt.getString("operation_id"))
                // The shared set rejects an id used by another receipt in any domain or by a
                // retail operation.
                require(operationIds.add(operationId)) { "Repeated workspace operation reference" }
                // Indexes receipts by operation id so that effects can find their receipt and
                // their replay revision.
                require(receiptByOperationId.put(operationId, receipt) == null) { "Repeated workspace operation reference" }
                require(receipt.getString("actor_id") in users)
                val receiptRevision = DomainRules.positiveVersion(receipt.get("revision"))
                // Each receipt revision must be unique within the domain and must not exceed the
                // domain revision.
                require(receiptRevision <= revision && revisions.add(receiptRevision))
                val payload = receipt.getJSONObject("payload")
                require(payload.getString("module") == module)
                NativeLocalDomainRules.validate(payload)
                // The payload's fingerprint must equal the stored hash, so a payload edited after
                // saving fails.
                require(NativeLocalDomainRules.fingerprint(payload) == receipt.getString("payload_hash")) {
                    "Workspace command fingerprint differs from its saved input"
                }
                val result = receipt.getJSONObject("result")
                NativeLocalDomainRules.validate(result)
                // The saved result must report success for this same revision and operation id.
                require(
                    result.getBoolean("ok") &&
                        result.getString("state") == "done" &&
                        result.getLong("revision") == receiptRevision &&
                        result.getString("operation_id") == operationId,
                )
                rejectForeignObjects(result, profile, branchId, users)
            }

            val effects = domain.getJSONArray("effects").rows()
            require(effects.size <= 20000)
            // Running deposit liability of this domain, replayed in receipt order.
            var depositLiability = 0L
            // Sorting by receipt revision lets depositLiability replay in order: a RECEIVE of 5000
            // at revision 1 followed by a REFUND of 5000 at revision 2 nets to 0, while the
            // reverse order would go negative and fail.
            effects
                // Effects without a receipt sort last; they are rejected below.
                .sortedBy { receiptByOperationId[it.getString("operation_id")]?.optLong("revision") ?: Long.MAX_VALUE }
                .forEach { effect ->
                    NativeLocalDomainRules.validate(effect)
                    require(runtimeEffectIds.add(effect.getString("id")))
                    require(effect.getString("tenant_id") == profile)
                    require(effect.getString("branch_id") == branchId)
                    require(effect.getString("module") == module)
                    require(effect.getString("actor_id") in users)
                    // Several effects may share one receipt; an effect whose operation id has no
                    // receipt in this domain fails here.
                    val receipt = receiptByOperationId[effect.getString("operation_id")] ?: error("A workspace effect has no command receipt")
                    // The effect must be performed by the same actor who issued its command.
                    require(receipt.getString("actor_id") == effect.getString("actor_id"))
                    rejectForeignObjects(effect, profile, branchId, users)
                    val type = effect.getString("type")
                    require(type in supportedEffectTypes) { "Unsupported workspace financial effect" }
                    val journal = effect.getJSONArray("journal").rows()
                    require(journal.size <= 100)
                    var debit = 0L
                    var credit = 0L
                    journal.forEach { line ->
                        require(accountPattern.matches(line.getString("account_code")))
                        val amount = NativeLocalDomainRules.decimalCents(line.get("amount"))
                        // Every journal line must be positive, except in production effects, where
                        // this check does not apply.
                        require(amount > 0L || type == "production")
                        // Sides are summed separately; any side other than DEBIT or CREDIT throws.
                        when (line.getString("side")) {
                            "DEBIT" -> debit = DomainRules.addMoney(debit, amount)
                            "CREDIT" -> credit = DomainRules.addMoney(credit, amount)
                            else -> error("Invalid workspace journal side")
                        }
                    }
                    // For example, a debit of 500 balances credits of 300 and 200.
                    require(debit == credit) { "Workspace journal is unbalanced" }
                    when (type) {
                        "stock" -> {
                            require(effect.getString("kind") in setOf("WASTE", "CONVERT"))
                            val consumed = DomainRules.cents(effect.get("consumed_cents"))
                            val produced = DomainRules.cents(effect.get("produced_cents"))
                            // For example, consumed 1000 and produced 700 need loss_cents 300 and
                            // a debit total of 1000.
                            require(consumed >= produced && consumed - produced == effect.getLong("loss_cents") && consumed == debit)
                            val moves = effect.getJSONArray("moves").rows()
                            require(moves.isNotEmpty())
                            // Stock movements are matched by the effect's operation id and a
                            // DOMAIN_WASTE or DOMAIN_CONVERT reason. There must be at least as
                            // many of them as moves, so extra movements still pass.
                            require(
                                stockMovements.count {
                                    it.getString("branch_id") == branchId &&
                                        it.getString("reference_id") == effect.getString("operation_id") &&
                                        it.getString("reason") == "DOMAIN_${effect.getString("kind")}"
                                } >= moves.size,
                            )
                            // Stock effect journals may use only these two account codes.
                            journal.forEach {
                                require(it.getString("account_code") in setOf("1200", "5100"))
                            }
                        }

                        "production" -> {
                            require(module == "restaurant")
                            val inputs = effect.getJSONArray("inputs").rows()
                            require(inputs.isNotEmpty())
                            // Quantities are parsed only so that invalid values throw; the results
                            // are discarded.
                            inputs.forEach { DomainRules.quantity(it.get("quantity"), false) }
                            DomainRules.quantity(effect.get("output_quantity"), false)
                            require(debit == effect.getLong("carrying_value_cents"))
                            journal.forEach { require(it.getString("account_code") == "1200") }
                            // Production movements are keyed by the effect's reference rather than
                            // its operation id. There must be exactly one input movement per input
                            // and exactly one output movement.
                            require(
                                stockMovements.count {
                                    it.getString("branch_id") == branchId &&
                                        it.getString("reference_id") == effect.getString("reference") &&
                                        it.getString("reason") == "DOMAIN_PRODUCTION_INPUT"
                                } == inputs.size,
                            )
                            require(
                                stockMovements.count {
                                    it.getString("branch_id") == branchId &&
                                        it.getString("reference_id") == effect.getString("reference") &&
                                        it.getString("reason") == "DOMAIN_PRODUCTION_OUTPUT"
                                } == 1,
                            )
                        }

                        "security_deposit" -> {
                            require(module == "security_deposits")
                            val source = effect.getJSONObject("source")
                            val amount = NativeLocalDomainRules.decimalCents(source.get("amount"))
                            // The deposit amount must be positive and equal to the journal's debit
                            // total.
                            require(amount > 0L && debit == amount)
                            require(source.getString("method") in setOf("CASH", "EFT"))
                            // This is computed before the direction is checked, but any value
                            // other than RECEIVE or REFUND fails on the next line.
                            val receiving = source.getString("direction") == "RECEIVE"
                            require(source.getString("direction") in setOf("RECEIVE", "REFUND"))
                            // addExact throws on overflow. Receiving 5000 and then refunding 3000
                            // leaves 2000, and a further 3000 refund would reach -1000 and fail.
                            depositLiability =
                                Math.addExact(depositLiability, if (receiving) amount else -amount)
                            require(depositLiability >= 0L) { "Restored deposit liability is negative" }
                            val selectedCash =
                                if (source.getString("method") == "CASH") {
                                    "1000"
                                } else {
                                    "1010"
                                }
                            // A deposit posts exactly the liability and the chosen cash or bank account.
                            require(
                                journal.size == 2 &&
                                    journal.map { it.getString("account_code") }.toSet() == setOf("2400", selectedCash),
                            )
                            // Only cash deposits move cash: a CASH RECEIVE of 5000 expects 5000, a
                            // CASH REFUND expects -5000, and EFT always expects 0.
                            val cashDelta = effect.getLong("cash_delta_cents")
                            val expected =
                                if (source.getString("method") == "CASH") {
                                    if (receiving) amount else -amount
                                } else {
                                    0L
                                }
                            require(cashDelta == expected)
                            // There must be exactly one payment, of type SECURITY_DEPOSIT and not
                            // bank verified.
                            val payments = effect.getJSONArray("payments")
                            require(
                                payments.length() == 1 &&
                                    payments.getJSONObject(0).getString("type") == "SECURITY_DEPOSIT" &&
                                    !payments.getJSONObject(0).getBoolean("bank_verified"),
                            )
                        }

                        "legal_trust" -> {
                            require(module == "legal_trust")
                            // optString returns an empty string for a missing key, so an untagged
                            // journal line fails.
                            journal.forEach {
                                require(
                                    it.optString("trust_ledger") == "LEGAL_TRUST_V2" &&
                                        it.optString("trust_movement_id").isNotBlank(),
                                )
                            }
                            // Every payment must be an unverified EFT debtor receipt; an empty
                            // payments array passes.
                            effect.getJSONArray("payments").rows().forEach {
                                require(
                                    it.getString("type") == "DEBTOR_RECEIPT" &&
                                        it.getString("method") == "EFT" &&
                                        !it.getBoolean("bank_verified"),
                                )
                            }
                            effect.getJSONArray("accounts").rows().forEach {
                                require(it.getString("trust_ledger") == "LEGAL_TRUST_V2")
                            }
                        }
                    }
                }
            if (module == "restaurant") {
                // Restaurant state is checked only against sales orders from the same branch.
                validateRestaurant(state, salesOrders.filter { it.getString("branch_id") == branchId })
            }
            if (module == "legal_trust") {
                // The trust check receives the whole domain and all records, not only this
                // branch's records.
                NativeLocalTrustBackup.validate(domain, profile, records)
            }
        }
        // Runs after every domain is checked: a DOMAIN_ stock movement in any branch must point at
        // a receipt from some domain, not only from its own branch, or at the reference of a
        // production effect, which its movements carry.
        val receiptReferences = domains.rows().flatMap { it.getJSONArray("receipts").rows() }.map { it.getString("operation_id") }.toSet() +
            domains.rows().flatMap { it.getJSONArray("effects").rows() }.filter { it.getString("type") == "production" }.map { it.getString("reference") }
        // The retail operation ids are not part of receiptReferences, so a DOMAIN_ movement that
        // refers only to a retail operation fails. Movements with other reasons are not checked
        // here.
        stockMovements
            .filter { it.getString("reason").startsWith("DOMAIN_") }
            .forEach {
                require(it.getString("reference_id") in receiptReferences) { "Domain stock movement has no operation receipt" }
            }
    }

    /**
     * Checks restaurant workspace state, schema 1, and ties every paid order line to exactly one
     * saved sale and one order payment.
     */
    private fun validateRestaurant(
        state: JSONObject,
        sales: List<JSONObject>,
    ) {
        require(state.getInt("schema") == 1)
        val tables = state.getJSONArray("tables")
        require(tables.length() <= 200)
        // Each table entry is read as a string id, and duplicate ids fail on the next line.
        val tableIds = (0 until tables.length()).map(tables::getString)
        require(tableIds.distinct().size == tables.length())
        val orders = state.getJSONArray("orders").rows()
        require(orders.size <= 10000)
        // Order ids must be unique within the state.
        require(orders.map { it.getString("id") }.distinct().size == orders.size)
        val lineIds = mutableSetOf<String>()
        val linesBySale = linkedMapOf<String, MutableList<JSONObject>>()
        val paymentsBySale = linkedMapOf<String, JSONObject>()
        orders.forEach { order ->
            require(order.getString("mode") in setOf("DINE_IN", "TAKEAWAY", "DELIVERY"))
            require(order.getString("fulfilment") in setOf("OPEN", "DISPATCHED", "FULFILLED"))
            // An order may not carry pending payment markers at all, whatever their value.
            require(!order.has("payment_pending") && !order.has("complimentary_pending")) {
                "A native backup cannot contain an uncommitted restaurant payment"
            }
            order.getJSONArray("lines").rows().forEach { line ->
                val id = line.getString("id")
                // Line ids must be unique across all orders, not only within one order.
                require(lineIds.add(id))
                val quantity = line.getInt("qty")
                require(quantity in 1..100)
                require(line.getString("state") in setOf("DRAFT", "SENT", "PREPARING", "READY", "SERVED", "CANCELLED"))
                // Both prices are parsed only so that invalid values throw.
                NativeLocalDomainRules.decimalCents(line.get("unit_price"))
                NativeLocalDomainRules.decimalCents(line.get("original_unit_price"))
                // optString gives an empty string when the key is missing, so only lines with a
                // non-blank sale id are grouped.
                line.optString("paid_sale_id").takeIf(String::isNotBlank)?.let {
                    linesBySale.getOrPut(line.getString("paid_sale_id")) { mutableListOf() }.add(line)
                }
            }
            // A sale id may appear in at most one payment across all orders.
            order.getJSONArray("payments").rows().forEach { payment ->
                require(paymentsBySale.put(payment.getString("sale_id"), payment) == null)
            }
        }
        // Every paid sale must have a payment and every payment must have paid lines.
        require(paymentsBySale.keys == linesBySale.keys) { "Restaurant payment references are incomplete" }
        linesBySale.forEach { (saleId, paidLines) ->
            val sale = sales.singleOrNull { it.getString("id") == saleId } ?: error("Restaurant payment has no saved sale")
            // Sums DomainRules.lineTotal over each paid line's unit price and quantity.
            val total =
                paidLines.fold(0L) { acc, line ->
                    DomainRules.addMoney(
                        acc,
                        DomainRules.lineTotal(
                            NativeLocalDomainRules.decimalCents(line.get("unit_price")),
                            BigDecimal(line.getInt("qty")),
                        ),
                    )
                }
            require(total == sale.getLong("total_cents"))
            // The payment total must equal the same line total as the sale.
            require(NativeLocalDomainRules.decimalCents(paymentsBySale.getValue(saleId).get("total")) == total)
            // Sums quantities per item: two lines of item A with qty 2 and 1 give 3, which must
            // equal the sale line quantity.
            val paidQuantities = paidLines.groupBy { it.getString("item_id") }.mapValues { (_, lines) -> lines.sumOf { it.getInt("qty") } }
            val saleLines = sale.getJSONArray("lines").rows()
            require(paidQuantities.keys == saleLines.map { it.getString("item_id") }.toSet())
            // compareTo ignores scale, so 3 and 3.00 compare equal.
            saleLines.forEach { saleLine ->
                require(
                    BigDecimal(paidQuantities.getValue(saleLine.getString("item_id")))
                        .compareTo(DomainRules.quantity(saleLine.get("quantity"))) == 0,
                )
            }
        }
    }

    /**
     * Recursively walks any JSON value. Objects that carry a non-null tenant_id or profile_id must
     * match the profile, a branch_id must match the branch, and an actor_id must be a known user.
     * Keys that are null or missing are skipped, and values that are neither arrays nor objects
     * are ignored.
     */
    private fun rejectForeignObjects(
        value: Any?,
        profileId: String,
        branchId: String,
        actorIds: Set<String>,
    ) {
        when (value) {
            is JSONArray -> (0 until value.length()).forEach { rejectForeignObjects(value.get(it), profileId, branchId, actorIds) }
            is JSONObject -> {
                listOf("tenant_id", "profile_id").forEach { key ->
                    if (value.has(key) && !value.isNull(key)) {
                        require(value.getString(key) == profileId) { "Workspace contains another business" }
                    }
                }
                if (value.has("branch_id") && !value.isNull("branch_id")) {
                    require(value.getString("branch_id") == branchId) { "Workspace contains another branch" }
                }
                if (value.has("actor_id") && !value.isNull("actor_id")) {
                    require(value.getString("actor_id") in actorIds)
                }
                // Recursion covers every nested value, so scoped ids are checked at any depth.
                value.keys().forEach { key -> rejectForeignObjects(value.get(key), profileId, branchId, actorIds) }
            }
        }
    }

    /**
     * Builds a new tree and leaves the input untouched; keys are kept as they are and only values
     * are rewritten. A string that is exactly a key of ids is replaced whole, and strings with the
     * listed prefixes have their embedded ids replaced.
     */
    fun remap(
        value: Any?,
        ids: Map<String, String>,
    ): Any? =
        when (value) {
            is JSONObject -> JSONObject().also { out -> value.keys().forEach { out.put(it, remap(value.get(it), ids)) } }
            is JSONArray -> JSONArray().also { out -> (0 until value.length()).forEach { out.put(remap(value.get(it), ids)) } }
            is String ->
                ids[value] ?: if (value.startsWith("SPCMD:") ||
                    value.startsWith("COA:") ||
                    value.startsWith("specialist-v1:") ||
                    value.startsWith("restaurant-v1:") ||
                    value.startsWith("restaurant-recipe:")
                ) {
                    // Only segments enclosed by colons are replaced: with a to b, COA:a:x becomes
                    // COA:b:x but COA:a stays unchanged. Entries apply in map order, so a later
                    // entry can rewrite an earlier replacement's result.
                    ids.entries.fold(value) { current, (from, to) -> current.replace(":$from:", ":$to:") }
                } else {
                    value
                }
            else -> value
        }

    private val accountPattern = Regex("[0-9]{4,10}")
    /**
     * Effects of any other type fail at the supported-type check in validate.
     */
    private val supportedEffectTypes =
        setOf("stock", "production", "security_deposit", "legal_trust")
}
