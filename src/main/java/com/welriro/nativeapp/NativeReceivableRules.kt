/*
 * Validates and normalizes the JSON commands for account invoices, customer receipts and credit
 * notes, works out an invoice's open balance, and builds receivable journal lines. Each command
 * check rejects unknown keys first, then validates fields through DomainRules and builds a
 * normalized object. Failures surface as IllegalArgumentException from require, or as
 * JSONException when a field is missing or has the wrong type. balance adds up receipts, credit
 * notes and trust debtor receipts, all in cents. No state is kept between calls.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object NativeReceivableRules {

    val recordTypes: Set<String> = setOf(
        "account_invoices",
        "account_invoice_lines",
        "account_receipts",
        "account_credit_notes",
        "account_credit_lines"
    )

    /**
     * Returns an empty list for an empty array; getJSONObject throws if any element is not a JSON
     * object.
     */
    fun rows(values: JSONArray): List<JSONObject> = (0 until values.length()).map { values.getJSONObject(it) }

    /**
     * Only customerId is validated here; every other allowed field is copied through unchanged,
     * and the payment method is forced to ACCOUNT with nothing tendered.
     */
    fun invoiceCommand(input: JSONObject): JSONObject {
        // This only rejects extra keys; a missing customerId fails at getString below.
        require(input.keys().asSequence().all {
            it in setOf(
                "operationId",
                "customerId",
                "lines",
                "expectedTotalCents",
                "expectedVatRegistered",
                "specialistReference",
                "pricePolicy"
            )
        }) { "Unsupported invoice fields" }
        val customerId = DomainRules.text(input.getString("customerId"), "Invoice customer", 100, true)
        // Rebuilding from toString gives a separate object, so the following put calls leave the
        // caller's input untouched.
        return JSONObject(input.toString()).put("customerId", customerId).put("paymentMethod", "ACCOUNT").put("tenderedCents", 0)
    }

    fun paymentCommand(input: JSONObject): JSONObject {
        require(input.keys().asSequence().all {
            it in setOf("operationId", "customerId", "paymentMethod", "amountCents", "allocations", "evidence")
        }) { "Unsupported customer receipt fields" }
        val operationId = DomainRules.operationId(input.getString("operationId"))
        val customerId = DomainRules.text(input.getString("customerId"), "Customer", 100, true)
        val method = input.getString("paymentMethod")
        // ACCOUNT is refused here, so a receipt must name how the money actually arrived.
        require(method in setOf("CASH", "EFT")) { "Record the actual receipt method" }
        val amount = DomainRules.cents(input.get("amountCents"))
        require(amount > 0)
        val allocations = input.getJSONArray("allocations")
        require(allocations.length() in 1..200)
        val seen = mutableSetOf<String>()
        var allocated = 0L
        val normalizedAllocations = JSONArray()
        for (allocation in rows(allocations)) {
            require(allocation.keys().asSequence().all { it in setOf("invoiceId", "amountCents") })
            val invoiceId = DomainRules.text(allocation.getString("invoiceId"), "Invoice", 100, true)
            // Set.add returns false for a repeated invoiceId, so each invoice can appear only once
            // per receipt.
            require(seen.add(invoiceId))
            val allocationAmount = DomainRules.cents(allocation.get("amountCents"))
            require(allocationAmount > 0)
            // For example, allocations of 3000 and 2000 sum to 5000 and pass the check below only
            // if amountCents is 5000; 3000 plus 1999 is rejected.
            allocated = DomainRules.addMoney(allocated, allocationAmount)
            normalizedAllocations.put(
                JSONObject()
                    .put("invoiceId", invoiceId)
                    .put("amountCents", allocationAmount)
            )
        }
        require(allocated == amount) { "Allocate the exact amount actually received" }
        // EFT evidence goes through the tender reference rule; cash evidence is treated as free
        // text with a 240 argument.
        val evidence =
            if (method == "EFT") NativeTenderRules.reference(input.getString("evidence"))
            else DomainRules.text(
                input.getString("evidence"),
                "Receipt or bank evidence",
                240,
                true
            )
        return JSONObject()
            .put("operationId", operationId)
            .put("customerId", customerId)
            .put("paymentMethod", method)
            .put("amountCents", amount)
            .put("allocations", normalizedAllocations)
            .put("evidence", evidence)
    }

    fun creditCommand(input: JSONObject): JSONObject {
        require(input.keys().asSequence().all {
            it in setOf("operationId", "invoiceId", "lines", "reason", "restock")
        }) { "Unsupported credit note fields" }
        val operationId = DomainRules.operationId(input.getString("operationId"))
        val invoiceId = DomainRules.text(input.getString("invoiceId"), "Invoice", 100, true)
        val reason = DomainRules.text(input.getString("reason"), "Credit reason", 500, true)
        // Applied to the value returned by DomainRules.text, so a reason under five characters is
        // rejected.
        require(reason.length >= 5)
        val lines = input.getJSONArray("lines")
        require(lines.length() in 1..200)
        val seen = mutableSetOf<String>()
        val normalizedLines = JSONArray()
        for (line in rows(lines)) {
            require(line.keys().asSequence().all { it in setOf("lineId", "quantity") })
            val lineId = DomainRules.text(line.getString("lineId"), "Invoice line", 100, true)
            require(seen.add(lineId))
            // Each quantity is stored back as the string from quantityString, not as the raw input
            // value.
            val quantity = DomainRules.quantity(line.get("quantity"), false)
            normalizedLines.put(
                JSONObject()
                    .put("lineId", lineId)
                    .put("quantity", DomainRules.quantityString(quantity))
            )
        }
        return JSONObject()
            .put("operationId", operationId)
            .put("invoiceId", invoiceId)
            .put("lines", normalizedLines)
            .put("reason", reason)
            .put("restock", input.getBoolean("restock"))
    }

    /**
     * Open amount is invoice total minus credited minus paid. For example, a total of 10000, a
     * credit of 1500, a receipt allocation of 2000 and a trust allocation of "12.50" (1250 cents)
     * leave 5250. A matching allocation from a different customer throws.
     */
    fun balance(
        invoice: JSONObject,
        receipts: JSONArray,
        credits: JSONArray,
        trustPayments: JSONArray
    ): Long {
        val invoiceId = invoice.getString("id")
        val customerId = invoice.getString("customer_id")
        var paid = 0L
        for (receipt in rows(receipts)) {
            for (allocation in rows(receipt.getJSONArray("allocations"))) {
                if (allocation.getString("invoice_id") == invoiceId) {
                    require(receipt.getString("customer_id") == customerId)
                    // addExact throws ArithmeticException on long overflow rather than wrapping
                    // around.
                    paid = Math.addExact(paid, DomainRules.cents(allocation.get("amount_cents")))
                }
            }
        }
        var credited = 0L
        for (credit in rows(credits)) {
            if (credit.getString("invoice_id") == invoiceId) {
                require(credit.getString("customer_id") == customerId)
                credited = DomainRules.addMoney(credited, DomainRules.cents(credit.get("total_cents")))
            }
        }
        // Trust debtor receipts hold decimal amounts rather than cents
        for (payment in rows(trustPayments).filter { it.optString("type") == "DEBTOR_RECEIPT" }) {
            // A payment with no allocations array is skipped instead of failing.
            for (allocation in rows(payment.optJSONArray("allocations") ?: JSONArray())) {
                if (allocation.getString("order_id") == invoiceId) {
                    require(payment.getString("debtor_id") == customerId)
                    // Parsing the toString form accepts numbers and numeric strings alike. A value
                    // of "12.5" has scale 1 and becomes 1250 cents; "12.505" has scale 3 and is
                    // rejected.
                    val amount = BigDecimal(allocation.get("amount").toString())
                    require(amount.scale() <= 2)
                    // longValueExact throws if the cent value does not fit in a long.
                    paid = Math.addExact(paid, amount.movePointRight(2).longValueExact())
                }
            }
        }
        val grossPayable = DomainRules.cents(invoice.get("total_cents"))
        // Credits larger than the invoice total are rejected before the subtraction.
        require(credited <= grossPayable && paid >= 0)
        val open = grossPayable - credited - paid
        require(open >= 0) { "Customer allocations exceed the posted invoice balance" }
        return open
    }

    /**
     * Overwrites only the account of the first line of the cash-sale journal, so the result
     * depends on the order of the lines cashSaleJournal returns.
     */
    fun invoiceJournal(total: Long, net: Long, vat: Long, cost: Long): JSONArray {
        val journal = DomainRules.cashSaleJournal(total, net, vat, cost)
        journal.getJSONObject(0).put("account", "1100_ACCOUNTS_RECEIVABLE")
        return journal
    }

    /**
     * Builds two balanced lines for the same amount: a debit to cash or bank, and a credit to
     * accounts receivable.
     */
    fun receiptJournal(method: String, amount: Long): JSONArray {
        require(method in setOf("CASH", "EFT") && amount > 0)
        return JSONArray()
            .put(
                JSONObject()
                    .put("account", if (method == "CASH") "1000_CASH" else "1010_BANK")
                    .put("debit_cents", amount)
                    .put("credit_cents", 0)
            )
            .put(
                JSONObject()
                    .put("account", "1100_ACCOUNTS_RECEIVABLE")
                    .put("debit_cents", 0)
                    .put("credit_cents", amount)
            )
    }
}
