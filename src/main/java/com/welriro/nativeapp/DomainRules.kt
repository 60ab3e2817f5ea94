/*
 * Validates and normalises the inputs of a point-of-sale domain (text, usernames, passwords,
 * quantities, cent amounts, roles) and holds the money arithmetic built on them. Money is whole
 * cents in a Long capped at MAX_MONEY; quantities are BigDecimals with at most three decimals, and
 * derived amounts round HALF_UP. saleCommand ties the checks together: it reads a checkout JSON
 * object field by field with text, quantity, cents and positiveVersion, rebuilds a canonical JSON
 * copy and hashes it into a fingerprint. cashSaleJournal builds double-entry rows and passes them
 * through validateBalancedJournal before returning them. Failures surface as
 * IllegalArgumentException from require, or as JSONException or ArithmeticException from library
 * calls.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

object DomainRules {
    /**
     * Upper bound for every cent amount checked here, and also for record versions, because
     * positiveVersion reuses cents.
     */
    const val MAX_MONEY = 9_000_000_000_000L
    const val SOLO_ITEM_LIMIT = 50
    /**
     * Default PBKDF2 work factor; hashPassword accepts only 100,000 to 2,000,000 iterations.
     */
    const val PASSWORD_ITERATIONS = 600_000
    /**
     * role() accepts these plus "owner"; requirePermission must have a matching branch for each of
     * them, or that role is denied every action.
     */
    val staffRoles = listOf("cashier", "manager", "waiter", "kitchen", "bartender", "head_chef", "driver")

    val editableTypes = setOf("inventory_items", "customers", "suppliers", "services")
    /**
     * Union of editableTypes, NativeReceivableRules.recordTypes and the listed types, so every
     * editable type is also readable.
     */
    val readableTypes = editableTypes + NativeReceivableRules.recordTypes + setOf(
        "external_tender_evidence",
        "external_tender_resolutions",
        "orders",
        "order_items",
        "payments",
        "stock_movements",
        "audit_events",
        "journal_entries",
        "refunds",
        "refund_items",
        "cash_shifts",
        "purchases",
        "purchase_items", "stocktakes", "branch_transfers",
    )

    /**
     * Result of saleCommand; fingerprint is the hex SHA-256 of the canonical request, and the two
     * expected fields are either both null or both set.
     */
    data class SaleCommand(
        val operationId: String, val lines: List<SaleLine>, val tenderedCents: Long,
        val customerId: String?, val fingerprint: String,
        val expectedTotalCents: Long? = null, val expectedVatRegistered: Boolean? = null,
    )
    /**
     * The four expected fields are either all null or all set, because saleCommand reads them as a
     * group; kind is PRODUCT or SERVICE.
     */
    data class SaleLine(
        val itemId: String,
        val quantity: BigDecimal,
        val expectedVersion: Long? = null,
        val expectedUnitPriceCents: Long? = null,
        val expectedUnit: String? = null,
        val expectedTaxCode: String? = null,
        val kind: String = "PRODUCT",
    )

    /**
     * Length is measured after trimming; control characters below code 32 are rejected except
     * newline and tab. An empty result passes unless required is true.
     */
    fun text(value: String, label: String, max: Int, required: Boolean = false): String {
        val checked = value.trim()
        require(checked.length <= max && checked.none { it.code < 32 && it != '\n' && it != '\t' }) {
            "$label is invalid or too long"
        }
        require(!required || checked.isNotEmpty()) { "$label is required" }
        return checked
    }

    fun username(value: String): String {
        // NFKC folds compatibility forms before lowercasing, so full-width and ordinary letters
        // give the same username; the 3–100 length is counted on the normalised text.
        val checked = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        require(checked.length in 3..100 && checked.none(Char::isWhitespace) && checked.none { it.code < 32 }) {
            "Username must contain 3–100 characters without spaces"
        }
        return checked
    }

    fun validatePassword(value: CharArray) {
        // A password of only spaces fails even at a valid length, because at least one
        // non-whitespace character is needed.
        require(value.size in 12..256 && value.any { !it.isWhitespace() }) {
            "Use a password containing 12–256 characters"
        }
    }

    fun hashPassword(value: CharArray, salt: ByteArray, iterations: Int = PASSWORD_ITERATIONS): ByteArray {
        // Rejecting short salts and out-of-range counts keeps every stored hash within these
        // bounds; newSalt gives 32 bytes.
        require(salt.size >= 16 && iterations in 100_000..2_000_000)
        // Key length 256 bits, so the returned hash is 32 bytes.
        val spec = PBEKeySpec(value, salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Runs even when derivation throws, clearing the spec's copy of the password; the
            // caller's array is left as it was.
            spec.clearPassword()
        }
    }

    fun newSalt(): ByteArray = ByteArray(32).also(SecureRandom()::nextBytes)

    fun matchesPassword(value: CharArray, salt: ByteArray, expected: ByteArray, iterations: Int): Boolean {
        val actual = hashPassword(value, salt, iterations)
        // isEqual takes time that does not depend on where the arrays first differ; the derived
        // hash is zeroed afterwards whatever the outcome.
        return try { MessageDigest.isEqual(expected, actual) } finally { actual.fill(0) }
    }

    fun quantity(value: Any?, allowZero: Boolean = true): BigDecimal {
        // The pattern allows no sign, exponent or leading zeros and at most 9 integer digits, so
        // "0.5" and "12.125" pass while "-1", "01" and "1.2345" fail.
        require(quantityPattern.matches(value?.toString().orEmpty())) {
            "Quantity must be a non-negative decimal with at most 3 decimal places"
        }
        val amount = BigDecimal(value.toString())
        require(allowZero || amount.signum() > 0) { "Quantity must be greater than zero" }
        return amount
    }

    /**
     * Gives one text form per value: 2.500 becomes "2.5", and 10 stays "10" because toPlainString
     * avoids the "1E+1" that stripTrailingZeros produces.
     */
    fun quantityString(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    fun cents(value: Any?, label: String = "Amount"): Long {
        // At most 13 digits and no sign or decimal point, so the value always fits a Long before
        // the MAX_MONEY check; "100.0" is rejected.
        require(Regex("(?:0|[1-9][0-9]{0,12})").matches(value?.toString().orEmpty())) {
            "$label must be whole cents"
        }
        return value.toString().toLong().also {
            require(it <= MAX_MONEY) { "$label exceeds the supported maximum" }
        }
    }

    fun positiveVersion(value: Any?): Long {
        val version = cents(value, "Record version")
        require(version > 0) { "Record version is required" }
        return version
    }

    fun lineTotal(unitCents: Long, quantity: BigDecimal): Long {
        require(unitCents in 0..MAX_MONEY && quantity.signum() > 0)
        // Rounds half up to whole cents: 1999 cents times 1.5 is 2998.5, which becomes 2999;
        // longValueExact throws if the product leaves the Long range.
        val total = BigDecimal.valueOf(unitCents).multiply(quantity).setScale(0, RoundingMode.HALF_UP).longValueExact()
        require(total in 0..MAX_MONEY) { "Sale line exceeds the supported maximum" }
        return total
    }

    /**
     * addExact throws on Long overflow, and the range check then caps the sum at MAX_MONEY and
     * rejects negative results.
     */
    fun addMoney(left: Long, right: Long): Long = Math.addExact(left, right).also {
        require(it in 0..MAX_MONEY) { "Total exceeds the supported maximum" }
    }

    /**
     * netCents plus vatCents always equals grossCents, because inclusiveTax derives net by
     * subtraction.
     */
    data class TaxSplit(val netCents: Long, val vatCents: Long, val grossCents: Long)

    fun inclusiveTax(grossCents: Long, taxCode: String, vatRegistered: Boolean): TaxSplit {
        require(grossCents in 0..MAX_MONEY && taxCode in setOf("STANDARD", "ZERO", "EXEMPT")) {
            "Unsupported tax category"
        }
        // VAT share of a gross amount that already includes 15% VAT
        val vat = if (vatRegistered && taxCode == "STANDARD") {
            // For 11500 gross, 11500 × 15 / 115 = 1500 VAT and 10000 net; for 1000 gross, 130.43
            // rounds to 130 VAT and 870 net.
            BigDecimal.valueOf(grossCents).multiply(BigDecimal(15))
                .divide(BigDecimal(115), 0, RoundingMode.HALF_UP).longValueExact()
        } else 0L
        return TaxSplit(grossCents - vat, vat, grossCents)
    }

    fun cashSaleJournal(grossCents: Long, netCents: Long, vatCents: Long, costCents: Long): JSONArray {
        // addMoney here also caps net plus VAT at MAX_MONEY before the comparison with gross.
        require(grossCents > 0 && addMoney(netCents, vatCents) == grossCents && costCents in 0..MAX_MONEY) {
            "Sale journal amounts do not reconcile"
        }
        return JSONArray().apply {
            fun line(account: String, debit: Long, credit: Long) =
                put(JSONObject().put("account", account).put("debit_cents", debit).put("credit_cents", credit))
            // Cash is debited the full gross, sales and VAT are credited their parts, and cost is
            // both debited and credited, so debits equal credits whenever net plus VAT equals
            // gross.
            line("1000_CASH", grossCents, 0)
            // Zero lines are skipped because validateBalancedJournal rejects a row with no
            // positive side.
            if (netCents > 0) line("4000_SALES", 0, netCents)
            if (vatCents > 0) line("2200_OUTPUT_VAT", 0, vatCents)
            if (costCents > 0) {
                line("5000_COST_OF_GOODS_SOLD", costCents, 0)
                line("1200_INVENTORY", 0, costCents)
            }
            // Runs inside apply on the finished array, so an unbalanced build throws instead of
            // being returned.
            validateBalancedJournal(this)
        }
    }

    private val validJournalAccounts = setOf(
        "1000_CASH",
        "1010_BANK",
        "1060_CARD_CLEARING",
        "1100_ACCOUNTS_RECEIVABLE",
        "4000_SALES",
        "2200_OUTPUT_VAT",
        "5000_COST_OF_GOODS_SOLD",
        "1200_INVENTORY",
        "2100_ACCOUNTS_PAYABLE",
        "3000_OPENING_EQUITY",
        "4900_INVENTORY_ADJUSTMENT",
        "5100_STOCK_LOSS",
    )

    fun validateBalancedJournal(rows: JSONArray): Long {
        // Each account may appear once, so 2 to 10 rows covers every shown account at most once.
        require(rows.length() in 2..10) { "Invalid journal entry count" }
        val seen = linkedSetOf<String>()
        var debits = 0L
        var credits = 0L
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val account = row.getString("account")
            require(account in validJournalAccounts && seen.add(account)) {
                "Unsupported or repeated journal account"
            }
            val debit = cents(row.get("debit_cents"))
            val credit = cents(row.get("credit_cents"))
            // A row may carry a debit or a credit, never both and never neither.
            require((debit > 0 && credit == 0L) || (credit > 0 && debit == 0L)) {
                "Each journal line must have exactly one positive side"
            }
            // Totals go through addMoney, so either side exceeding MAX_MONEY fails; the returned
            // value is total debits, which equals total credits.
            debits = addMoney(debits, debit)
            credits = addMoney(credits, credit)
        }
        require(debits == credits && debits > 0) { "Journal is not balanced" }
        return debits
    }

    fun operationId(value: String): String {
        // 8 to 100 characters, each a letter, digit, underscore, dot, colon or hyphen.
        require(Regex("[A-Za-z0-9_.:-]{8,100}").matches(value)) { "A unique operation ID is required" }
        return value
    }

    fun role(value: String): String = value.lowercase(Locale.ROOT).also {
        require(it == "owner" || it in staffRoles) { "Unsupported staff role" }
    }

    /**
     * Matches role exactly, without lowercasing, so callers pass the value returned by role(); any
     * unknown role gets an empty set and every action is denied. Owner differs from manager only
     * by "staff" and "branch".
     */
    fun requirePermission(role: String, action: String) {
        val allowed = when (role) {
            "owner" -> setOf("read","inventory","customers","suppliers","checkout","report","staff","branch","audit","refund","purchase","shift","restaurant_read","restaurant_order","restaurant_kitchen","restaurant_drive")
            "manager" -> setOf("read","inventory","customers","suppliers","checkout","report","audit","refund","purchase","shift","restaurant_read","restaurant_order","restaurant_kitchen","restaurant_drive")
            "cashier" -> setOf("read","customers","checkout","shift","restaurant_read","restaurant_order")
            "waiter" -> setOf("read","restaurant_read","restaurant_order")
            "kitchen" -> setOf("read","restaurant_read","restaurant_kitchen")
            "bartender" -> setOf("read","restaurant_read","restaurant_kitchen")
            "head_chef" -> setOf("read","restaurant_read","restaurant_kitchen")
            "driver" -> setOf("read","restaurant_read","restaurant_drive")
            else -> emptySet()
        }
        require(action in allowed) { "Your role does not allow this action" }
    }

    fun fingerprint(kind: String, input: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest("$kind\n$input".toByteArray()).joinToString("") { "%02x".format(it) }

    fun cumulativeAllocation(originalCents: Long, originalQuantity: BigDecimal, cumulativeQuantity: BigDecimal): Long {
        require(originalCents in 0..MAX_MONEY && originalQuantity.signum() > 0 &&
            cumulativeQuantity.signum() >= 0 && cumulativeQuantity <= originalQuantity) { "Return exceeds the original sale quantity" }
        // Works on the running returned quantity: 1000 cents over quantity 3 gives 333, 667 and
        // 1000 for 1, 2 and 3 returned, steps of 333, 334 and 333 that add back to the whole.
        return BigDecimal.valueOf(originalCents).multiply(cumulativeQuantity)
            .divide(originalQuantity, 0, RoundingMode.HALF_UP).longValueExact()
    }

    fun allocateStockValue(value: Long, available: BigDecimal, quantity: BigDecimal): Long {
        // Called only for its range check on value; the result is discarded.
        cents(value)
        require(available.signum() > 0 && quantity.signum() >= 0 && quantity <= available)
        // Proportional share rounded half up: value 1000 over 3 available, taking 1, gives 333.
        return BigDecimal.valueOf(value).multiply(quantity)
            .divide(available, 0, RoundingMode.HALF_UP).longValueExact()
    }

    fun displayedUnitCost(value: Long, quantity: BigDecimal, emptyFallback: Long = 0): Long {
        cents(value); cents(emptyFallback); require(quantity.signum() >= 0)
        if (quantity.signum() == 0) {
            // With nothing on hand, a nonzero value is rejected and emptyFallback is returned for
            // a zero value.
            require(value == 0L); return emptyFallback
        }
        // For example, 1000 cents over quantity 3 gives 333; the result is checked with cents to
        // stay within range.
        return BigDecimal.valueOf(value).divide(quantity, 0, RoundingMode.HALF_UP).longValueExact().also(::cents)
    }

    fun saleCommand(input: JSONObject, allowAccount: Boolean = false): SaleCommand {
        val allowedTop = setOf(
            "operationId", "lines", "paymentMethod", "tenderedCents", "customerId",
            "expectedTotalCents", "expectedVatRegistered", "specialistReference", "pricePolicy",
            "paymentReference", "paymentConfirmed",
        )
        // Any key outside this list fails the whole request.
        require(input.keys().asSequence().all(allowedTop::contains)) { "Unsupported checkout fields" }
        val operationId = operationId(input.getString("operationId"))
        val paymentMethod = input.getString("paymentMethod").also {
            // ACCOUNT is accepted only when the caller sets allowAccount.
            require(it in NativeTenderRules.methods || (allowAccount && it == "ACCOUNT")) {
                "Choose a supported payment method or the dedicated customer invoice action"
            }
        }
        val paymentEvidence = NativeTenderRules.evidence(paymentMethod, input)
        val tendered = cents(input.get("tenderedCents"), "Tendered amount")
        val rawLines = input.getJSONArray("lines")
        require(rawLines.length() in 1..200) { "A sale needs 1–200 distinct products" }
        val productLines = linkedSetOf<String>()
        val lines = List(rawLines.length()) { index ->
            val row = rawLines.getJSONObject(index)
            val rowAllowed = setOf("itemId","quantity","expectedVersion","expectedUnitPriceCents","expectedUnit","expectedTaxCode","kind")
            require(row.keys().asSequence().all(rowAllowed::contains)) { "Unsupported sale line fields" }
            val kind = row.optString("kind", "PRODUCT").also { require(it in setOf("PRODUCT", "SERVICE")) }
            val itemId = text(row.getString("itemId"), "Catalogue item", 100, required = true)
            // Only PRODUCT lines are deduplicated; SERVICE lines may repeat the same itemId.
            require(kind == "SERVICE" || productLines.add("$kind:$itemId")) { "Combine repeated products into one sale line" }
            // Any one expected field makes all four required: get and getString throw
            // JSONException for a missing key.
            val expectedFields = row.has("expectedVersion") || row.has("expectedUnitPriceCents") ||
                row.has("expectedUnit") || row.has("expectedTaxCode")
            SaleLine(
                itemId = itemId,
                quantity = quantity(row.get("quantity"), allowZero = false),
                expectedVersion = if (expectedFields) positiveVersion(row.get("expectedVersion")) else null,
                expectedUnitPriceCents = if (expectedFields) cents(row.get("expectedUnitPriceCents")) else null,
                expectedUnit = if (expectedFields) row.getString("expectedUnit").also {
                    require(it in setOf("each","kg","litre","service"))
                } else null,
                expectedTaxCode = if (expectedFields) row.getString("expectedTaxCode").also {
                    require(it in setOf("STANDARD","ZERO","EXEMPT"))
                } else null,
                kind = kind,
            )
        }
        // Absent, JSON null or blank after trimming all become null.
        val customerId = input.takeIf { !it.isNull("customerId") && it.has("customerId") }
            ?.getString("customerId")?.let { text(it, "Customer", 100).ifEmpty { null } }
        // CARD and EFT carry no cash tender, and ACCOUNT needs both a customer and zero tender.
        require(paymentMethod !in setOf("CARD", "EFT") || tendered == 0L) {
            "External payments do not include cash tender"
        }
        require(paymentMethod != "ACCOUNT" || (customerId != null && tendered == 0L)) {
            "An account invoice requires a customer and no cash tender"
        }
        val linesJson = JSONArray().apply {
            lines.forEach { line ->
                put(JSONObject().put("itemId", line.itemId).put("quantity", quantityString(line.quantity)).apply {
                    if (line.kind == "SERVICE") put("kind", "SERVICE")
                    if (line.expectedVersion != null) put("expectedVersion", line.expectedVersion)
                        .put("expectedUnitPriceCents", line.expectedUnitPriceCents)
                        .put("expectedUnit", line.expectedUnit)
                        .put("expectedTaxCode", line.expectedTaxCode)
                })
            }
        }
        // Either key makes both required, in the same way as the line-level expected fields.
        val expected = input.has("expectedTotalCents") || input.has("expectedVatRegistered")
        val expectedTotal = if (expected) cents(input.get("expectedTotalCents")) else null
        val expectedVat = if (expected) input.getBoolean("expectedVatRegistered") else null
        val canonicalInput = JSONObject()
            .put("operationId", operationId)
            .put("lines", linesJson)
            .put("paymentMethod", paymentMethod).put("tenderedCents", tendered)
            .put("customerId", customerId ?: JSONObject.NULL)
            .apply {
                // When tender evidence is present, its paymentReference and a fixed
                // paymentConfirmed of true join the hashed request.
                if (paymentEvidence != null) put("paymentReference", paymentEvidence.getString("paymentReference"))
                    .put("paymentConfirmed", true)
            }
        if (expected) {
            canonicalInput.put("expectedTotalCents", expectedTotal).put("expectedVatRegistered", expectedVat)
        }
        // pricePolicy is read and checked only alongside specialistReference, defaulting to
        // CATALOGUE; on its own it passes the key list but stays out of the canonical copy.
        if (input.has("specialistReference")) {
            canonicalInput.put("specialistReference", text(input.getString("specialistReference"), "Work reference", 240, required = true))
                .put("pricePolicy", input.optString("pricePolicy", "CATALOGUE").also {
                    require(it in setOf("CATALOGUE", "AGREED_FOLIO_RATE"))
                })
        }
        return SaleCommand(
            operationId, lines, tendered, customerId,
            MessageDigest.getInstance("SHA-256").digest(canonicalInput.toString().toByteArray())
                .joinToString("") { "%02x".format(it) }, expectedTotal, expectedVat,
        )
    }

    /**
     * Same rule as quantity() describes: up to 9 integer digits without leading zeros and up to 3
     * decimals.
     */
    private val quantityPattern = Regex("(?:0|[1-9][0-9]{0,8})(?:\\.[0-9]{1,3})?")
}
