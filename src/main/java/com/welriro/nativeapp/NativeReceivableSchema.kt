/*
 * Checks a snapshot of receivable records for internal consistency and returns the operation ids
 * of every invoice, receipt and credit note in it. Records come from wrapper rows tagged by
 * "type", and each is indexed under "branch_id/id", so a reference only resolves to a record in
 * the same branch. Invoices are checked first and seed the shared operation-id set. EFT orders
 * then fill the bank-reference set before receipts claim references from it. Credit notes, stored
 * credit lines, journal back-references, cumulative credit splits, stock movements and per-invoice
 * balances follow. The first violation throws and ends the run.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object NativeReceivableSchema {
    /**
     * Returns ids in the order they were added: invoices, then receipts, then credit notes. An id
     * repeated anywhere across these three kinds is rejected.
     */
    fun validate(wrappers: JSONArray, domains: JSONArray): Set<String> {
        val records = NativeReceivableRules.rows(wrappers)
        // Rows whose type matches no name here are ignored. A row lacking "type" or "data" makes
        // org.json throw a JSONException.
        fun table(name: String): List<JSONObject> = records
            .filter { it.getString("type") == name }
            .map { it.getJSONObject("data") }

        val invoices = table("account_invoices")
        val invoiceLines = table("account_invoice_lines")
        val receipts = table("account_receipts")
        val credits = table("account_credit_notes")
        val creditLines = table("account_credit_lines")
        // Index keys join branch_id and id with "/", the same form that reference builds. When two
        // records share a key, associateBy keeps the later one.
        val invoiceIndex = invoices.associateBy(::key)
        val invoiceLineIndex = invoiceLines.associateBy(::key)
        val customers = table("customers").associateBy(::key)
        val products = table("inventory_items").associateBy(::key)
        val services = table("services").associateBy(::key)
        val shifts = table("cash_shifts").associateBy(::key)
        val journalEntries = table("journal_entries")
        // Holds "branch/lowercased reference" strings. EFT orders and EFT receipts share it, so a
        // bank reference can be claimed only once per branch across both.
        val bankReferences = mutableSetOf<String>()
        val operationIds = mutableSetOf<String>()

        invoices.forEach { invoice ->
            if (!operationIds.add(DomainRules.operationId(invoice.getString("operation_id"))) ||
                invoice.getString("status") != "POSTED" ||
                invoice.getString("payment_method") != "ACCOUNT" ||
                invoice.getString("currency") != "ZAR"
            ) throw IllegalArgumentException("Failed requirement.")
            // The resolved customer is not kept. The call matters because it throws when no
            // customer with that id exists in the invoice's branch.
            invoice.reference(invoice.getString("customer_id"), customers)
            // The invoice's embedded lines must exactly match the stored invoice-line rows whose
            // order_id is this invoice's id.
            invoice.children("order_id", invoiceLines)
            var total = 0L
            var net = 0L
            var vat = 0L
            var cost = 0L
            NativeReceivableRules.rows(invoice.getJSONArray("lines")).forEach { line ->
                val catalogue = if (line.optString("kind") == "SERVICE") services else products
                line.reference(line.getString("item_id"), catalogue)
                val quantity = DomainRules.quantity(line.get("quantity"), false)
                val lineTotal = DomainRules.lineTotal(DomainRules.cents(line.get("unit_price_cents")), quantity)
                if (lineTotal != line.getLong("line_total_cents")) throw IllegalArgumentException("Failed requirement.")
                // The VAT split depends on the business's vat_registered flag. Both the net and
                // VAT parts must equal the stored line values.
                val split = DomainRules.inclusiveTax(lineTotal, line.getString("tax_code"), invoice.getJSONObject("business").getBoolean("vat_registered"))
                if (split.netCents != line.getLong("net_cents") || split.vatCents != line.getLong("vat_cents")) throw IllegalArgumentException("Failed requirement.")
                // Service lines may carry no cost, and their unit must be the literal "service".
                if (line.optString("kind") == "SERVICE" && (line.getLong("cost_cents") != 0L || line.getString("unit") != "service")) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                total = DomainRules.addMoney(total, lineTotal)
                net = DomainRules.addMoney(net, split.netCents)
                vat = DomainRules.addMoney(vat, split.vatCents)
                cost = DomainRules.addMoney(cost, DomainRules.cents(line.get("cost_cents")))
            }
            // A zero or negative total is rejected even when every header field matches the summed
            // lines.
            if (total <= 0L || total != invoice.getLong("total_cents") || net != invoice.getLong("net_cents") ||
                vat != invoice.getLong("vat_cents") || cost != invoice.getLong("cost_cents")
            ) throw IllegalArgumentException("Failed requirement.")
            // Exactly one journal entry for this invoice must exist, and its entries must
            // canonically equal those rebuilt from the recomputed totals.
            invoice.journal(journalEntries, "ACCOUNT_INVOICE", NativeReceivableRules.invoiceJournal(total, net, vat, cost))
            val command = invoice.getJSONObject("checkout_command")
            DomainRules.saleCommand(command, true)
            // The checkout command must replay the invoice as an account sale: same operation,
            // customer, total and VAT flag, and nothing tendered.
            if (command.getString("paymentMethod") != "ACCOUNT" ||
                command.getString("operationId") != invoice.getString("operation_id") ||
                command.getString("customerId") != invoice.getString("customer_id") ||
                command.getLong("expectedTotalCents") != total ||
                command.getBoolean("expectedVatRegistered") != invoice.getJSONObject("business").getBoolean("vat_registered") ||
                command.getLong("tenderedCents") != 0L
            ) throw IllegalArgumentException("Failed requirement.")
            // Command lines and embedded lines are paired by position, so the two arrays must list
            // items in the same order.
            val commandLines = NativeReceivableRules.rows(command.getJSONArray("lines"))
            val embeddedLines = NativeReceivableRules.rows(invoice.getJSONArray("lines"))
            if (commandLines.size != embeddedLines.size) throw IllegalArgumentException("Failed requirement.")
            commandLines.indices.forEach { index ->
                val left = commandLines[index]
                val right = embeddedLines[index]
                DomainRules.positiveVersion(left.get("expectedVersion"))
                // Kind defaults to PRODUCT on both sides, so an absent kind equals an explicit
                // PRODUCT. BigDecimal compareTo ignores scale, so quantities 2 and 2.00 count as
                // equal.
                if (left.getString("itemId") != right.getString("item_id") ||
                    left.optString("kind", "PRODUCT") != right.optString("kind", "PRODUCT") ||
                    DomainRules.quantity(left.get("quantity"), false).compareTo(DomainRules.quantity(right.get("quantity"), false)) != 0 ||
                    left.getLong("expectedUnitPriceCents") != right.getLong("unit_price_cents") ||
                    left.getString("expectedTaxCode") != right.getString("tax_code") ||
                    left.getString("expectedUnit") != right.getString("unit")
                ) throw IllegalArgumentException("Failed requirement.")
            }
        }
        // This runs only after every invoice is indexed. Any stored invoice line whose order_id
        // names no invoice in its branch throws.
        invoiceLines.forEach { it.reference(it.getString("order_id"), invoiceIndex) }

        // EFT orders register their references before any receipt is checked. A later receipt
        // reusing one of those references therefore fails. With Locale.ROOT lowercasing,
        // references differing only in letter case collide within a branch.
        table("orders").filter { it.getString("payment_method") == "EFT" }.forEach { order ->
            val accepted = bankReferences.add(
                order.getString("branch_id") + "/" + NativeTenderRules.reference(order.getString("external_reference")).lowercase(Locale.ROOT),
            )
            if (!accepted) throw IllegalArgumentException("Failed requirement.")
        }
        // Receipts are accepted only as operator-recorded entries in ZAR that are not bank
        // verified, each with an unused operation id.
        receipts.forEach { receipt ->
            if (!operationIds.add(DomainRules.operationId(receipt.getString("operation_id"))) ||
                receipt.getString("status") != "RECORDED" ||
                receipt.getString("currency") != "ZAR" ||
                receipt.getString("verification") != "OPERATOR_RECORDED" ||
                receipt.getBoolean("bank_verified")
            ) throw IllegalArgumentException("Failed requirement.")
            receipt.reference(receipt.getString("customer_id"), customers)
            // Because of short-circuiting, the bank reference is claimed only when shift_id is
            // null. An EFT receipt with a shift throws before anything is added.
            if (receipt.getString("payment_method") == "EFT" &&
                (!receipt.isNull("shift_id") || !bankReferences.add(receipt.getString("branch_id") + "/" + NativeTenderRules.reference(receipt.getString("evidence")).lowercase(Locale.ROOT)))
            ) throw IllegalArgumentException("Bank receipts cannot add cash to a drawer")
            // A receipt on a shift must be CASH and recorded by that shift's cashier, at or after
            // the shift opened. An open shift sets no upper time bound; a closed one rejects
            // receipts after closed_at. Equal timestamps pass both bounds.
            if (!receipt.isNull("shift_id")) {
                val shift = receipt.reference(receipt.getString("shift_id"), shifts)
                val createdAt = Instant.parse(receipt.getString("created_at"))
                if (receipt.getString("payment_method") != "CASH" ||
                    receipt.getString("actor_id") != shift.getString("cashier_id") ||
                    createdAt < Instant.parse(shift.getString("created_at"))
                ) throw IllegalArgumentException("Cash receipt is outside its actor's shift")
                if (shift.getString("status") == "CLOSED" && createdAt > Instant.parse(shift.getString("closed_at"))) {
                    throw IllegalArgumentException("Cash receipt occurred after its shift closed")
                }
            }
            // The normalised payment command must repeat the receipt's operation, customer,
            // method, amount and evidence.
            val command = NativeReceivableRules.paymentCommand(receipt.getJSONObject("command"))
            if (command.getString("operationId") != receipt.getString("operation_id") ||
                command.getString("customerId") != receipt.getString("customer_id") ||
                command.getString("paymentMethod") != receipt.getString("payment_method") ||
                command.getLong("amountCents") != receipt.getLong("amount_cents") ||
                command.getString("evidence") != receipt.getString("evidence")
            ) throw IllegalArgumentException("Failed requirement.")
            var allocated = 0L
            val receiptAllocations = NativeReceivableRules.rows(receipt.getJSONArray("allocations"))
            val commandAllocations = NativeReceivableRules.rows(command.getJSONArray("allocations"))
            // Receipt and command allocations are paired by index, so both must list invoices in
            // the same order.
            if (receiptAllocations.size != commandAllocations.size) throw IllegalArgumentException("Failed requirement.")
            // Each invoice may appear at most once per receipt. It must belong to the receipt's
            // customer, and the receipt may not predate it.
            val consumedInvoices = mutableSetOf<String>()
            receiptAllocations.forEachIndexed { index, allocation ->
                val invoice = receipt.reference(allocation.getString("invoice_id"), invoiceIndex)
                if (!consumedInvoices.add(invoice.getString("id")) ||
                    invoice.getString("customer_id") != receipt.getString("customer_id") ||
                    Instant.parse(receipt.getString("created_at")) < Instant.parse(invoice.getString("created_at"))
                ) throw IllegalArgumentException("Failed requirement.")
                val amount = DomainRules.cents(allocation.get("amount_cents"))
                // Every allocation must be positive. For example, a receipt of 1000 cents
                // allocated 600 and 400 passes, while 600 and 300 fails the total check below.
                if (amount <= 0L ||
                    commandAllocations[index].getString("invoiceId") != invoice.getString("id") ||
                    commandAllocations[index].getLong("amountCents") != amount
                ) throw IllegalArgumentException("Failed requirement.")
                allocated = DomainRules.addMoney(allocated, amount)
            }
            if (allocated != receipt.getLong("amount_cents")) throw IllegalArgumentException("Failed requirement.")
            // The expected receipt journal depends on the payment method and the allocated sum.
            receipt.journal(journalEntries, "ACCOUNT_RECEIPT", NativeReceivableRules.receiptJournal(receipt.getString("payment_method"), allocated))
        }

        credits.forEach { credit ->
            if (!operationIds.add(DomainRules.operationId(credit.getString("operation_id"))) ||
                credit.getString("status") != "POSTED" ||
                credit.getString("currency") != "ZAR"
            ) throw IllegalArgumentException("Failed requirement.")
            // The credited invoice must be in the same branch and belong to the same customer. The
            // credit note may not predate it.
            val invoice = credit.reference(credit.getString("invoice_id"), invoiceIndex)
            if (invoice.getString("customer_id") != credit.getString("customer_id") ||
                Instant.parse(credit.getString("created_at")) < Instant.parse(invoice.getString("created_at"))
            ) throw IllegalArgumentException("Failed requirement.")
            credit.children("credit_note_id", creditLines)
            val command = NativeReceivableRules.creditCommand(credit.getJSONObject("command"))
            if (command.getString("invoiceId") != invoice.getString("id") ||
                command.getString("operationId") != credit.getString("operation_id") ||
                command.getBoolean("restock") != credit.getBoolean("restock")
            ) throw IllegalArgumentException("Failed requirement.")
            // Command lines are keyed by lineId. If two credit lines share an original_line_id,
            // their id set is smaller than the command key set, so the comparison throws.
            val commandLines = NativeReceivableRules.rows(command.getJSONArray("lines")).associateBy { it.getString("lineId") }
            val lines = NativeReceivableRules.rows(credit.getJSONArray("lines"))
            if (commandLines.size != lines.size || lines.map { it.getString("original_line_id") }.toSet() != commandLines.keys) throw IllegalArgumentException("Failed requirement.")
            // getValue cannot miss here, because the key-set equality above already holds.
            lines.forEach { line ->
                if (DomainRules.quantity(commandLines.getValue(line.getString("original_line_id")).get("quantity"), false).compareTo(DomainRules.quantity(line.get("quantity"), false)) != 0) throw IllegalArgumentException("Failed requirement.")
            }
            if (command.getString("reason") != credit.getString("reason")) throw IllegalArgumentException("Failed requirement.")
            // Credit totals are summed from stored line values rather than recomputed. Their
            // correctness per line is enforced later by the cumulative allocation check.
            var total = 0L
            var vat = 0L
            var cost = 0L
            lines.forEach { line ->
                val source = line.reference(line.getString("original_line_id"), invoiceLineIndex)
                if (source.getString("order_id") != invoice.getString("id") || source.getString("item_id") != line.getString("item_id")) throw IllegalArgumentException("Failed requirement.")
                DomainRules.quantity(line.get("quantity"), false)
                total = DomainRules.addMoney(total, DomainRules.cents(line.get("line_total_cents")))
                vat = DomainRules.addMoney(vat, DomainRules.cents(line.get("vat_cents")))
                cost = DomainRules.addMoney(cost, DomainRules.cents(line.get("cost_cents")))
                // Cost may be nonzero only when the credit restocks and the original line is not a
                // service.
                if ((!credit.getBoolean("restock") || source.optString("kind") == "SERVICE") && line.getLong("cost_cents") != 0L) throw IllegalArgumentException("Failed requirement.")
            }
            // Net is derived rather than summed: a total of 11500 with VAT 1500 requires net_cents
            // 10000.
            if (total <= 0L || total != credit.getLong("total_cents") || vat != credit.getLong("vat_cents") ||
                total - vat != credit.getLong("net_cents") || cost != credit.getLong("cost_cents")
            ) throw IllegalArgumentException("Failed requirement.")
            // A credit note reverses the invoice journal, so debits and credits swap sides.
            credit.journal(
                journalEntries,
                "ACCOUNT_CREDIT",
                NativeReceivableRules.invoiceJournal(total, total - vat, vat, cost).apply {
                    NativeReceivableRules.rows(this).forEach {
                        // A rebuilt row with debit 0 and credit 11500 becomes debit 11500 and
                        // credit 0.
                        val debit = it.getLong("debit_cents")
                        val creditCents = it.getLong("credit_cents")
                        it.put("debit_cents", creditCents).put("credit_cents", debit)
                    }
                },
            )
        }
        // These indexes are built only after all credits and receipts have been validated.
        val creditIndex = credits.associateBy(::key)
        val receiptIndex = receipts.associateBy(::key)
        // Every stored credit line must point to a credit note in its branch and to that note's
        // invoice. Its net must equal total minus VAT.
        creditLines.forEach { line ->
            val credit = line.reference(line.getString("credit_note_id"), creditIndex)
            if (line.getString("invoice_id") != credit.getString("invoice_id") ||
                line.getLong("net_cents") != line.getLong("line_total_cents") - line.getLong("vat_cents")
            ) throw IllegalArgumentException("Failed requirement.")
            val source = line.reference(line.getString("original_line_id"), invoiceLineIndex)
            // Tax code, unit and kind must copy the original line; an absent kind on the source
            // defaults to PRODUCT. Cost must equal the original cost allocation only for restocked
            // non-service lines, and 0 otherwise.
            if (line.getString("tax_code") != source.getString("tax_code") ||
                line.getString("unit") != source.getString("unit") ||
                line.getString("kind") != source.optString("kind", "PRODUCT") ||
                line.getLong("cost_cents") != if (credit.getBoolean("restock") && source.optString("kind") != "SERVICE") {
                    line.getLong("original_cost_allocation_cents")
                } else {
                    0L
                }
            ) throw IllegalArgumentException("Failed requirement.")
        }
        // Journal entries of the three receivable types must point to an existing source in their
        // branch. Entries of any other source_type are not checked here.
        journalEntries.forEach { entry ->
            when (entry.getString("source_type")) {
                "ACCOUNT_INVOICE" -> entry.reference(entry.getString("source_id"), invoiceIndex)
                "ACCOUNT_RECEIPT" -> entry.reference(entry.getString("source_id"), receiptIndex)
                "ACCOUNT_CREDIT" -> entry.reference(entry.getString("source_id"), creditIndex)
            }
        }
        // Partial credits of one invoice line must add up to the cumulative share of that line.
        creditLines.groupBy { "${it.getString("branch_id")}/${it.getString("original_line_id")}" }.forEach { (lineId, lines) ->
            val source = invoiceLineIndex[lineId] ?: error("Credit note has no original invoice line")
            var cumulativeQuantity = BigDecimal.ZERO
            var previousTotal = 0L
            var previousVat = 0L
            var previousCost = 0L
            // Credits are replayed oldest first, with the id breaking timestamp ties. Each line
            // must carry the difference between the cumulative allocation through it and through
            // the previous credits. If cumulativeAllocation returns 333 and then 667, the two
            // lines must hold 333 and 334.
            lines.sortedWith(compareBy({ Instant.parse(it.getString("created_at")) }, { it.getString("id") })).forEach { line ->
                cumulativeQuantity = cumulativeQuantity.add(DomainRules.quantity(line.get("quantity"), false))
                val sourceQuantity = DomainRules.quantity(source.get("quantity"), false)
                val totalAllocation = DomainRules.cumulativeAllocation(source.getLong("line_total_cents"), sourceQuantity, cumulativeQuantity)
                val vatAllocation = DomainRules.cumulativeAllocation(source.getLong("vat_cents"), sourceQuantity, cumulativeQuantity)
                val costAllocation = DomainRules.cumulativeAllocation(source.getLong("cost_cents"), sourceQuantity, cumulativeQuantity)
                if (line.getLong("line_total_cents") != totalAllocation - previousTotal ||
                    line.getLong("vat_cents") != vatAllocation - previousVat ||
                    line.getLong("original_cost_allocation_cents") != costAllocation - previousCost
                ) throw IllegalArgumentException("Failed requirement.")
                previousTotal = totalAllocation
                previousVat = vatAllocation
                previousCost = costAllocation
            }
        }

        val movements = table("stock_movements")
        // Invoices must show stock leaving (direction -1) for their product lines.
        invoices.forEach { it.validateStock(movements, "ACCOUNT_INVOICE", NativeReceivableRules.rows(it.getJSONArray("lines")), -1) }
        // A non-restocking credit passes no lines, so any restock movement that references it
        // fails the count check.
        credits.forEach { credit ->
            val restocked = if (credit.getBoolean("restock")) {
                NativeReceivableRules.rows(credit.getJSONArray("lines"))
            } else {
                emptyList()
            }
            credit.validateStock(movements, "ACCOUNT_CREDIT_RESTOCK", restocked, 1)
        }

        // Payments are gathered from every domain effect. An effect without a payments array
        // contributes none.
        val payments = NativeReceivableRules.rows(domains).flatMap { NativeReceivableRules.rows(it.getJSONArray("effects")) }
            .flatMap { NativeReceivableRules.rows(it.optJSONArray("payments") ?: JSONArray()) }
            .let(::JSONArray)
        // Each invoice's balance is checked against only the receipts, credits and payments from
        // its own branch.
        invoices.forEach { invoice ->
            NativeReceivableRules.balance(
                invoice,
                receipts.filter { it.getString("branch_id") == invoice.getString("branch_id") }.let(::JSONArray),
                credits.filter { it.getString("branch_id") == invoice.getString("branch_id") }.let(::JSONArray),
                NativeReceivableRules.rows(payments).filter { it.optString("branch_id") == invoice.getString("branch_id") }.let(::JSONArray),
            )
        }
        return operationIds
    }

    /**
     * Composite index key "branch_id/id". It matches the form that reference looks up.
     */
    private fun key(record: JSONObject): String =
        record.getString("branch_id") + "/" + record.getString("id")

    /**
     * The lookup uses the receiver's own branch_id, so a reference into another branch resolves to
     * nothing and throws IllegalStateException.
     */
    private fun JSONObject.reference(id: String, map: Map<String, JSONObject>): JSONObject =
        map[getString("branch_id") + "/" + id] ?: error("Receivable record references another branch or a missing record")

    private fun JSONObject.journal(journalEntries: List<JSONObject>, type: String, entries: JSONArray) {
        val matches = journalEntries.filter {
            it.getString("branch_id") == getString("branch_id") &&
                it.getString("source_type") == type &&
                it.getString("source_id") == getString("id")
        }
        // Zero matches and duplicate matches are both rejected. The entries are compared through
        // their canonical forms rather than as raw JSON.
        if (matches.size != 1 || NativeLocalDomainRules.canonical(matches.single().getJSONArray("entries")) != NativeLocalDomainRules.canonical(entries)) {
            throw IllegalArgumentException("Receivable journal differs from its source document")
        }
    }

    private fun JSONObject.children(field: String, children: List<JSONObject>) {
        val embeddedLines = NativeReceivableRules.rows(getJSONArray("lines"))
        val stored = children.filter { it.getString("branch_id") == getString("branch_id") && it.getString(field) == getString("id") }
        // Counts and id sets must match in both directions, so extra stored rows and missing
        // stored rows both throw.
        if (embeddedLines.size != stored.size || embeddedLines.map { it.getString("id") }.toSet() != stored.map { it.getString("id") }.toSet()) {
            throw IllegalArgumentException("Failed requirement.")
        }
        embeddedLines.forEach { embedded ->
            if (NativeLocalDomainRules.canonical(embedded) != NativeLocalDomainRules.canonical(stored.single { it.getString("id") == embedded.getString("id") })) {
                throw IllegalArgumentException("Failed requirement.")
            }
        }
    }

    private fun JSONObject.validateStock(
        movements: List<JSONObject>,
        reason: String,
        lines: List<JSONObject>,
        direction: Int,
    ) {
        // Only PRODUCT lines count, with an absent kind treated as PRODUCT. Quantities are summed
        // per item: two lines for item A with quantities 2 and 1 expect 3.
        val expected = lines
            .filter { it.optString("kind", "PRODUCT") == "PRODUCT" }
            .groupBy { it.getString("item_id") }
            .mapValues { (_, itemLines) ->
                itemLines.fold(BigDecimal.ZERO) { total, line -> total.add(DomainRules.quantity(line.get("quantity"), false)) }
            }
        val movementRows = movements.filter {
            it.getString("branch_id") == getString("branch_id") &&
                it.getString("reason") == reason &&
                it.getString("reference_id") == getString("id")
        }
        // Exactly one movement per expected item is allowed. Movements for items with no product
        // line, or repeated movements, throw.
        if (movementRows.size != expected.size || movementRows.map { it.getString("item_id") }.toSet() != expected.keys) {
            throw IllegalArgumentException("Invoice stock evidence is missing or duplicated")
        }
        movementRows.forEach { movement ->
            if (BigDecimal(movement.get("quantity_delta").toString()).compareTo(expected.getValue(movement.getString("item_id")).multiply(BigDecimal(direction))) != 0) {
                throw IllegalArgumentException("Invoice stock quantity differs from its source")
            }
        }
    }

}
