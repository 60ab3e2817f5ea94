/*
 * Tries to merge one inventory item automatically when a base snapshot and two later snapshots
 * (local and remote) changed its stock only by appending sales. `tryMerge` first checks that the
 * shared rows and the profile are unchanged. It then calls `proveSide` for each side, which
 * replays that side's new stock movements and checks each one against its order or invoice, lines,
 * journal, payment, shift and audit rows. Finally it subtracts the union of the proven sales from
 * the base stock. Any failed check inside `tryMerge` is caught by `runCatching`, so the caller
 * receives null. `Snapshot` indexes rows by a branch/type/id key and caches lookups by field.
 */
package com.welriro.nativeapp

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant

/**
 * Each instance handles one set of three snapshots and can be asked to merge several record keys.
 */
internal class NativeSyncStockMerge(
    base: JSONObject,
    local: JSONObject,
    remote: JSONObject
) {
    /**
     * The snapshots are parsed during construction, so a malformed snapshot or a duplicate key
     * throws from the constructor, not from `tryMerge`.
     */
    private val baseSnapshot = Snapshot(base)
    private val localSnapshot = Snapshot(local)
    private val remoteSnapshot = Snapshot(remote)

    // True when every base row outside the editable types is unchanged on both sides.
    private val immutablePrefix: Boolean by lazy {
        // This is computed once, inside `tryMerge`'s `runCatching`. Only keys present in base are
        // compared, so rows appended on either side pass here and are judged later by `proveSide`.
        listOf(localSnapshot, remoteSnapshot).all { candidate ->
            baseSnapshot.byKey.all { (key, value) ->
                value.getString("type") in DomainRules.editableTypes + setOf("cash_shifts") ||
                    equal(value, candidate.byKey[key])
            }
        }
    }

    /**
     * Returns a `{type, data}` wrapper holding the merged item data. It returns null when the
     * record is missing from any snapshot or when any requirement below fails.
     */
    fun tryMerge(recordKey: String): JSONObject? = runCatching {
        require(immutablePrefix)
        // A profile change on either side stops the merge, because every price, tax and cost check
        // below is made against base values.
        require(
            equal(
                baseSnapshot.root.getJSONObject("profile"),
                localSnapshot.root.getJSONObject("profile")
            ) && equal(
                baseSnapshot.root.getJSONObject("profile"),
                remoteSnapshot.root.getJSONObject("profile")
            )
        )
        // A missing record gives the same null result as a failed check.
        val baseRecord = baseSnapshot.byKey[recordKey] ?: return@runCatching null
        require(baseRecord.getString("type") == "inventory_items")
        val base = baseRecord.getJSONObject("data")
        val local = localSnapshot.byKey[recordKey]?.getJSONObject("data") ?: return@runCatching null
        val remote = remoteSnapshot.byKey[recordKey]?.getJSONObject("data") ?: return@runCatching null
        // Only items valued at their recorded carrying value are merged, because the sale cost is
        // prorated from `stock_value_cents`.
        require(
            base.optString("valuation_origin") == "RECORDED_CARRYING_VALUE" &&
                base.has("stock_value_cents")
        )
        // Packaged or batch-tracked items are excluded, because the replay below only models plain
        // quantity decrements.
        require(
            base.optBoolean("active", false) &&
                !base.optBoolean("packaging_enabled") &&
                !base.optBoolean("batch_tracked")
        )
        val stockFields = setOf("stock_quantity", "stock_value_cents", "version", "updated_at")
        // The copy made through `toString` keeps the removals from touching the snapshot objects
        // that are compared later.
        fun withoutStock(data: JSONObject) = JSONObject(data.toString()).apply {
            stockFields.forEach { remove(it) }
        }
        // Any change other than these four stock fields, on either side, stops the merge.
        require(
            equal(withoutStock(base), withoutStock(local)) &&
                equal(withoutStock(base), withoutStock(remote))
        ) { "Catalogue edits require explicit reconciliation" }
        val baseQuantity = DomainRules.quantity(base.get("stock_quantity"))
        val baseValue = DomainRules.cents(base.get("stock_value_cents"))
        val baseVersion = DomainRules.positiveVersion(base.get("version"))

        // `proveSide` throws if a side has no new movements. The check that follows makes sure
        // neither list is empty before the union is built.
        val localEvidence = proveSide(localSnapshot, base, local, baseQuantity, baseValue, baseVersion)
        val remoteEvidence = proveSide(remoteSnapshot, base, remote, baseQuantity, baseValue, baseVersion)
        require(localEvidence.isNotEmpty() && remoteEvidence.isNotEmpty())

        val localMovementIds = localEvidence.map { it.movement.getString("id") }.toSet()
        val remoteMovementIds = remoteEvidence.map { it.movement.getString("id") }.toSet()
        // If both sides hold the same movements and identical item data, the same sales already
        // reached both sides. The local item is returned unchanged once each local proof has an
        // equal remote proof.
        if (localMovementIds == remoteMovementIds && equal(local, remote)) {
            require(localEvidence.all { left -> remoteEvidence.any { right -> equal(right.movement, left.movement) && equal(right.source, left.source) } })
            return@runCatching JSONObject().put("type", "inventory_items").put("data", JSONObject(local.toString()))
        }

        val movements = mutableMapOf<String, Proof>()
        (localEvidence + remoteEvidence).forEach { proof ->
            val id = proof.movement.getString("id")
            // A movement seen on both sides is counted once, but only if the movement and its
            // source are identical on both sides.
            val existing = movements.putIfAbsent(id, proof)
            if (existing != null) {
                require(equal(existing.movement, proof.movement) && equal(existing.source, proof.source))
            }
        }
        // Two distinct movements that share an `operation_id` would mean the same checkout was
        // counted twice.
        require(movements.values.map { it.source.getString("operation_id") }.distinct().size == movements.size) {
            "An operation reference was used more than once"
        }
        // For example, base quantity 10 and value 5000, with local selling 2 (cost 1000) and
        // remote selling 3 (cost 1500), gives remaining quantity 5 and value 2500.
        val totalSold = movements.values.fold(BigDecimal.ZERO) { sum, proof -> sum.add(proof.quantity) }
        val totalCost = movements.values.fold(0L) { sum, proof -> DomainRules.addMoney(sum, proof.cost) }
        val remainingQuantity = baseQuantity.subtract(totalSold)
        require(
            remainingQuantity.signum() >= 0 && totalCost <= baseValue
        ) { "Offline sales oversold stock" }
        val remainingValue = baseValue - totalCost
        // Stock that is sold out must carry no leftover value.
        require(remainingQuantity.signum() != 0 || remainingValue == 0L)
        // For example, base version 7, local 8 (one sale) and remote 9 (two sales) give merged
        // version 10. `Math.addExact` throws on overflow.
        val merged = JSONObject(local.toString())
            .put("stock_quantity", DomainRules.quantityString(remainingQuantity))
            .put("stock_value_cents", remainingValue)
            .put("version", Math.addExact(maxOf(local.getLong("version"), remote.getLong("version")), 1L))
        // The latest timestamp is chosen by parsed instant, but the stored string is kept exactly
        // as it was.
        merged.put(
            "updated_at",
            listOf(base, local, remote)
                .map { it.getString("updated_at") }
                .maxBy { Instant.parse(it) }
        )
        // The merged stock must still produce the item's base `cost_cents` through
        // `DomainRules.displayedUnitCost`. Otherwise the merge is refused.
        require(
            DomainRules.displayedUnitCost(
                remainingValue,
                remainingQuantity,
                base.getLong("cost_cents")
            ) == base.getLong("cost_cents")
        )
        JSONObject().put("type", "inventory_items").put("data", merged)
    }.getOrNull()

    /**
     * Holds one verified sale: its stock movement, its order or invoice row, the quantity it sold
     * and its prorated carrying cost.
     */
    private data class Proof(
        val movement: JSONObject,
        val source: JSONObject,
        val quantity: BigDecimal,
        val cost: Long
    )

    /**
     * Replays one side's new movements for the item, starting from the base stock. It returns the
     * proofs in replay order and throws on the first mismatch.
     */
    private fun proveSide(
        side: Snapshot,
        base: JSONObject,
        sideItem: JSONObject,
        baseQuantity: BigDecimal,
        baseValue: Long,
        baseVersion: Long
    ): List<Proof> {
        val branchId = base.getString("branch_id")
        val itemId = base.getString("id")
        val profileId = base.getString("profile_id")
        // Sales only lower stock, so sorting by descending `quantity_before` puts the movements in
        // the order they were applied.
        val movements = side.matching("stock_movements", "item_id", branchId, itemId)
            .filterNot { baseSnapshot.byKey.containsKey(key("stock_movements", it)) }
            .sortedByDescending { DomainRules.quantity(it.get("quantity_before")) }
        // Each movement must account for exactly one version bump. For example, base version 7
        // with two movements requires the side's item to be at version 9.
        require(movements.size in 1..20_000 && sideItem.getLong("version") == Math.addExact(baseVersion, movements.size.toLong())) {
            "Unexplained product revision or count adjustment"
        }
        val proofs = mutableListOf<Proof>()
        var expectedQuantity = baseQuantity
        var consumedValue = 0L
        movements.forEachIndexed { index, movement ->
            require(movement.getString("profile_id") == profileId)
            val before = DomainRules.quantity(movement.get("quantity_before"))
            // Each movement must start exactly where the previous one ended, so the chain has no
            // gaps or overlaps.
            require(before.compareTo(expectedQuantity) == 0)
            val after = DomainRules.quantity(movement.get("quantity_after"))
            val sold = expectedQuantity.subtract(after)
            // For items counted in `each`, the quantity sold must be a whole number.
            require(base.getString("unit") != "each" || sold.stripTrailingZeros().scale() <= 0)
            require(sold.signum() > 0)
            val delta = BigDecimal(movement.get("quantity_delta").toString())
            // The recorded delta must be exactly the negative of the quantity sold.
            require(delta.compareTo(sold.negate()) == 0)
            val reason = movement.getString("reason")
            require(reason in setOf("CASH_SALE", "EXTERNAL_SALE", "ACCOUNT_INVOICE")) {
                "This stock operation is order-sensitive"
            }
            val accountInvoice = reason == "ACCOUNT_INVOICE"
            val evidenceType = if (accountInvoice) "account_invoices" else "orders"
            // `find` throws if the referenced order or invoice is absent on this side.
            val source = side.find(branchId, evidenceType, movement.getString("reference_id"))
            // The source must also be new, so a sale that base already contains cannot commute.
            require(!baseSnapshot.byKey.containsKey(key(evidenceType, source))) {
                "Only newly appended sales may commute"
            }
            require(
                source.getString("profile_id") == profileId &&
                    source.getString("branch_id") == branchId &&
                    source.getString("actor_id") == movement.getString("actor_id")
            )
            require(
                source.getString("status") == if (accountInvoice) "POSTED" else "COMPLETED"
            )
            val method = source.getString("payment_method")
            require(
                if (accountInvoice) method == "ACCOUNT" else method in NativeTenderRules.methods
            )
            // The reason `CASH_SALE` must match the `CASH` payment method, and the converse must
            // hold as well.
            require((reason == "CASH_SALE") == (method == "CASH"))
            val createdAt = Instant.parse(source.getString("created_at"))
            // The stock movement cannot be earlier than the sale that caused it.
            require(Instant.parse(movement.getString("created_at")) >= createdAt)

            val lines = source.getJSONArray("lines").objects()
            // `single` throws when there is no matching product line or more than one.
            val line = lines.single {
                it.getString("item_id") == itemId && it.optString("kind", "PRODUCT") == "PRODUCT"
            }
            require(
                DomainRules.quantity(line.get("quantity"), allowZero = false).compareTo(sold) == 0 &&
                    line.getLong("unit_price_cents") == base.getLong("price_cents") &&
                    line.getString("unit") == base.getString("unit") &&
                    line.getString("tax_code") == base.getString("tax_code")
            )
            // Carrying value consumed by this sale, prorated from the base stock value.
            val cost = BigDecimal.valueOf(baseValue)
                .multiply(sold)
                .divide(baseQuantity)
                .longValueExact()
            // For example, base value 5000, base quantity 10 and 2 sold give a cost of 1000.
            // `BigDecimal.divide` throws on a non-terminating quotient or a zero base quantity,
            // and `longValueExact` throws on a fractional result. Both cases end the merge.
            require(DomainRules.cents(line.get("cost_cents")) == cost)

            val checkoutCommand = source.getJSONObject("checkout_command")
            // The stored checkout command must reproduce the sale's operation, payment method,
            // total and VAT status.
            val command = DomainRules.saleCommand(checkoutCommand, accountInvoice)
            require(
                command.operationId == source.getString("operation_id") &&
                    checkoutCommand.getString("paymentMethod") == method &&
                    command.expectedTotalCents == source.getLong("total_cents") &&
                    command.expectedVatRegistered == source.getJSONObject("business").getBoolean("vat_registered")
            )
            val commandLine = command.lines.single { it.itemId == itemId && it.kind == "PRODUCT" }
            // The n-th replayed sale must have been issued against base version plus n, which ties
            // the command order to the descending-quantity order.
            require(
                commandLine.expectedVersion == baseVersion + index &&
                    commandLine.quantity.compareTo(sold) == 0 &&
                    commandLine.expectedUnitPriceCents == base.getLong("price_cents") &&
                    commandLine.expectedUnit == base.getString("unit") &&
                    commandLine.expectedTaxCode == base.getString("tax_code")
            )
            var total = 0L
            var net = 0L
            var vat = 0L
            var sourceCost = 0L
            // Each embedded line must equal its stored row and point to this source through
            // `order_id`. Their sums must match the header totals, and net plus VAT must equal the
            // total.
            lines.forEach { embeddedLine ->
                val storedRowType = if (accountInvoice) "account_invoice_lines" else "order_items"
                val storedRow = side.find(branchId, storedRowType, embeddedLine.getString("id"))
                require(equal(storedRow, embeddedLine) && storedRow.getString("order_id") == source.getString("id"))
                total = DomainRules.addMoney(total, DomainRules.cents(embeddedLine.get("line_total_cents")))
                net = DomainRules.addMoney(net, DomainRules.cents(embeddedLine.get("net_cents")))
                vat = DomainRules.addMoney(vat, DomainRules.cents(embeddedLine.get("vat_cents")))
                sourceCost = DomainRules.addMoney(sourceCost, DomainRules.cents(embeddedLine.get("cost_cents")))
            }
            require(
                total == source.getLong("total_cents") &&
                    net == source.getLong("net_cents") &&
                    vat == source.getLong("vat_cents") &&
                    sourceCost == source.getLong("cost_cents") &&
                    net + vat == total
            )

            val journalSourceType = if (accountInvoice) "ACCOUNT_INVOICE" else "SALE"
            val sourceId = source.getString("id")
            // Exactly one journal of the matching source type must exist for the sale.
            val journal = side.matching("journal_entries", "source_id", branchId, sourceId)
                .filter { it.getString("source_type") == journalSourceType }
                .single()
            require(
                journal.getString("status") == "POSTED" &&
                    journal.getString("currency") == "ZAR" &&
                    journal.getString("actor_id") == source.getString("actor_id")
            )
            // The entries are rebuilt from the verified totals and must match the stored journal
            // exactly, including its balanced amount.
            val expectedEntries = if (accountInvoice) {
                NativeReceivableRules.invoiceJournal(total, net, vat, sourceCost)
            } else {
                NativeTenderRules.saleJournal(method, total, net, vat, sourceCost)
            }
            require(
                equal(journal.getJSONArray("entries"), expectedEntries) &&
                    journal.getLong("balanced_cents") == DomainRules.validateBalancedJournal(expectedEntries)
            )
            // Account invoices carry no shift, tender or change.
            if (accountInvoice) {
                require(
                    source.isNull("shift_id") &&
                        source.getLong("tendered_cents") == 0L &&
                        source.getLong("change_cents") == 0L
                )
            } else {
                NativeTenderRules.validateSaved(source, checkoutCommand)
                // A sale must have exactly one payment row, and its amounts must agree with the
                // sale.
                val tenders = side.matching("payments", "order_id", branchId, sourceId)
                val tender = tenders.single()
                require(
                    tender.getString("payment_method") == method &&
                        tender.getString("status") == "RECORDED" &&
                        tender.getLong("amount_cents") == total &&
                        tender.getLong("tendered_cents") == source.getLong("tendered_cents") &&
                        tender.getLong("change_cents") == source.getLong("change_cents")
                )
                // For non-cash tenders the reference and verification fields must be equal. `get`
                // throws if any of these fields is absent.
                if (method != "CASH") listOf("external_reference", "verification", "bank_verified").forEach { field ->
                    require(tender.get(field) == source.get(field))
                }
                // A sale on a drawer needs that shift to exist unchanged in all three snapshots
                // and to be open under the same cashier. The sale must not be earlier than the
                // shift's opening.
                if (!source.isNull("shift_id")) {
                    val shiftKey = "$branchId/cash_shifts/${source.getString("shift_id")}"
                    val baseShift = baseSnapshot.byKey[shiftKey]
                        ?: error("A new or edited drawer needs explicit reconciliation")
                    require(
                        equal(baseShift, localSnapshot.byKey[shiftKey]) &&
                            equal(baseShift, remoteSnapshot.byKey[shiftKey])
                    )
                    val shift = baseShift.getJSONObject("data")
                    require(
                        shift.getString("status") == "OPEN" &&
                            shift.getString("cashier_id") == source.getString("actor_id") &&
                            createdAt >= Instant.parse(shift.getString("created_at"))
                    )
                }
            }
            // Exactly one audit event with the name for this kind of sale must exist, and it must
            // match the actor, the operation and the total.
            val eventName = when {
                accountInvoice -> "ACCOUNT_INVOICE_POSTED"
                method == "CASH" -> "CASH_SALE_COMPLETED"
                else -> "EXTERNAL_SALE_RECORDED"
            }
            val audit = side.matching("audit_events", "record_id", branchId, sourceId)
                .single { it.getString("event") == eventName }
            require(
                audit.getString("actor_id") == source.getString("actor_id") &&
                    audit.getString("record_type") == evidenceType &&
                    audit.getJSONObject("detail").getString("operation_id") == source.getString("operation_id") &&
                    audit.getJSONObject("detail").getLong("total_cents") == total
            )
            // `addMoney` accumulates the carrying value used up by this side's sales.
            consumedValue = DomainRules.addMoney(consumedValue, cost)
            proofs += Proof(movement, source, sold, cost)
            expectedQuantity = after
        }
        // After the replay, the side's stored quantity, value and `updated_at` must equal what the
        // replay produced, with `updated_at` taken from the last sale.
        require(
            expectedQuantity.compareTo(DomainRules.quantity(sideItem.get("stock_quantity"))) == 0 &&
                baseValue - consumedValue == sideItem.getLong("stock_value_cents") &&
                sideItem.getString("updated_at") == proofs.last().source.getString("created_at")
        )
        return proofs
    }

    /**
     * Wraps one snapshot's `records` array and holds its rows, keyed and grouped for lookup.
     */
    private class Snapshot(val root: JSONObject) {
        val rows = root.getJSONArray("records").objects()
        /**
         * The key is branch/type/id. The size check throws if two rows share a key.
         */
        val byKey = rows.associateBy { key(it.getString("type"), it.getJSONObject("data")) }.also {
            require(it.size == rows.size)
        }
        private val tables = rows
            .groupBy { it.getString("type") }
            .mapValues { (_, value) -> value.map { it.getJSONObject("data") } }
        /**
         * Each type/field index is built on first use and reused by later lookups.
         */
        private val indexes = mutableMapOf<String, Map<String, List<JSONObject>>>()

        fun table(type: String): List<JSONObject> = tables[type].orEmpty()
        /**
         * Lookups are scoped to a branch, so rows from other branches with the same field value
         * are ignored.
         */
        fun matching(type: String, field: String, branch: String, id: String): List<JSONObject> =
            indexes.getOrPut("$type/$field") {
                table(type).groupBy { "${it.getString("branch_id")}/${it.getString(field)}" }
            }["$branch/$id"].orEmpty()

        /**
         * Throws `IllegalStateException` when the row is absent, which `tryMerge` turns into null.
         */
        fun find(branch: String, type: String, id: String): JSONObject =
            byKey["$branch/$type/$id"]?.getJSONObject("data")
                ?: error("Missing stock-merge source evidence")
    }

    private companion object {
        private fun JSONArray.objects(): List<JSONObject> =
            (0 until length()).map { getJSONObject(it) }

        private fun key(type: String, row: JSONObject): String =
            "${row.getString("branch_id")}/$type/${row.getString("id")}"

        /**
         * Values are compared in `NativeSyncProtocol`'s canonical form, so neither object identity
         * nor raw JSON text decides equality.
         */
        private fun equal(left: Any?, right: Any?): Boolean =
            NativeSyncProtocol.canonical(left) == NativeSyncProtocol.canonical(right)
    }
}
