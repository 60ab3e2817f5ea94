/*
 * Runs the flow for unmatched external payment evidence: an operator saves a note about a payment
 * or refund confirmed outside the app, the branch's evidence is listed, and an owner records a
 * reversal or links a matching posted record. Every store call goes through job, which runs on the
 * executor while holding the store's lock. The session is checked before the action and again
 * before the UI callback. The closed flag, the busy flag and a generation counter keep stale
 * results from reaching the screen. Capture saves a pending reference before calling the store and
 * clears it only after success, so a retry replays the same command and note.
 */
package com.welriro.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executor

internal class NativeExternalTenderScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Snapshot of the session at construction, which authorize compares against later; building
     * the screen with no session throws.
     */
    private val binding = store.session() ?: error("Sign in first")
    private val capturePending = NativePendingReference(
        ui.context.getSharedPreferences("native_external_capture_pending_v1", Context.MODE_PRIVATE)
    )
    /**
     * Each job and each close increments this, so a posted result whose captured number no longer
     * matches is dropped.
     */
    private var generation = 0
    private var closed = false
    private var busy = false
    val isBusy: Boolean get() = busy
    fun close() { closed = true; generation += 1 }
    /**
     * Throws if the screen is closed or no longer current, if the session is gone, or if any of
     * the five identity fields differs from the snapshot; job routes the exception to the error
     * screen.
     */
    private fun authorize() {
        if (closed || !isCurrent()) error("Check failed.")
        val current = store.session() ?: error("Sign in again")
        // Values are compared as strings, so a number 5 and the string "5" count as equal; a key
        // missing from either object makes get throw.
        if (listOf("profile_id", "branch_id", "user_id", "role", "credential_version").any {
                current.get(it).toString() != binding.get(it).toString()
            }) {
            throw IllegalArgumentException("Business or permissions changed. Reopen payment reconciliation.")
        }
    }
    /**
     * Builds a fresh page and clears any saved draft; Back is ignored while a job is running.
     */
    private fun body(title: String) = ui.column(18).apply {
        ui.clearDraft()
        addView(ui.button("Back") { if (!busy) ui.navigate { close(); onBack() } })
        addView(ui.heading(title))
    }
    private fun JSONArray.rows() = (0 until length()).map { getJSONObject(it) }
    private fun error(error: Throwable) {
        val view = body("Payment evidence needs attention")
        ui.notice(view, error.message ?: "The record could not be confirmed. Its original reference has been kept.", true)
        view.addView(ui.button("Back to review") { close(); onBack() })
        show(ui.scroll(view))
    }
    // Runs the action off the main thread; results are dropped if the screen was closed or another job started meanwhile.
    private fun <T> job(action: () -> T, done: (T) -> Unit) {
        // A second tap while a job runs is ignored rather than queued.
        if (busy || closed || !isCurrent()) return
        busy = true
        val mine = ++generation
        executor.execute {
            // Checking authorization inside the lock means a session change between the tap and
            // the run aborts the action before it touches the store.
            val result = runCatching { synchronized(store) { authorize(); action() } }
            main.post {
                if (closed || mine != generation || !isCurrent()) return@post
                busy = false
                result.fold(
                    onSuccess = { runCatching { authorize(); done(it) }.onFailure(::error) },
                    onFailure = ::error
                )
            }
        }
    }

    fun capture(kind: String, command: JSONObject, onSaved: (JSONObject) -> Unit) {
        authorize()
        // Round-tripping through a string gives a separate copy, so later changes to the caller's
        // command do not alter what is saved or compared.
        val request = JSONObject(command.toString())
        val expectedTotal = request.getLong("expectedTotalCents")
        val operationId = request.getString("operationId")
        // For example, profile p1, branch b2, user u3 and operation op-9 give the key
        // p1:b2:u3:op-9.
        val pendingKey = listOf("profile_id", "branch_id", "user_id")
            .joinToString(":") { binding.getString(it) } + ":" + operationId
        runCatching { capturePending.read(pendingKey) }.onFailure(::error).onSuccess { pending ->
            val previous = pending?.getJSONObject("command")
            if (previous != null) {
                val previousCommand = previous.getJSONObject("originalCommand")
                // A pending entry with the same operation id but different command content is
                // refused, so one reference cannot cover two different attempts.
                if (NativeSyncProtocol.canonical(previousCommand) != NativeSyncProtocol.canonical(request)) {
                    error(IllegalStateException("The original capture reference differs. Keep the saved app data for review."))
                    return@onSuccess
                }
            }
            val view = body("Keep unmatched payment evidence")
            val label = if (kind == "SALE") "Payment" else "Refund"
            ui.notice(view, "$label confirmed externally: ${ui.money(expectedTotal)}\nReference ${request.getString("paymentReference")}", true)
            ui.notice(view, "This preserves the original attempt for the owner to reconcile. It does not post a sale, return goods to stock, move money or verify a bank payment. This original operation and transaction reference will be reserved against accidental reuse.")
            val value = ui.input(view, "What happened and what needs checking?", previous?.getString("note").orEmpty(), multiline = true)
            // On a retry the stored note is reused as is, so the field is locked to avoid
            // suggesting an edit would be saved.
            if (previous != null) {
                value.isEnabled = false
                ui.notice(view, "The original evidence request is retained. Rechecking saves or recovers that same note and payment reference.")
            }
            val acknowledged = CheckBox(ui.context).apply {
                text = "I understand this saves evidence for reconciliation, not a successful sale or refund."
                // With state saving off, the checkbox is not restored after recreation, so the
                // operator must tick it again.
                isSaveEnabled = false
            }
            view.addView(acknowledged)
            val message = ui.text("", 14f, false, ui.error)
            view.addView(message)
            view.addView(ui.button("Save evidence for the owner", true) {
                if (!acknowledged.isChecked) {
                    message.text = "Confirm that this is an unmatched payment before saving."
                    return@button
                }
                val note = try {
                    // The note is validated by DomainRules and must then be at least eight
                    // characters long; either failure is shown inline and nothing runs.
                    DomainRules.text(value.text.toString(), "Reconciliation note", 2000, true).also {
                        require(it.length >= 8) { "Explain what needs checking in at least eight characters." }
                    }
                } catch (error: Exception) {
                    message.text = error.message
                    return@button
                }
                job({
                    // When a pending entry exists it is sent unchanged, so the new note is ignored
                    // and the store receives the original note.
                    val evidence = previous ?: JSONObject()
                        .put("operationId", operationId)
                        .put("originalCommand", request)
                        .put("note", note)
                    // Saved before the store call, so a failure or crash leaves the reference
                    // available for the retry path above.
                    capturePending.save(pendingKey, "EVIDENCE_$kind", evidence)
                    store.captureUnmatchedExternalTender(kind, request, expectedTotal, evidence.getString("note"))
                }) { result ->
                    onSaved(result)
                    // Cleared only after onSaved returns; if onSaved throws, the pending entry
                    // stays.
                    capturePending.clear(pendingKey, operationId)
                }
            })
            show(ui.scroll(view))
            ui.protectDraft(view)
        }
    }

    fun open() = job({ store.externalTenderEvidence() }) { records ->
        val view = body("Unmatched external payments")
        ui.notice(view, "These are operator-reported payments or refunds whose original native action was not posted. They are separate from recorded sales, the drawer and verified bank receipts. Owner reconciliation records a conclusion without moving money.")
        // Sorting is by string order, so newest first holds only when the created_at values sort
        // lexically by time.
        val rows = records.rows().sortedByDescending { it.getString("created_at") }
        if (rows.isEmpty()) ui.notice(view, "No unmatched external payment evidence in this branch.")
        rows.forEach { record ->
            val resolution = record.optJSONObject("resolution")
            val section = ui.card(view,
                "${record.getString("payment_method")} · ${ui.money(record.getLong("external_amount_cents"))}",
                "${record.getString("kind")} · ${record.getString("external_reference")}\n${record.getString("actor_username")} · ${record.getString("created_at")}")
            section.addView(ui.text(record.getString("reason"), 14f))
            if (resolution == null) {
                ui.notice(section, "Needs owner reconciliation", true)
                section.addView(ui.button("Record an external reversal") { resolve(record, false) })
                section.addView(ui.button("Link a matching posted record") { resolve(record, true) })
            } else {
                // Only one of outcome_reference or linked_record_id is expected to be present, so
                // the two are joined without a separator.
                ui.notice(section, "${if (resolution.getString("outcome") == NativeExternalTenderEvidence.REVERSAL) "External reversal reported by owner" else "Matching native record linked"}\n${resolution.getString("note")}\n${resolution.optString("outcome_reference")}${resolution.optString("linked_record_id")}\nNo payment was initiated by this reconciliation.")
            }
        }
        show(ui.scroll(view))
    }
    /**
     * A reversal goes straight to the form. A link first loads orders for a sale, or refunds
     * otherwise, to find candidates.
     */
    private fun resolve(record: JSONObject, link: Boolean) {
        if (!link) return resolutionForm(record, null)
        job({ store.records(if (record.getString("kind") == "SALE") "orders" else "refunds") }) { records ->
            val candidates = records.rows().filter {
                // A candidate must have the same method and exactly the same amount in cents; the
                // reference match ignores case.
                it.optString("payment_method") == record.getString("payment_method") &&
                    it.optLong("total_cents") == record.getLong("external_amount_cents") &&
                    it.optString("external_reference").equals(record.getString("external_reference"), true)
            }
            resolutionForm(record, candidates)
        }
    }
    /**
     * A null candidate list means reversal mode, and a non-null list means link mode.
     */
    private fun resolutionForm(record: JSONObject, candidates: List<JSONObject>?) {
        val linking = candidates != null
        val view = body(if (linking) "Link an existing native record" else "Record reported external reversal")
        ui.notice(view, "${record.getString("external_reference")} · ${ui.money(record.getLong("external_amount_cents"))}. This action does not initiate or verify a payment.")
        // With no candidates the owner cannot link anything, so only a way back is offered.
        if (candidates != null && candidates.isEmpty()) {
            ui.notice(view, "No posted sale or refund in this branch matches the method, transaction reference and amount. Keep this evidence unresolved until the actual payment is reconciled.", true)
            view.addView(ui.button("Back to evidence") { open() })
            show(ui.scroll(view))
            return
        }
        // Each entry is labelled with the order number, else the refund number, else the id,
        // followed by created_at; entry 0 is a placeholder.
        val recordChoice = candidates?.let { list ->
            ui.select(view, "Matching posted record",
                listOf("Choose a record…") + list.map {
                    "${it.optString("order_number", it.optString("refund_number", it.getString("id")))} · ${it.getString("created_at")}"
                })
        }
        val reference = if (linking) null else ui.input(view, "Separate reversal / refund transaction reference")
        val note = ui.input(view, "Owner reconciliation note", multiline = true)
        val acknowledged = CheckBox(ui.context).apply {
            text = if (linking) "I checked that this existing native record is the same external transaction." else "I checked the external reversal or repayment and its separate transaction reference."
            isSaveEnabled = false
        }
        view.addView(acknowledged)
        val message = ui.text("", 14f, false, ui.error)
        view.addView(message)
        view.addView(ui.button("Save owner reconciliation", true) {
            if (!acknowledged.isChecked) { message.text = "Check the actual transaction before recording the conclusion."; return@button }
            // Position 0 is the placeholder, so a real record must be chosen.
            if (linking && recordChoice!!.selectedItemPosition == 0) { message.text = "Choose the matching posted record."; return@button }
            val outcome = if (linking) NativeExternalTenderEvidence.LINKED else NativeExternalTenderEvidence.REVERSAL
            // Subtracting one skips the placeholder, so position 2 picks candidates[1]; in
            // reversal mode this is an empty string.
            val linkedId = candidates?.get(recordChoice!!.selectedItemPosition - 1)?.getString("id").orEmpty()
            // After saving, the evidence list is reloaded to show the new resolution.
            job({ store.resolveExternalTenderEvidence(record.getString("id"), outcome, note.text.toString(), reference?.text?.toString().orEmpty(), linkedId) }) { open() }
        })
        show(ui.scroll(view)); ui.protectDraft(view)
    }
}
