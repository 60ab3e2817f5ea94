/*
 * Validates how a sale or refund was tendered and builds its ledger entry. CARD and EFT need an
 * operator-confirmed external reference, which is screened for anything that looks like a card
 * number; CASH must carry no such evidence. evidence derives the expected evidence from a command.
 * attach writes it onto a saved row, and validateSaved recomputes it from the command and
 * compares. saleJournal sets the first entry's account by method.
 */
package com.welriro.nativeapp

import org.json.JSONArray
import org.json.JSONObject

object NativeTenderRules {
    val methods = setOf("CASH", "CARD", "EFT")

    /**
     * Validated by DomainRules.text with a 240-character limit. It must also be at least 8
     * characters with no newline or tab.
     */
    fun reference(value: String): String {
        val reference = DomainRules.text(value, "Terminal or bank transaction reference", 240, true)
        require(
            reference.length >= 8 &&
                reference.none { character -> character == '\n' || character == '\t' },
        ) { "Use the terminal or bank transaction reference (8-240 characters)" }
        // Rejects any 13-19 digit run that passes the Luhn check, i.e. looks like a card number.
        require(
            !Regex("(?<![0-9])(?:[0-9][ -]?){12,18}[0-9](?![0-9])")
                .findAll(reference)
                .any { match ->
                    val digits = buildString {
                        // Spaces and hyphens allowed by the regex are dropped, leaving only
                        // digits.
                        match.value.forEach { character ->
                            if (character.isDigit()) append(character)
                        }
                    }
                    if (digits.length !in 13..19) return@any false
                    digits.reversed()
                        .mapIndexed { index, character ->
                            val digit = character.digitToInt()
                            // Example: 4111111111111111 reversed puts the 4 at index 15. The seven
                            // doubled 1s give 14, the doubled 4 gives 8 and the eight undoubled 1s
                            // give 8, totalling 30, so it is rejected.
                            if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
                        }
                        .sum() % 10 == 0
                },
        ) { "Do not enter a card number. Use only the terminal transaction reference" }
        return reference
    }

    /**
     * CARD and EFT need paymentConfirmed true and a non-null paymentReference, returning
     * normalised evidence. Any other method must carry neither key and yields null.
     */
    fun evidence(method: String, command: JSONObject): JSONObject? =
        if (method in setOf("CARD", "EFT")) {
            require(command.has("paymentConfirmed") && command.optBoolean("paymentConfirmed", false)) {
                "Confirm the external payment or refund has completed before recording it"
            }
            require(command.has("paymentReference") && !command.isNull("paymentReference")) {
                "Confirm the external payment or refund has completed before recording it"
            }
            JSONObject()
                .put("paymentReference", reference(command.getString("paymentReference")))
                .put("paymentConfirmed", true)
        } else {
            require(
                !command.has("paymentReference") && !command.has("paymentConfirmed"),
            ) { "External payment evidence is only used for card or EFT" }
            null
        }

    /**
     * No-op for null evidence. Otherwise the row is marked as operator-recorded and explicitly not
     * bank-verified.
     */
    fun attach(row: JSONObject, evidence: JSONObject?): JSONObject {
        evidence?.let {
            row.put("external_reference", it.getString("paymentReference"))
                .put("verification", "OPERATOR_RECORDED")
                .put("bank_verified", false)
        }
        return row
    }

    /**
     * The saved row must match evidence recomputed from the same command. Rows with evidence must
     * also have a null shift_id, and rows without it must lack the reference and bank_verified
     * keys.
     */
    fun validateSaved(row: JSONObject, command: JSONObject) {
        val method = row.getString("payment_method")
        require(method in methods)
        val expected = evidence(method, command)
        if (expected == null) {
            require(!row.has("external_reference") && !row.has("bank_verified"))
        } else {
            require(
                row.getString("external_reference") == expected.getString("paymentReference") &&
                    row.getString("verification") == "OPERATOR_RECORDED" &&
                    !row.getBoolean("bank_verified") &&
                    row.isNull("shift_id"),
            ) { "External payment evidence differs from its confirmed command" }
        }
    }

    /**
     * Starts from the cash-sale journal and replaces only the first entry's account, so CARD posts
     * to card clearing and EFT to bank while the other entries stay as built.
     */
    fun saleJournal(method: String, total: Long, net: Long, vat: Long, cost: Long): JSONArray {
        require(method in methods)
        val entries = DomainRules.cashSaleJournal(total, net, vat, cost)
        entries.getJSONObject(0).put(
            "account",
            when (method) {
                "CARD" -> "1060_CARD_CLEARING"
                "EFT" -> "1010_BANK"
                else -> "1000_CASH"
            },
        )
        return entries
    }
}
