/*
 * Checks a prepared legal trust effect against its request context, throwing from require or error
 * at the first rule that fails. validateTrust first checks the module, the tenant's country and
 * currency, and the actor's permission. It then checks any new trust accounts against the chart,
 * the journal's balance and single movement, and an optional debtor receipt together with the
 * matching customer balance update. money turns every amount into whole cents so that sums and
 * comparisons are exact. validateTrustScope ties each account, payment and debtor record to the
 * context tenant and branch.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

internal object NativeLocalSpecialistEffects {
    /**
     * Parses through toString, so a JSON double such as 12.5 becomes BigDecimal "12.5". Values
     * with more than two decimals fail, and negatives fail unless signed is true. For example,
     * "12.34" gives 1234 cents. longValueExact throws ArithmeticException for values beyond the
     * long range, and each result must stay within nine trillion cents either side of zero.
     */
    private fun money(value: Any, signed: Boolean = false): Long {
        val decimal = BigDecimal(value.toString())
        require(decimal.scale() <= 2 && (signed || decimal.signum() >= 0)) {
            "Invalid trust money precision or sign"
        }
        return decimal.movePointRight(2).longValueExact().also {
            require(it in -9_000_000_000_000L..9_000_000_000_000L)
        }
    }

    /**
     * Returns normally only when every check passes. The context must hold tenant and actor
     * objects, and prepared must hold accounts, journal, payments and debtors arrays, or
     * getJSONObject or getJSONArray throws.
     */
    fun validateTrust(
        prepared: JSONObject,
        context: JSONObject,
        module: String,
        operationId: String
    ) {
        require(module == "legal_trust") {
            "Only the legal trust workspace may prepare trust entries"
        }
        val tenant = context.getJSONObject("tenant")
        val actor = context.getJSONObject("actor")
        require(
            tenant.optString("country_code") == "ZA" &&
                tenant.optString("currency") == "ZAR" &&
                NativeLocalSpecialistPermissions.has(actor, "finance.post")
        ) { "Trust posting requires an authorised South African rand business" }
        // The payment must carry this exact string as both ref and operation_id. For example,
        // tenant T1, branch B2 and operation 7 give "SPCMD:specialist-v1:T1:B2:legal_trust:7".
        val reference = "SPCMD:specialist-v1:" +
            "${tenant.getString("tenant_id")}:${tenant.getString("branch_id")}:" +
            "legal_trust:$operationId"
        val accounts = prepared.getJSONArray("accounts")
        val journal = prepared.getJSONArray("journal")
        val payments = prepared.getJSONArray("payments")
        val debtors = prepared.getJSONArray("debtors")
        // Allows at most one debtor receipt and one customer update per effect.
        require(accounts.length() <= 100 && journal.length() <= 100 && payments.length() <= 1 && debtors.length() <= 1) {
            "Trust effect exceeds safe limits"
        }
        // Indexes the current chart by account_code, falling back to code, and skips blank codes.
        // A later chart entry with the same code overwrites an earlier one.
        val existing = mutableMapOf<String, JSONObject>()
        val chart = context.optJSONArray("chart") ?: JSONArray()
        for (i in 0 until chart.length()) {
            val account = chart.getJSONObject(i)
            val code = account.optString("account_code", account.optString("code"))
            if (code.isNotBlank()) existing[code] = account
        }
        // created rejects a code repeated within this batch, and existing rejects a code already
        // in the chart. Only four-digit codes starting with 1 or 2 pass, so 1050 is accepted and
        // 3050 is not. Each accepted account is added to existing, so later journal lines may post
        // to it.
        val created = mutableSetOf<String>()
        for (i in 0 until accounts.length()) {
            val account = accounts.getJSONObject(i)
            validateTrustScope(tenant, account)
            val code = account.getString("account_code")
            require(
                code.matches(Regex("[12][0-9]{3}")) &&
                    created.add(code) &&
                    !existing.containsKey(code)
            ) { "Trust account identity is invalid or already used" }
            require(
                account.optString("trust_ledger") == "LEGAL_TRUST_V2" &&
                    account.optString("trust_purpose").isNotBlank() &&
                    account.optString("account_name").isNotBlank()
            ) { "Dedicated trust account evidence is missing" }
            require(
                account.getString("id") ==
                    "COA:${tenant.getString("tenant_id")}:${tenant.getString("branch_id")}:$code"
            )
            require(account.getString("account_type") in setOf("ASSET", "LIABILITY")) {
                "Invalid trust account type"
            }
            existing[code] = account
        }
        // With no journal lines the effect may only create accounts, so payments, debtors and a
        // date must all be absent, and validation stops here.
        if (journal.length() == 0) {
            require(
                payments.length() == 0 &&
                    debtors.length() == 0 &&
                    prepared.isNull("date")
            ) { "Trust configuration cannot create money" }
            return
        }
        // today is taken in the tenant's timezone, defaulting to Africa/Johannesburg. An entry
        // dated the tenant's local today therefore passes even while UTC is still on the previous
        // day.
        val date = LocalDate.parse(prepared.getString("date"))
        val today = Instant.parse(context.getString("now"))
            .atZone(ZoneId.of(tenant.optString("timezone", "Africa/Johannesburg")))
            .toLocalDate()
        require(date <= today) { "Trust entries cannot be posted in the future" }
        // A blank movement id is still added to this set, but it fails the check below.
        val movementIds = linkedSetOf<String>()
        var debit = 0L
        var credit = 0L
        for (i in 0 until journal.length()) {
            val line = journal.getJSONObject(i)
            require(line.getString("account_code") in existing) {
                "Trust journal uses an unknown account"
            }
            // Journal amounts are unsigned and must be above zero. addExact throws
            // ArithmeticException if a running total overflows.
            val amount = money(line.get("amount"))
            require(amount > 0) { "Trust journal values must be positive" }
            when (line.getString("side")) {
                "DEBIT" -> debit = Math.addExact(debit, amount)
                "CREDIT" -> credit = Math.addExact(credit, amount)
                else -> error("Invalid trust journal side")
            }
            require(
                line.optString("trust_ledger") == "LEGAL_TRUST_V2" &&
                    line.optString("trust_movement_id").also(movementIds::add).isNotBlank()
            ) { "Trust journal requires a movement identity" }
        }
        // For example, a 500.00 debit and a 500.00 credit both total 50000 cents and pass. The
        // lines must also share exactly one movement id.
        require(debit == credit && debit > 0 && movementIds.size == 1) {
            "Trust journal must balance for one movement"
        }
        val contextDebtors = context.optJSONArray("debtors") ?: JSONArray()
        val orders = context.optJSONArray("orders") ?: JSONArray()
        for (i in 0 until payments.length()) {
            val payment = payments.getJSONObject(i)
            validateTrustScope(tenant, payment)
            require(
                payment.getString("ref") == reference &&
                    payment.getString("operation_id") == reference &&
                    payment.getString("cashier_username") == actor.getString("username")
            ) { "Trust payment source changed" }
            // The fx_rate comparison is an exact double equality with 1.0.
            require(
                payment.getString("type") == "DEBTOR_RECEIPT" &&
                    payment.getString("method") == "EFT" &&
                    payment.getString("currency") == "ZAR" &&
                    payment.getDouble("fx_rate") == 1.0 &&
                    !payment.optBoolean("bank_verified") &&
                    payment.getString("verification") == "OPERATOR_RECORDED"
            )
            require(
                payment.getString("trust_movement_id") in movementIds &&
                    payment.getString("gl_date") == date.toString()
            )
            // The receipt amount is signed but must be nonzero, and both the base amount and the
            // single allocation must equal it in cents.
            val amount = money(payment.get("amount"), signed = true)
            require(
                amount != 0L &&
                    money(payment.get("amount_base_zar"), signed = true) == amount
            )
            val allocations = payment.getJSONArray("allocations")
            require(
                allocations.length() == 1 &&
                    money(allocations.getJSONObject(0).get("amount"), signed = true) == amount
            )
            // The allocated order_id must match the id of an order in the context.
            val invoiceFound = (0 until orders.length())
                .any { orders.getJSONObject(it).optString("id") == allocations.getJSONObject(0).getString("order_id") }
            require(invoiceFound) { "Trust payment needs a real posted invoice" }
        }
        for (i in 0 until debtors.length()) {
            val debtor = debtors.getJSONObject(i)
            validateTrustScope(tenant, debtor)
            // singleOrNull yields null when no debtor or more than one debtor matches the id, and
            // both cases end in error.
            val original = (0 until contextDebtors.length()).map { contextDebtors.getJSONObject(it) }
                .singleOrNull { it.optString("id") == debtor.getString("id") }
                ?: error("Trust settlement debtor disappeared")
            // This also fails a debtor update that has no payment.
            require(
                payments.length() == 1 &&
                    payments.getJSONObject(0).getString("debtor_id") == debtor.getString("id")
            )
            // For example, an old balance of 1500.00 and a payment of 400.00 require a new balance
            // of 1100.00. Because the balance is unsigned, a payment larger than the balance fails
            // inside money.
            require(
                money(debtor.get("balance")) ==
                    money(original.get("balance")) - money(payments.getJSONObject(0).get("amount"), signed = true)
            ) { "Trust settlement does not reconcile with the customer balance" }
        }
        // Catches a payment without a debtor update, which the debtor loop never sees.
        require(payments.length() == debtors.length()) {
            "Trust debtor receipt and customer update must commit together"
        }
    }

    /**
     * The tenant's ids are read with getString and throw if missing, while the record's ids are
     * read with optString.
     */
    private fun validateTrustScope(tenant: JSONObject, record: JSONObject) {
        require(
            record.optString("tenant_id") == tenant.getString("tenant_id") &&
                record.optString("branch_id") == tenant.getString("branch_id")
        ) { "Trust effect belongs to another business or branch" }
    }
}
