/*
 * Builds and checks JSON rows for an operator-entered card or EFT tender amount and reference,
 * plus the owner's later reconciliation row for each. Every such row is marked as neither
 * bank-verified nor posted. build assembles sale or refund evidence from the original command and
 * runs validate on it. resolve assembles a resolution row that validateResolution checks, and
 * validateResolution first re-runs validate on the evidence. Each related row comes through the
 * caller's lookup of (table, id) and must share the same profile and branch. Ids are fingerprints,
 * so one operation maps to one evidence id and one evidence id maps to one resolution id.
 */
package com.welriro.nativeapp

import java.time.Instant
import org.json.JSONObject

internal object NativeExternalTenderEvidence {
    const val TYPE = "external_tender_evidence"
    const val RESOLUTION_TYPE = "external_tender_resolutions"
    const val LINKED = "EXISTING_NATIVE_RECORD_LINKED"
    const val REVERSAL = "EXTERNAL_REVERSAL_REPORTED"

    /**
     * Both validators compare key sets for exact equality, so a field put by build or resolve must
     * also be listed in the matching set, or the row is rejected.
     */
    private val base = setOf("id", "profile_id", "branch_id", "version", "actor_id", "actor_username", "created_at")
    private val evidenceFields = base + setOf(
        "kind", "operation_id", "command", "command_hash", "external_amount_cents", "payment_method",
        "external_reference", "reason", "status", "verification", "bank_verified", "native_posted")
    private val resolutionFields = base + setOf(
        "evidence_id", "outcome", "note", "outcome_reference", "linked_record_id", "linked_record_type",
        "status", "verification", "bank_verified", "financial_effect")

    /**
     * The id is the fingerprint of the normalized operation id, so recording evidence again for
     * one operation reproduces the same id.
     */
    fun id(operation: String) = "UTE-${NativeLocalDomainRules.fingerprint(DomainRules.operationId(operation))}"
    fun resolutionId(evidence: String) = "UTR-${NativeLocalDomainRules.fingerprint(evidence)}"

    /**
     * Used for evidence reasons and resolution notes; the eight-character minimum applies to the
     * value DomainRules.text returns.
     */
    private fun checkedNote(value: String) =
        DomainRules.text(value, "Reconciliation note", 2_000, required = true).also {
            require(it.length >= 8) { "Explain the reconciliation in at least eight characters" }
        }

    /**
     * Compares profile_id and branch_id as strings; a mismatch in either throws.
     */
    private fun scope(row: JSONObject, other: JSONObject) = require(
        row.getString("profile_id") == other.getString("profile_id") &&
            row.getString("branch_id") == other.getString("branch_id")
    ) { "External tender evidence must stay within its business and branch" }

    /**
     * A missing row raises an error naming the table; a row from another profile or branch fails
     * the scope check instead.
     */
    private fun record(
        row: JSONObject,
        type: String,
        id: String,
        lookup: (String, String) -> JSONObject?
    ): JSONObject = lookup(type, id)?.also { scope(row, it) }
        ?: error("The original $type reference is missing")

    /**
     * Instant.parse throws on a created_at that is not an ISO-8601 instant, so no row is built
     * with an unparseable timestamp; every row starts at version 1.
     */
    private fun skeleton(session: JSONObject, createdAt: String, id: String): JSONObject {
        Instant.parse(createdAt)
        return JSONObject().put("id", id).put("profile_id", session.getString("profile_id"))
            .put("branch_id", session.getString("branch_id")).put("version", 1)
            .put("actor_id", session.getString("user_id")).put("actor_username", session.getString("username"))
            .put("created_at", createdAt)
    }

    fun build(
        kind: String,
        command: JSONObject,
        amountCents: Long,
        reason: String,
        session: JSONObject,
        createdAt: String,
        lookup: (String, String) -> JSONObject?
    ): JSONObject {
        // The kind selects the permission checked: SALE needs checkout and REFUND needs refund.
        require(kind in setOf("SALE", "REFUND"))
        DomainRules.requirePermission(session.getString("role"), if (kind == "SALE") "checkout" else "refund")
        val operationId = DomainRules.operationId(command.getString("operationId"))
        // The command is copied through its string form, so later edits to the caller's object
        // cannot break command_hash. For a refund, payment_method comes from the original order,
        // looked up with a fresh skeleton so the scope check uses the session's profile and
        // branch.
        val result = skeleton(session, createdAt, id(operationId))
            .put("kind", kind).put("operation_id", operationId)
            .put("command", JSONObject(command.toString()))
            .put("command_hash", NativeLocalDomainRules.fingerprint(command))
            .put("external_amount_cents", DomainRules.cents(amountCents))
            .put("external_reference", NativeTenderRules.reference(command.getString("paymentReference")))
            .put("payment_method", if (kind == "SALE") command.getString("paymentMethod") else
                record(skeleton(session, createdAt, id(operationId)), "orders", command.getString("orderId"), lookup).getString("payment_method"))
            .put("reason", checkedNote(reason)).put("status", "NEEDS_RECONCILIATION")
            .put("verification", "OPERATOR_RECORDED").put("bank_verified", false).put("native_posted", false)
        // Validating before returning means build never hands back a row that validate would
        // reject later.
        validate(result, lookup)
        return result
    }

    fun validate(row: JSONObject, lookup: (String, String) -> JSONObject?) {
        // Exact set equality rejects both missing and extra keys.
        require(row.keys().asSequence().toSet() == evidenceFields) { "Unexpected external evidence fields" }
        // Evidence is always version 1, unreconciled, not bank-verified and not posted; any other
        // combination is refused.
        require(row.getLong("version") == 1L && row.getString("status") == "NEEDS_RECONCILIATION" &&
            row.getString("verification") == "OPERATOR_RECORDED" && row.get("bank_verified") == false &&
            row.get("native_posted") == false) { "Unmatched evidence cannot claim a posted or bank-verified payment" }
        Instant.parse(row.getString("created_at")); checkedNote(row.getString("reason"))
        val cmd = row.getJSONObject("command")
        // Caps the serialized command at 131,072 characters.
        require(cmd.toString().length <= 131_072)
        val operationId = DomainRules.operationId(cmd.getString("operationId"))
        // Ties the stored operation_id and id to the operation id inside the saved command, so
        // neither can be edited on its own.
        require(row.getString("operation_id") == operationId && row.getString("id") == id(operationId))
        require(row.getString("command_hash") == NativeLocalDomainRules.fingerprint(cmd)) { "The saved external tender command was changed" }
        val amount = DomainRules.cents(row.get("external_amount_cents"))
        // The external amount must be positive and equal the command's expectedTotalCents: 12500
        // against 12500 passes, 12499 against 12500 fails.
        require(amount > 0L && cmd.has("expectedTotalCents") && DomainRules.cents(cmd.get("expectedTotalCents")) == amount) {
            "The saved amount must match the original reviewed tender"
        }
        val method = row.getString("payment_method")
        // Only confirmed CARD or EFT tenders can be evidence.
        require(method in setOf("CARD", "EFT") && cmd.get("paymentConfirmed") == true)
        val paymentEvidence = NativeTenderRules.evidence(method, cmd)
        // The reference derived from the command must equal the stored external_reference.
        require(paymentEvidence!!.getString("paymentReference") == row.getString("external_reference"))
        when (row.getString("kind")) {
            "SALE" -> {
                // A sale needs the same method, a reviewed total and a reviewed VAT flag. Each
                // line must have its reviewed version and price and resolve to a service or
                // inventory row.
                val sale = DomainRules.saleCommand(cmd)
                require(cmd.getString("paymentMethod") == method && sale.expectedTotalCents == amount &&
                    sale.expectedVatRegistered != null)
                var total = 0L
                sale.lines.forEach { line ->
                    val expectedType = if (line.kind == "SERVICE") "services" else "inventory_items"
                    val source = record(row, expectedType, line.itemId, lookup)
                    require(source.getString("id") == line.itemId && line.expectedVersion != null &&
                        line.expectedUnitPriceCents != null) { "Keep the originally reviewed sale lines" }
                    total = DomainRules.addMoney(total, DomainRules.lineTotal(line.expectedUnitPriceCents, line.quantity))
                }
                // The sum of DomainRules.lineTotal across all lines must equal the external amount
                // exactly.
                require(total == amount) { "Original sale lines do not reconcile to the reviewed amount" }
                // A customer is optional, but when present it must exist in the same scope.
                sale.customerId?.let { record(row, "customers", it, lookup) }
            }
            "REFUND" -> {
                // Refund commands may carry only these keys.
                require(cmd.keys().asSequence().all {
                    it in setOf("operationId", "orderId", "lines", "reason", "restock", "paymentReference", "paymentConfirmed", "expectedTotalCents")
                })
                val reason = cmd.getString("reason")
                require(DomainRules.text(reason, "Original refund reason", 500, required = true).length >= 5)
                if (cmd.has("restock")) require(cmd.get("restock") is Boolean)
                val order = record(row, "orders", DomainRules.text(cmd.getString("orderId"), "Original order", 100, required = true), lookup)
                // The order must be completed, paid with the same method and total at least the
                // refunded amount: a 6000-cent refund on a 5000-cent order fails.
                require(order.getString("status") == "COMPLETED" && order.getString("payment_method") == method &&
                    amount <= order.getLong("total_cents"))
                // A refund has between 1 and 200 lines.
                val lines = cmd.getJSONArray("lines"); require(lines.length() in 1..200)
                val ids = mutableSetOf<String>()
                for (index in 0 until lines.length()) {
                    val line = lines.getJSONObject(index)
                    require(line.keys().asSequence().toSet() == setOf("lineId", "quantity"))
                    val lineId = DomainRules.text(line.getString("lineId"), "Original line", 100, required = true)
                    // Set.add returns false for a repeated lineId, so each order line can appear
                    // only once.
                    require(ids.add(lineId))
                    val original = record(row, "order_items", lineId, lookup)
                    // Every refunded line must belong to the referenced order.
                    require(original.getString("order_id") == order.getString("id"))
                    val quantity = DomainRules.quantity(line.get("quantity"), allowZero = false)
                    // Each line's quantity is checked only against that order line's original
                    // quantity.
                    require(quantity <= DomainRules.quantity(original.get("quantity"), allowZero = false))
                    // Items sold by "each" need whole quantities: 2.0 strips to scale 0 and
                    // passes, while 1.5 has scale 1 and fails.
                    if (original.getString("unit") == "each") require(quantity.stripTrailingZeros().scale() <= 0)
                }
            }
            else -> error("Choose sale or refund evidence")
        }
    }

    fun resolve(
        evidence: JSONObject,
        outcome: String,
        note: String,
        outcomeReference: String,
        linkedRecordId: String,
        session: JSONObject,
        createdAt: String,
        lookup: (String, String) -> JSONObject?
    ): JSONObject {
        // Only the owner role may resolve evidence, and the evidence is revalidated before
        // anything is built.
        require(session.getString("role") == "owner") { "Only the owner can resolve external tender evidence" }
        validate(evidence, lookup)
        // The resolution id is a fingerprint of the evidence id, so each evidence row has a single
        // resolution id.
        val result = skeleton(session, createdAt, resolutionId(evidence.getString("id")))
            .put("evidence_id", evidence.getString("id")).put("outcome", outcome).put("note", checkedNote(note))
            .put("outcome_reference", outcomeReference.trim()).put("linked_record_id", linkedRecordId.trim())
            .put("linked_record_type", when (outcome) {
                // A linked sale points to orders and a linked refund to refunds. Every other
                // outcome gets an empty type, and validateResolution rejects any outcome it does
                // not know.
                LINKED -> if (evidence.getString("kind") == "SALE") "orders" else "refunds"
                else -> ""
            })
            .put("status", "OWNER_RECONCILIATION_RECORDED").put("verification", "OPERATOR_RECORDED")
            .put("bank_verified", false).put("financial_effect", "NONE")
        validateResolution(result, evidence, lookup)
        return result
    }

    fun validateResolution(
        row: JSONObject,
        evidence: JSONObject,
        lookup: (String, String) -> JSONObject?
    ) {
        // Re-checks the evidence, so a resolution is never accepted against evidence that fails
        // validate.
        validate(evidence, lookup)
        require(row.keys().asSequence().toSet() == resolutionFields && row.getLong("version") == 1L &&
            row.getString("evidence_id") == evidence.getString("id") &&
            row.getString("id") == resolutionId(evidence.getString("id"))
        )
        scope(row, evidence)
        Instant.parse(row.getString("created_at"))
        // A resolution cannot be dated earlier than the evidence it resolves.
        require(!Instant.parse(row.getString("created_at")).isBefore(Instant.parse(evidence.getString("created_at"))))
        require(row.getString("status") == "OWNER_RECONCILIATION_RECORDED" &&
            row.getString("verification") == "OPERATOR_RECORDED" && row.get("bank_verified") == false &&
            row.getString("financial_effect") == "NONE")
        checkedNote(row.getString("note"))
        when (row.getString("outcome")) {
            REVERSAL -> {
                val reference = row.getString("outcome_reference")
                // A reversal needs its own reference, which after normalization must differ from
                // the original reference regardless of case. It may not link to a record.
                require(NativeTenderRules.reference(reference).equals(evidence.getString("external_reference"), ignoreCase = true).not()) {
                    "Use the separate reversal or refund transaction reference"
                }
                require(row.getString("linked_record_id").isEmpty() && row.getString("linked_record_type").isEmpty())
            }
            LINKED -> {
                // A link uses the linked record in place of a separate outcome reference.
                require(row.getString("outcome_reference").isEmpty())
                val type = if (evidence.getString("kind") == "SALE") "orders" else "refunds"
                require(row.getString("linked_record_type") == type)
                val linked = record(row, type, DomainRules.text(row.getString("linked_record_id"), "Posted record", 100, required = true), lookup)
                // The linked record must be completed and match the evidence's method and amount
                // exactly, with the reference compared without regard to case.
                require(linked.getString("status") == "COMPLETED" &&
                    linked.getString("payment_method") == evidence.getString("payment_method") &&
                    linked.getLong("total_cents") == evidence.getLong("external_amount_cents") &&
                    linked.getString("external_reference").equals(evidence.getString("external_reference"), ignoreCase = true)
                ) { "The saved record must match this tender method, reference and amount exactly" }
                // The linked record must come from a different operation than the one in the
                // evidence.
                require(linked.getString("operation_id") != evidence.getString("operation_id")) {
                    "The original operation must be recovered rather than reclassified"
                }
                // A linked refund must belong to the same order that the original refund command
                // named.
                if (type == "refunds") require(linked.getString("order_id") ==
                    evidence.getJSONObject("command").getString("orderId"))
            }
            else -> error("Choose a reported external reversal or an existing matching native record")
        }
    }
}
