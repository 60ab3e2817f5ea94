/*
 * Checks that a restored legal trust domain agrees with itself and with its receipts, effects and
 * account invoices, and throws as soon as any rule fails. validate first matches the configuration
 * to its single configure receipt and builds the expected trust chart of accounts. Each effect is
 * then paired with its movement through a reference built from the operation id, and the
 * movement's deltas and journal are rebuilt per kind and compared. Movements are replayed day by
 * day to check balances, and holds and their releases are checked last against their receipts and
 * against the replayed client funds.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

object NativeLocalTrustBackup {
    private fun JSONArray.rows(): List<JSONObject> = List(length()) { getJSONObject(it) }
    /**
     * The value goes through its string form into BigDecimal, so "12.0" gives 12, while "12.5" or
     * anything beyond a Long throws before the ±9,000,000,000,000 range check.
     */
    private fun number(value: Any) =
        BigDecimal(value.toString()).longValueExact().also { require(it in -9_000_000_000_000..9_000_000_000_000) }
    /**
     * Shifts a major-unit amount to whole cents after allowing at most two decimals: "10.5" gives
     * 1050 and "7" gives 700, while "10.555" fails the require.
     */
    private fun cents(value: Any) =
        BigDecimal(value.toString()).also { require(it.scale() <= 2) }.movePointRight(2).let { number(it) }
    private fun canonical(value: Any) = NativeLocalDomainRules.canonical(value)
    /**
     * Zero entries are dropped, so a recorded {"B1":0} compares equal to an empty rebuilt map.
     */
    private fun JSONObject.map(): Map<String, Long> =
        keys().asSequence().associateWith { number(this[it]) }.filterValues { it != 0L }
    /**
     * Rows are keyed "bank_id|matter_id" and repeated pairs are summed with overflow checks. Rows
     * of 500 and -500 for the same pair cancel, and the zero entry is then removed.
     */
    private fun JSONArray.clientMap(): Map<String, Long> =
        rows().fold(linkedMapOf<String, Long>()) { map, row ->
            val key = "${row.getString("bank_id")}|${row.getString("matter_id")}"
            map[key] = Math.addExact(map[key] ?: 0L, number(row["cents"]))
            map
        }.filterValues { it != 0L }
    /**
     * Each line becomes one pipe-joined string with its amount normalised through cents, so "5.0"
     * and "5.00" both read 500. Sorting makes the comparison ignore line order.
     */
    private fun JSONArray.journal() = rows().map {
        listOf(it.getString("account_code"), it.getString("side"), cents(it["amount"]).toString(), it.optString("client_id"), it.optString("debtor_id")).joinToString("|")
    }.sorted()

    /**
     * Throws on the first broken rule, through require or through a missing key or getValue. It
     * builds no result, and its lookups only read the JSON.
     */
    fun validate(domain: JSONObject, profile: String, records: JSONArray) {
        require(domain.getString("module") == "legal_trust" && domain.getBoolean("sensitive")) { "Trust records must remain private" }
        val state = domain.getJSONObject("state"); val branchId = domain.getString("branch_id")
        val receipts = domain.getJSONArray("receipts").rows(); val effects = domain.getJSONArray("effects").rows()
        val movements = state.getJSONArray("movements").rows(); val config = state.optJSONObject("config")
        // Without a config there may be no effects or movements, and the method returns before any
        // bank or hold checks run.
        if (config == null) { require(effects.isEmpty() && movements.isEmpty()); return }
        // single throws unless exactly one receipt carries the configure action.
        val setup = receipts.single { it.getJSONObject("payload").getJSONObject("payload").optString("action") == "configure" }.getJSONObject("payload").getJSONObject("payload").getJSONObject("input")
        require(setup.getBoolean("acknowledged"))
        for (field in listOf("firm", "registration", "practitioner", "certificate", "review", "business_bank_code", "control_code", "fund_code")) {
            require(config.getString(field) == setup.getString(field).trim())
        }
        require(config.getString("status") == "OPERATOR_VERIFIED")
        val bankArray = state.getJSONArray("banks"); val banks = bankArray.rows().associateBy { it.getString("id") }
        // associateBy keeps one row per id, so a size smaller than the array means a duplicate id.
        require(banks.size == bankArray.length())
        val matterArray = state.getJSONArray("matters"); val matters = matterArray.rows().associateBy { it.getString("id") }
        require(matters.size == matterArray.length())
        // Trust accounts are keyed by code: the control and fund accounts first, then one asset
        // account per bank.
        val accounts = linkedMapOf<String, Pair<String, String>>(
            config.getString("control_code") to ("LIABILITY" to "CLIENT_CONTROL"),
            config.getString("fund_code") to ("LIABILITY" to "LPFF_INTEREST")
        )
        // put returns the earlier shape when a bank's code is already taken, so a bank cannot
        // reuse another bank's code or the control or fund code.
        banks.forEach { (bankId, bank) -> require(accounts.put(bank.getString("account_code"), "ASSET" to "BANK:$bankId") == null) }
        // If control_code equals fund_code, the map starts with one entry and this size check
        // fails. The business bank code must also sit outside the trust accounts.
        require(accounts.size == banks.size + 2 && !accounts.containsKey(config.getString("business_bank_code")))
        val accountLines = effects.flatMap { it.getJSONArray("accounts").rows() }
        // Equal sizes plus equal code sets mean each trust account appears exactly once across all
        // effects. For example, two banks require four lines.
        require(accountLines.size == accounts.size && accountLines.map { it.getString("account_code") }.toSet() == accounts.keys)
        accountLines.forEach { line ->
            val code = line.getString("account_code"); val shape = accounts.getValue(code)
            require(line.getString("id") == "COA:$profile:$branchId:$code" && line.getString("account_type") == shape.first && line.getString("trust_purpose") == shape.second && line.getString("trust_ledger") == "LEGAL_TRUST_V2")
        }
        val movementsById = movements.associateBy { it.getString("id") }
        require(movementsById.size == movements.size)
        // Effects find their movement by ref, so refs must be unique as well as ids.
        val movementsByReference = movements.associateBy { it.getString("ref") }
        require(movementsByReference.size == movements.size)
        val receiptsByOperation = receipts.associateBy { it.getString("operation_id") }
        val consumedMovements = linkedSetOf<String>(); val usedBankReferences = linkedSetOf<String>()
        val running = linkedMapOf<String, Long>(); val funds = linkedMapOf<String, Long>(); val clientRunning = linkedMapOf<String, Long>()
        val invoicesById = records.rows().filter { it.getString("type") == "account_invoices" }.map { it.getJSONObject("data") }.associateBy { it.getString("id") }
        effects.forEach { effect ->
            require(effect.getString("type") == "legal_trust")
            val operationId = effect.getString("operation_id"); val receipt = receiptsByOperation.getValue(operationId)
            val action = receipt.getJSONObject("payload").getJSONObject("payload").getString("action")
            val input = receipt.getJSONObject("payload").getJSONObject("payload").getJSONObject("input")
            // The expected ref ties an effect to its movement, and fee payments must carry this
            // same ref.
            val expectedRef = "SPCMD:specialist-v1:$profile:$branchId:legal_trust:$operationId"
            val movement = movementsByReference[expectedRef]
            val journalRows = effect.getJSONArray("journal"); val payments = effect.getJSONArray("payments"); val debtors = effect.getJSONArray("debtors")
            // An effect without a movement may only come from configure or bank, and it must carry
            // no journal, payments, debtors or date. return@forEach then moves on to the next
            // effect.
            if (movement == null) {
                require(action in setOf("configure", "bank") && journalRows.length() == 0 && payments.length() == 0 && debtors.length() == 0 && effect.isNull("date"))
                return@forEach
            }
            val movementId = movement.getString("id")
            // add returns false when a second effect claims the same movement.
            require(consumedMovements.add(movementId) && receipt.getJSONObject("result").getJSONObject("result").getString("recordId") == movementId)
            require(movement.getString("by") == effect.getString("actor") && input.getBoolean("confirmed") && movement.getString("date") == input.getString("date") && effect.getString("date") == movement.getString("date"))
            require(movement.getString("evidence") == input.getString("evidence").trim())
            // Bank references are compared in lower case across every movement and field, so "ABC"
            // on one movement and "abc" on another are rejected.
            listOf("evidence", "destination_evidence", "business_evidence").forEach { field ->
                if (movement.has(field) && !movement.isNull(field)) require(usedBankReferences.add(movement.getString(field).lowercase())) { "A restored trust bank reference was duplicated" }
            }
            val kind = movement.getString("kind"); val amount = number(movement["amount_cents"])
            require(amount > 0)
            val original = if (kind == "REVERSAL") movementsById.getValue(movement.getString("original_id")) else movement
            // getValue throws for any kind outside these seven, so unknown kinds never reach the
            // rebuild below.
            require(action == mapOf("RECEIPT" to "receipt", "DISBURSEMENT" to "disburse", "EARNED_FEE" to "fee", "INVESTMENT_TRANSFER" to "invest", "INTEREST" to "interest", "FUND_REMITTANCE" to "remit_interest", "REVERSAL" to "reverse").getValue(kind))
            // A reversal must point at a non-reversal original of the same amount that names it in
            // reversed_by.
            if (kind == "REVERSAL") require(input.getString("movement_id") == original.getString("id") && original.getString("reversed_by") == movementId && original.getString("kind") != "REVERSAL" && number(original["amount_cents"]) == amount) else {
                require(cents(input["amount"]) == amount)
                // Only keys present in the input are compared with the movement.
                listOf("bank_id", "matter_id", "order_id", "destination").forEach { key -> if (input.has(key)) require(input.getString(key) == movement.getString(key)) }
            }
            val bank = banks.getValue(movement.getString("bank_id"))
            val matterId = movement.optString("matter_id")
            // optString can return blank or the text "null" for a missing matter. Both are treated
            // as no matter and skip this check.
            if (matterId.isNotBlank() && matterId != "null") require(matters.containsKey(matterId))
            val expectedJournal = JSONArray(); val bankDeltas = linkedMapOf<String, Long>(); val fundDeltas = linkedMapOf<String, Long>(); val clientDeltas = linkedMapOf<String, Long>()
            fun bankDelta(id: String, value: Long) { require(banks.containsKey(id)); bankDeltas[id] = value }
            // Every kind that moves client money therefore needs an existing matter. A second call
            // for the same key replaces the value rather than adding to it.
            fun clientDelta(bankId: String, value: Long) { require(matters.containsKey(matterId)); clientDeltas["$bankId|$matterId"] = value }
            // Amounts are written as two-decimal values, so 1050 cents becomes 10.50, which
            // matches how journal() reads them back.
            fun line(code: String, side: String, value: Long, client: String? = null, debtor: String? = null) {
                expectedJournal.put(JSONObject().put("account_code", code).put("side", side).put("amount", BigDecimal.valueOf(value, 2)).apply { client?.let { put("client_id", it) }; debtor?.let { put("debtor_id", it) } })
            }
            val bankAccount = bank.getString("account_code"); val control = config.getString("control_code"); val fundCode = config.getString("fund_code")
            // Rebuild the deltas and journal lines the movement kind should have produced.
            when (kind) {
                "RECEIPT" -> { bankDelta(bank.getString("id"), amount); clientDelta(bank.getString("id"), amount); line(bankAccount, "DEBIT", amount); line(control, "CREDIT", amount, matterId) }
                "DISBURSEMENT", "EARNED_FEE" -> {
                    // A disbursement or fee lowers both bank and client balances, debiting control
                    // and crediting the bank account.
                    bankDelta(bank.getString("id"), -amount); clientDelta(bank.getString("id"), -amount); line(control, "DEBIT", amount, matterId); line(bankAccount, "CREDIT", amount)
                    // A fee adds a second pair: a debit to the business bank and a credit to
                    // account 1100 tagged with the movement's debtor.
                    if (kind == "EARNED_FEE") { line(config.getString("business_bank_code"), "DEBIT", amount); line("1100", "CREDIT", amount, debtor = movement.getString("debtor_id")) }
                }
                "REVERSAL" -> { original.getJSONObject("bank_deltas").map().forEach { (k, v) -> bankDeltas[k] = -v }; original.getJSONObject("fund_deltas").map().forEach { (k, v) -> fundDeltas[k] = -v }; original.getJSONArray("client_deltas").clientMap().forEach { (k, v) -> clientDeltas[k] = -v }; original.getJSONArray("journal").rows().forEach { expectedJournal.put(JSONObject(it.toString()).put("side", if (it.getString("side") == "DEBIT") "CREDIT" else "DEBIT")) } }
                "INTEREST" -> {
                    // On a bank of type "86(4)", 5% goes to the fund with half-up rounding: 1010
                    // gives 50.5, which rounds to 51, leaving 959 for the client. On other banks
                    // the whole amount goes to the fund.
                    val interest = if (bank.getString("type") == "86(4)") BigDecimal.valueOf(amount).multiply(BigDecimal("0.05")).setScale(0, RoundingMode.HALF_UP).longValueExact() else amount
                    val remainder = amount - interest
                    bankDelta(bank.getString("id"), amount); fundDeltas[bank.getString("id")] = interest; line(bankAccount, "DEBIT", amount)
                    if (interest > 0) line(fundCode, "CREDIT", interest)
                    // Any client share must belong to the matter the bank itself is tied to.
                    if (remainder > 0) { require(bank.getString("matter_id") == matterId); clientDelta(bank.getString("id"), remainder); line(control, "CREDIT", remainder, matterId) }
                }
                "FUND_REMITTANCE" -> { bankDelta(bank.getString("id"), -amount); fundDeltas[bank.getString("id")] = -amount; line(fundCode, "DEBIT", amount); line(bankAccount, "CREDIT", amount) }
                "INVESTMENT_TRANSFER" -> { val destination = banks.getValue(movement.getString("destination")); require(destination.getString("id") != bank.getString("id")); bankDelta(bank.getString("id"), -amount); bankDelta(destination.getString("id"), amount); clientDelta(bank.getString("id"), -amount); clientDelta(destination.getString("id"), amount); line(destination.getString("account_code"), "DEBIT", amount); line(bankAccount, "CREDIT", amount) }
            }
            // The rebuilt maps are filtered of zeros the same way the recorded maps are, so only
            // non-zero entries are compared.
            require(movement.getJSONObject("bank_deltas").map() == bankDeltas.filterValues { it != 0L } && movement.getJSONObject("fund_deltas").map() == fundDeltas.filterValues { it != 0L } && movement.getJSONArray("client_deltas").clientMap() == clientDeltas.filterValues { it != 0L }) { "Trust subsidiary balances differ from their recorded movement" }
            // The movement's own journal, the effect's journal and the rebuilt lines must all
            // match as sorted sets.
            require(movement.getJSONArray("journal").journal() == expectedJournal.journal() && journalRows.journal() == expectedJournal.journal()) { "Trust movement and immutable journal do not agree" }
            journalRows.rows().forEach { require(it.getString("trust_movement_id") == movementId && it.getString("trust_ledger") == "LEGAL_TRUST_V2") }
            // A fee and its reversal each need one account payment. For a reversal, amountDelta is
            // negative, so a 2500 fee is paid as 25.00 and reversed as -25.00.
            if (original.getString("kind") == "EARNED_FEE") {
                val amountDelta = if (kind == "REVERSAL") -amount else amount; val debtor = original.getString("debtor_id")
                // The invoice named by the original order must belong to this branch and profile,
                // be charged to the debtor on ACCOUNT, and that debtor must be the matter's
                // debtor.
                val invoice = invoicesById.getValue(original.getString("order_id")); require(invoice.getString("branch_id") == branchId && invoice.getString("profile_id") == profile && invoice.getString("customer_id") == debtor && invoice.getString("payment_method") == "ACCOUNT" && matters.getValue(original.getString("matter_id")).getString("debtor_id") == debtor)
                require(payments.length() == 1 && debtors.length() == 1)
                val payment = payments.getJSONObject(0)
                require(payment.getString("trust_movement_id") == movementId && payment.getString("ref") == expectedRef && payment.getString("operation_id") == expectedRef && payment.getString("debtor_id") == debtor && payment.getString("cashier_username") == movement.getString("by") && payment.getString("gl_date") == movement.getString("date"))
                require(cents(payment["amount"]) == amountDelta && cents(payment["amount_base_zar"]) == amountDelta && payment.getString("verification") == "OPERATOR_RECORDED" && !payment.getBoolean("bank_verified"))
                val allocations = payment.getJSONArray("allocations"); require(allocations.length() == 1 && allocations.getJSONObject(0).getString("order_id") == invoice.getString("id") && cents(allocations.getJSONObject(0)["amount"]) == amountDelta)
                if (kind == "REVERSAL") require(payment.getString("trust_reversal_of") == original.getString("id")) else require(payment.isNull("trust_reversal_of"))
                // The debtor's resulting balance may not be negative.
                val debtorBalance = debtors.getJSONObject(0); require(debtorBalance.getString("id") == debtor && cents(debtorBalance["balance"]) >= 0)
            } else require(payments.length() == 0 && debtors.length() == 0)
        }
        // Together with the check at each effect, every movement is consumed by exactly one
        // effect.
        require(consumedMovements == movementsById.keys) { "A trust movement is missing its immutable effect" }
        // Replay movements day by day; no balance may go negative and each bank must equal its fund plus client balances.
        movements.map { it.getString("date") }.distinct().sorted().forEach { day ->
            movements.filter { it.getString("date") == day }.forEach { movement ->
                movement.getJSONObject("bank_deltas").map().forEach { (key, value) -> running[key] = Math.addExact(running[key] ?: 0, value) }
                // Day strings are ordered by plain text sort, so a fixed-width form such as
                // yyyy-MM-dd is needed to replay in calendar order.
                movement.getJSONObject("fund_deltas").map().forEach { (key, value) -> funds[key] = Math.addExact(funds[key] ?: 0, value) }
                movement.getJSONArray("client_deltas").clientMap().forEach { (key, value) -> clientRunning[key] = Math.addExact(clientRunning[key] ?: 0, value) }
            }
            // Balances are checked only after a whole day, so an overdraw inside a day that is
            // made good later that day passes.
            val balances = running.values + funds.values + clientRunning.values
            require(balances.all { it >= 0 }) { "Restored trust history overdraws held funds" }
            // Each bank must equal its fund balance plus all client balances under it. For
            // example, bank B1 at 1000 with a fund of 50 needs B1|* client balances that sum to
            // 950.
            banks.keys.forEach { bankId -> require((running[bankId] ?: 0) == Math.addExact(funds[bankId] ?: 0, clientRunning.filterKeys { it.startsWith("$bankId|") }.values.fold(0L, Math::addExact))) }
        }
        // Hold ids must be unique.
        val holds = state.getJSONArray("holds").rows(); require(holds.map { it.getString("id") }.distinct().size == holds.size)
        val holdReceipts = receipts.filter { it.getJSONObject("payload").getJSONObject("payload").getString("action") == "hold" }
        require(holdReceipts.size == holds.size)
        val releases = receipts.filter { it.getJSONObject("payload").getJSONObject("payload").getString("action") == "release_hold" }
        // A hold id may appear in at most one release receipt.
        require(releases.map { it.getJSONObject("payload").getJSONObject("payload").getJSONObject("input").getString("hold_id") }.distinct().size == releases.size)
        holds.forEach { hold ->
            val holdId = hold.getString("id"); val receipt = holdReceipts.single { it.getJSONObject("result").getJSONObject("result").getString("recordId") == holdId }
            val input = receipt.getJSONObject("payload").getJSONObject("payload").getJSONObject("input")
            // Amounts must be positive and equal the authorised input, and the reason is compared
            // after trimming.
            require(matters.containsKey(hold.getString("matter_id")) && hold.getString("matter_id") == input.getString("matter_id") && number(hold["amount_cents"]).let { it > 0 && it == cents(input["amount"]) } && hold.getString("reason") == input.getString("reason").trim()) { "A trust hold differs from its authorised instruction" }
            // The hold's date is the Johannesburg calendar day of its creation instant, which can
            // differ from the UTC day near midnight.
            val created = Instant.parse(hold.getString("created_at")); require(hold.getString("date") == created.atZone(ZoneId.of("Africa/Johannesburg")).toLocalDate().toString())
            val release = releases.singleOrNull { it.getJSONObject("payload").getJSONObject("payload").getJSONObject("input").getString("hold_id") == holdId }
            // An open hold must carry none of the release fields.
            if (release == null) require(hold.isNull("released_date") && hold.isNull("released_at") && hold.isNull("release_authority")) { "A trust hold release has no durable instruction" }
            else {
                val releaseInput = release.getJSONObject("payload").getJSONObject("payload").getJSONObject("input"); val authority = releaseInput.getString("authority").trim(); val releasedAt = Instant.parse(hold.getString("released_at"))
                // The release must come at a later revision than the hold, name a non-blank
                // authority, and fall no earlier than the creation instant. Its date is taken in
                // the same zone.
                require(release.getLong("revision") > receipt.getLong("revision") && release.getJSONObject("result").getJSONObject("result").getString("recordId") == holdId && authority.isNotBlank() && hold.getString("release_authority") == authority && releasedAt >= created && hold.getString("released_date") == releasedAt.atZone(ZoneId.of("Africa/Johannesburg")).toLocalDate().toString())
            }
        }
        // A release may not refer to a hold that does not exist.
        releases.forEach { release -> require(holds.any { it.getString("id") == release.getJSONObject("payload").getJSONObject("payload").getJSONObject("input").getString("hold_id") }) }
        // Open holds per matter are summed and compared with that matter's final replayed client
        // balances across all banks. For example, holds of 300 and 200 against 450 held would
        // fail.
        holds.filter { it.isNull("released_date") }.groupBy { it.getString("matter_id") }.forEach { (matterId, heldRows) ->
            require(heldRows.fold(0L) { total, hold -> total + number(hold["amount_cents"]) } <= clientRunning.filterKeys { it.endsWith("|$matterId") }.values.sum()) { "Trust holds exceed restored client funds" }
        }
    }
}
