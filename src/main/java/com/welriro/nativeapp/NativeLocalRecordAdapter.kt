/*
 * Converts locally stored, cent-based JSON records into the decimal-amount, tenant-keyed shape
 * that the rest of the app reads. The per-record mappers copy a row and add derived fields beside
 * the original keys, so both old and new names survive. context then builds one snapshot: it folds
 * account invoices, credit notes and receipts into orders and payments, builds a chart of accounts
 * and ledger from journal entries and effects, and finally recomputes each debtor's balance from
 * outstanding invoices. Effects are applied after the stored records, so their accounts can
 * replace chart entries added earlier.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object NativeLocalRecordAdapter {
    /**
     * getJSONObject throws a JSONException if any element is not an object, so one bad element
     * fails the whole conversion.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /**
     * Scale 2 turns cents straight into currency units with no rounding, e.g. 12345 -> 123.45 and
     * -500 -> -5.00.
     */
    private fun amount(cents: Long): BigDecimal = BigDecimal.valueOf(cents, 2)

    /**
     * Round-tripping through toString copies the row, so the caller's object is not mutated. stock
     * is parsed from a string so fractional quantities keep their digits. A missing cost_cents
     * yields 0.00 because optLong defaults to 0.
     */
    fun inventory(row: JSONObject): JSONObject = JSONObject(row.toString())
        .put("tenant_id", row.getString("profile_id"))
        .put("price", amount(row.getLong("price_cents")))
        .put("stock", BigDecimal(row.getString("stock_quantity")))
        .put("cost", amount(row.optLong("cost_cents")))

    /**
     * Each line is copied and given decimal qty and money fields. Missing vat_cents or net_cents
     * become 0.00, but a missing quantity or price throws.
     */
    fun order(row: JSONObject): JSONObject {
        val lines = row.getJSONArray("lines").objects().map { line ->
            JSONObject(line.toString())
                .put("qty", BigDecimal(line.getString("quantity")))
                .put("unit_price", amount(line.getLong("unit_price_cents")))
                .put("line_total", amount(line.getLong("line_total_cents")))
                .put("tax_amount", amount(line.optLong("vat_cents")))
                .put("net_amount", amount(line.optLong("net_cents")))
        }
        // COMPLETED and POSTED both map to PAID, and any other status passes through unchanged.
        // The raw value is kept in native_status. vat_registered is false when the business object
        // is absent.
        return JSONObject(row.toString())
            .put("native_status", row.getString("status"))
            .put("status", if (row.getString("status") in setOf("COMPLETED", "POSTED")) "PAID" else row.getString("status"))
            .put("tenant_id", row.getString("profile_id"))
            .put("items", JSONArray(lines))
            .put("total_amount", amount(row.getLong("total_cents")))
            .put("subtotal", amount(row.optLong("net_cents")))
            .put("vat_amount", amount(row.optLong("vat_cents")))
            .put("cashier_username", row.optString("actor_username"))
            .put("vat_registered", row.optJSONObject("business")?.optBoolean("vat_registered") ?: false)
    }

    /**
     * Currency is fixed to ZAR. Absent tendered or change amounts become 0.00.
     */
    fun payment(row: JSONObject): JSONObject = JSONObject(row.toString())
        .put("tenant_id", row.getString("profile_id"))
        .put("method", row.optString("payment_method"))
        .put("amount", amount(row.getLong("amount_cents")))
        .put("cash_tendered", amount(row.optLong("tendered_cents")))
        .put("change_due", amount(row.optLong("change_cents")))
        .put("currency", "ZAR")

    /**
     * The records object must hold inventory_items, orders, payments, customers, journal_entries,
     * order_items and suppliers, or getJSONArray throws. Invoices, receipts, credit notes and
     * services may be absent. tenant needs tenant_id and branch_id, and actor needs username.
     */
    fun context(
        tenant: JSONObject,
        actor: JSONObject,
        modules: JSONObject,
        records: JSONObject,
        users: JSONArray,
        effects: JSONArray,
        now: String,
        privateModule: String? = null,
    ): JSONObject {
        val inventoryItems = JSONArray(records.getJSONArray("inventory_items").objects().map(::inventory))
        val invoices = records.optJSONArray("account_invoices") ?: JSONArray()
        val receipts = records.optJSONArray("account_receipts") ?: JSONArray()
        val creditNotes = records.optJSONArray("account_credit_notes") ?: JSONArray()
        val orderItems = JSONArray(records.getJSONArray("orders").objects().map(::order))
        // Invoices are also run through order(), so they need the same keys as orders (lines,
        // status, total_cents, profile_id).
        invoices.objects().forEach { orderItems.put(order(it)) }
        val paymentItems = JSONArray(records.getJSONArray("payments").objects().map(::payment))
        // Each invoice adds an ACCOUNT SALE payment for its full total, linked by order_id to the
        // invoice id, e.g. total_cents 11500 -> amount 115.00.
        invoices.objects().forEach { invoice ->
            paymentItems.put(JSONObject()
                .put("tenant_id", invoice.getString("profile_id"))
                .put("branch_id", invoice.getString("branch_id"))
                .put("order_id", invoice.getString("id"))
                .put("debtor_id", invoice.getString("customer_id"))
                .put("method", "ACCOUNT")
                .put("type", "SALE")
                .put("amount", amount(invoice.getLong("total_cents")))
                .put("currency", "ZAR")
                .put("created_at", invoice.getString("created_at")))
        }
        // Credit notes are negated into REFUND payments against their invoice, e.g. total_cents
        // 2000 -> -20.00.
        creditNotes.objects().forEach { note ->
            paymentItems.put(JSONObject()
                .put("tenant_id", note.getString("profile_id"))
                .put("branch_id", note.getString("branch_id"))
                .put("order_id", note.getString("invoice_id"))
                .put("debtor_id", note.getString("customer_id"))
                .put("method", "ACCOUNT")
                .put("type", "REFUND")
                .put("amount", amount(-note.getLong("total_cents")))
                .put("currency", "ZAR")
                .put("created_at", note.getString("created_at")))
        }
        // Receipts become DEBTOR_RECEIPT payments whose allocations rename invoice_id to order_id,
        // so they point at the orders built from invoices.
        receipts.objects().forEach { receipt ->
            val payment = JSONObject()
                .put("tenant_id", receipt.getString("profile_id"))
                .put("branch_id", receipt.getString("branch_id"))
                .put("id", receipt.getString("id"))
                .put("debtor_id", receipt.getString("customer_id"))
                .put("method", receipt.getString("payment_method"))
                .put("type", "DEBTOR_RECEIPT")
                .put("amount", amount(receipt.getLong("amount_cents")))
            val allocations = receipt.getJSONArray("allocations").objects().map { allocation ->
                JSONObject()
                    .put("order_id", allocation.getString("invoice_id"))
                    .put("amount", amount(allocation.getLong("amount_cents")))
            }
            paymentItems.put(payment.put("allocations", JSONArray(allocations))
                .put("verification", "OPERATOR_RECORDED")
                .put("bank_verified", false)
                .put("currency", "ZAR")
                .put("created_at", receipt.getString("created_at")))
        }
        // Linked maps keep insertion order, so the chart lists default accounts first and then
        // codes in the order they were first seen.
        val ledgerItems = JSONArray()
        val chartItems = linkedMapOf<String, JSONObject>()
        val debtorItems = linkedMapOf<String, JSONObject>()
        // Keyed by customer id, so a repeated id keeps the later customer. The balance set here is
        // replaced after invoices are tallied.
        records.getJSONArray("customers").objects().forEach { customer ->
            debtorItems[customer.getString("id")] = JSONObject(customer.toString())
                .put("tenant_id", customer.getString("profile_id"))
                .put("balance", amount(customer.optLong("balance_cents")))
        }
        // putIfAbsent means the first registration of a code wins. Later calls with the same code
        // change nothing.
        fun addAccount(id: String, name: String, type: String) {
            chartItems.putIfAbsent(id, JSONObject()
                .put("id", id)
                .put("code", id)
                .put("account_code", id)
                .put("name", name)
                .put("account_name", name)
                .put("type", type)
                .put("account_type", type)
                .put("tenant_id", tenant.getString("tenant_id"))
                .put("branch_id", tenant.getString("branch_id")))
        }
        // Defaults go in before journal accounts, so the placeholder names given to journal codes
        // cannot overwrite these names or types.
        listOf(
            Triple("1000", "Cash", "ASSET"),
            Triple("1010", "Bank", "ASSET"),
            Triple("1060", "Card Clearing", "ASSET"),
            Triple("1100", "Accounts Receivable", "ASSET"),
            Triple("1200", "Inventory", "ASSET"),
            Triple("2100", "Accounts Payable", "LIABILITY"),
            Triple("2200", "Output VAT", "LIABILITY"),
            Triple("2400", "Refundable Security Deposits", "LIABILITY"),
            Triple("4000", "Sales", "REVENUE"),
            Triple("5000", "Cost of Goods Sold", "EXPENSE"),
            Triple("5100", "Stock Waste and Production Loss", "EXPENSE"),
        ).forEach { (code, name, type) -> addAccount(code, name, type) }
        // The code is the text before the first underscore, e.g. "1100_abc" -> "1100", while
        // "1100" with no underscore is kept whole. Codes not in the defaults are added as "Account
        // <code>" of type ASSET.
        records.getJSONArray("journal_entries").objects().forEach { entry ->
            entry.getJSONArray("entries").objects().forEach { line ->
                val accountId = line.getString("account").substringBefore('_')
                addAccount(accountId, "Account $accountId", "ASSET")
                // A positive debit gives a DEBIT line for the debit amount. Otherwise the line is
                // a CREDIT for the credit amount, so a line with both at zero becomes CREDIT 0.00.
                // The id joins entry id and code, so two lines on one account in one entry share
                // an id.
                val debit = line.getLong("debit_cents")
                val credit = line.getLong("credit_cents")
                ledgerItems.put(JSONObject()
                    .put("id", "${entry.getString("id")}:$accountId")
                    .put("tenant_id", tenant.getString("tenant_id"))
                    .put("branch_id", tenant.getString("branch_id"))
                    .put("account_code", accountId)
                    .put("side", if (debit > 0) "DEBIT" else "CREDIT")
                    .put("amount", amount(if (debit > 0) debit else credit))
                    .put("reference", entry.optString("source_id"))
                    .put("ref", entry.optString("source_id"))
                    .put("created_at", entry.getString("created_at"))
                    .put("gl_date", entry.getString("created_at").take(10)))
            }
        }
        effects.objects().forEach { effect ->
            // Outside the legal trust module, legal trust effects only contribute debtor receipts, and only for owners and managers.
            if (effect.optString("type") == "legal_trust" && privateModule != "legal_trust") {
                // Other roles get nothing from such an effect.
                if (actor.getString("role") in setOf("owner", "manager")) {
                    effect.optJSONArray("payments")?.objects()?.forEach { payment ->
                        if (payment.optString("type") == "DEBTOR_RECEIPT") {
                            // Tenant and branch come from the tenant argument, not the payment.
                            // amount values are copied as stored, without cent conversion.
                            val item = JSONObject()
                                .put("tenant_id", tenant.getString("tenant_id"))
                                .put("branch_id", tenant.getString("branch_id"))
                                .put("type", "DEBTOR_RECEIPT")
                                .put("debtor_id", payment.getString("debtor_id"))
                                .put("amount", payment.get("amount"))
                                .put("allocations", JSONArray(payment.getJSONArray("allocations").objects().map { allocation ->
                                    JSONObject()
                                        .put("order_id", allocation.getString("order_id"))
                                        .put("amount", allocation.get("amount"))
                                }))
                            // Trust linkage keys are copied only when present, so absent keys stay
                            // absent.
                            listOf("trust_movement_id", "trust_reversal_of").forEach { key ->
                                if (payment.has(key)) item.put(key, payment.get(key))
                            }
                            paymentItems.put(item)
                        }
                    }
                }
                // Skips the chart, journal and payment handling below for this effect.
                return@forEach
            }
            // Direct assignment lets an effect account replace any existing entry with the same
            // code, including a default, as a plain copy.
            effect.optJSONArray("accounts")?.objects()?.forEach { account ->
                chartItems[account.getString("account_code")] = JSONObject(account.toString())
            }
            // reference and ref always get the same value. LEGAL_TRUST_V2 items get a composite
            // key built from tenant, branch and operation_id, and others get the bare
            // operation_id. gl_date uses the effect's date, falling back to the first 10
            // characters of created_at.
            effect.optJSONArray("journal")?.objects()?.forEach { item ->
                ledgerItems.put(JSONObject(item.toString())
                    .put("tenant_id", tenant.getString("tenant_id"))
                    .put("branch_id", tenant.getString("branch_id"))
                    .put("reference", if (item.optString("trust_ledger") == "LEGAL_TRUST_V2") "SPCMD:specialist-v1:${tenant.getString("tenant_id")}:${tenant.getString("branch_id")}:legal_trust:${effect.getString("operation_id")}" else effect.getString("operation_id")).put("ref", if (item.optString("trust_ledger") == "LEGAL_TRUST_V2") "SPCMD:specialist-v1:${tenant.getString("tenant_id")}:${tenant.getString("branch_id")}:legal_trust:${effect.getString("operation_id")}" else effect.getString("operation_id"))
                    .put("created_at", effect.getString("created_at"))
                    .put("gl_date", effect.optString("date").ifBlank { effect.getString("created_at").take(10) }))
            }
            // Payments from effects outside the legal trust branch are copied verbatim.
            effect.optJSONArray("payments")?.objects()?.forEach { payment ->
                paymentItems.put(JSONObject(payment.toString()))
            }
        }
        // Gathered from every effect's payments, including legal_trust effects skipped above,
        // whatever the role or module.
        val effectReceipts = JSONArray(effects.objects()
            .flatMap { effect -> effect.optJSONArray("payments")?.objects().orEmpty() }
            .filter { it.optString("type") == "DEBTOR_RECEIPT" })
        val outstandingByCustomer = linkedMapOf<String, Long>()
        // Each invoice's value from NativeReceivableRules.balance, given stored receipts, credit
        // notes and effect receipts, is summed per customer_id with DomainRules.addMoney, starting
        // from 0.
        invoices.objects().forEach { invoice ->
            val outstanding = NativeReceivableRules.balance(invoice, receipts, creditNotes, effectReceipts)
            outstandingByCustomer[invoice.getString("customer_id")] = DomainRules.addMoney(outstandingByCustomer[invoice.getString("customer_id")] ?: 0L, outstanding)
        }
        // Every debtor's balance is overwritten. Customers with no invoices get 0.00, and invoices
        // for customer ids missing from customers create no debtor.
        debtorItems.forEach { (customerId, debtor) ->
            debtor.put("balance", amount(outstandingByCustomer[customerId] ?: 0L))
        }
        // locations is always empty. Service prices are copied to price, rate and unit_price, with
        // kind defaulting to FEE and pricing to FIXED. order_items, customers and suppliers pass
        // through unmapped.
        return JSONObject()
            .put("now", now)
            .put("actor", JSONObject(actor.toString()).put("display", actor.getString("username")))
            .put("tenant", tenant)
            .put("modules", modules)
            .put("inventory", inventoryItems)
            .put("locations", JSONArray())
            .put("services", JSONArray((records.optJSONArray("services") ?: JSONArray()).objects().map { service ->
                JSONObject(service.toString())
                    .put("tenant_id", service.getString("profile_id"))
                    .put("price", amount(service.getLong("price_cents")))
                    .put("rate", amount(service.getLong("price_cents")))
                    .put("unit_price", amount(service.getLong("price_cents")))
                    .put("kind", service.optString("kind", "FEE"))
                    .put("pricing", service.optString("pricing", "FIXED"))
            }))
            .put("orders", orderItems)
            .put("order_items", records.getJSONArray("order_items"))
            .put("debtors", JSONArray(debtorItems.values.toList()))
            .put("ledger", ledgerItems)
            .put("chart", JSONArray(chartItems.values.toList()))
            .put("users", users)
            .put("payments", paymentItems)
            .put("customers", records.getJSONArray("customers"))
            .put("suppliers", records.getJSONArray("suppliers"))
    }
}
