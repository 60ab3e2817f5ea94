/*
 * Builds the customer-accounts screens: a list of invoices, receipts and credit notes, an invoice
 * detail page, and forms that record a payment received or post a credit note. Each store call
 * runs through job(), which works off the main thread under a lock on the store, re-checks the
 * session, and discards results after close() or a newer job. Before posting, a payment or credit
 * command is saved as a pending reference keyed by scope. That reference stays until the user
 * acknowledges the saved result, and open() shows recovery instead of the list while it exists.
 * post() first looks up the command's operationId, so resubmitting a command returns its earlier
 * result rather than posting again.
 */
package com.welriro.nativeapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/** Customer accounts: invoice review, uniquely referenced payment receipts and credit notes. */
internal class NativeReceivablesScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
) {
    /**
     * Executor results are posted back through this main-looper handler before any view is
     * touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The session is captured once, so constructing the screen throws when nobody is signed in.
     * authorize() compares every later session against this snapshot.
     */
    private val binding = store.session() ?: error("Sign in first")
    /**
     * Joins the three ids with colons, e.g. "p1:b2:u3". Every pending read, save and clear uses
     * this key, so each profile, branch and user combination keeps its own pending action.
     */
    private val scope = listOf("profile_id", "branch_id", "user_id").joinToString(":") { binding.getString(it) }
    private val pending = NativePendingReference(ui.context.getSharedPreferences("native_receivable_pending_v1", Context.MODE_PRIVATE))
    /**
     * Raised by each job and by close(); a job delivers its result only if its token still equals
     * this value.
     */
    private var generation = 0
    /**
     * Set when a job starts and cleared only when that job's own result reaches the main thread.
     */
    private var working = false
    private var closed = false
    val isBusy: Boolean get() = working

    /**
     * Bumping generation makes any job still in flight drop its result.
     */
    fun close() {
        closed = true
        generation += 1
    }

    private fun authorize() {
        // Rejects calls once the screen is closed or no longer current. It then re-reads the
        // session, compares five fields as strings with the captured binding, and requires the
        // "report" permission. For example, credential_version going from 3 to 4 fails the
        // require.
        check(!closed && isCurrent()) { "Check failed." }
        val session = store.session() ?: error("Sign in again")
        listOf("profile_id", "branch_id", "user_id", "credential_version", "role").forEach {
            require(session.get(it).toString() == binding.get(it).toString()) { "Business or permissions changed. Reopen customer accounts." }
        }
        DomainRules.requirePermission(session.getString("role"), "report")
    }

    /**
     * Clears the draft before each new page is built. Back does nothing while a job runs, and it
     * closes the screen before calling onBack.
     */
    private fun body(title: String): LinearLayout = ui.column(18).apply {
        ui.clearDraft()
        addView(ui.button("Back") { if (!working) ui.navigate { close(); onBack() } })
        addView(ui.heading(title))
    }

    private fun JSONArray.rows() = (0 until length()).map { getJSONObject(it) }

    // Runs the action off the main thread; the result is dropped if the screen was closed or another job started since.
    private fun <T> job(action: () -> T, done: (T) -> Unit) {
        // Nothing is queued: a tap while a job runs, or after close, is silently ignored.
        if (working || closed || !isCurrent()) return
        working = true
        val token = ++generation
        executor.execute {
            // authorize and the action run inside one lock on the store. Any exception is captured
            // here and handled on the main thread.
            val result = runCatching { synchronized(store) { authorize(); action() } }
            handler.post {
                // A stale result returns without resetting working.
                if (closed || !isCurrent() || token != generation) return@post
                working = false
                result.exceptionOrNull()?.let { error -> failure(error); return@post }
                runCatching {
                    // The session is checked again on the main thread because it may have changed
                    // while the action ran. Exceptions thrown by done also go to failure().
                    authorize()
                    done(result.getOrThrow())
                }.exceptionOrNull()?.let(::failure)
            }
        }
    }

    private fun failure(error: Throwable) {
        val root = body("Customer accounts need attention")
        // The fallback text covers exceptions that have no message.
        ui.notice(root, error.message ?: "The action could not be confirmed. Check its saved reference before recording another payment.", true)
        // Reopening goes through open(), which shows recovery first if a pending reference was
        // saved.
        root.addView(ui.button("Review accounts and pending action") { open() })
        show(ui.scroll(root))
    }

    fun open() {
        if (working || closed) return
        // A saved pending reference takes precedence over the account list, so no new payment or
        // credit can start until it is resolved. Failures from authorize or read show the failure
        // page.
        runCatching { authorize(); pending.read(scope) }.onSuccess { reference ->
            if (reference != null) return recovery(reference)
            job({ store.receivables() }) { data ->
                val root = body("Customer accounts")
                ui.card(root, "Outstanding", ui.money(data.getLong("total_outstanding_cents")))
                ui.notice(root, "Invoices record money owed. A receipt records money already received; this screen does not charge a card or move funds. Credit notes reduce unpaid invoices and do not pay a cash refund.")
                // Customers are indexed by id. An invoice whose customer is missing shows its raw
                // customer_id instead of a name.
                val customers = data.getJSONArray("customers").rows().associateBy { it.getString("id") }
                val invoices = data.getJSONArray("invoices").rows()
                if (invoices.isEmpty()) ui.notice(root, "No account invoices yet. Use Invoice customer from a sale or a reviewed specialist job.")
                // created_at strings are sorted as text, not parsed as dates.
                invoices.sortedByDescending { it.getString("created_at") }.forEach { invoice ->
                    val customer = customers[invoice.getString("customer_id")]?.optString("name") ?: invoice.getString("customer_id")
                    val card = ui.card(root, invoice.getString("order_number"), "$customer · ${ui.money(invoice.getLong("total_cents"))}\nOutstanding ${ui.money(invoice.getLong("balance_cents"))}")
                    card.addView(ui.button("Review invoice") { invoice(invoice) })
                    // Payment and credit buttons appear only while some balance is still owed.
                    if (invoice.getLong("balance_cents") > 0L) {
                        // All of this customer's unpaid invoices are passed along, so one receipt
                        // can be split across them.
                        card.addView(ui.button("Record payment received") { receive(invoice, customer, invoices.filter { it.getString("customer_id") == invoice.getString("customer_id") && it.getLong("balance_cents") > 0L }) })
                        card.addView(ui.button("Create credit note") { credit(invoice) })
                    }
                }
                // Receipts show amount_cents and credit notes show total_cents. Each section is
                // capped at 100 rows after sorting.
                listOf("receipts" to "Payment receipts", "credit_notes" to "Credit notes").forEach { (field, title) ->
                    val section = ui.card(root, title)
                    val rows = data.getJSONArray(field).rows()
                    if (rows.isEmpty()) section.addView(ui.text("None recorded.", 14f, false, ui.muted))
                    rows.sortedByDescending { it.optString("created_at") }.take(100).forEach { row ->
                        val amount = if (field == "receipts") row.getLong("amount_cents") else row.getLong("total_cents")
                        section.addView(ui.text("${row.optString("created_at")} · ${ui.money(amount)}\nReference ${row.getString("id")}", 14f))
                    }
                }
                show(ui.scroll(root))
            }
        }.onFailure(::failure)
    }

    /**
     * Renders the row already loaded by open(); nothing is fetched again.
     */
    private fun invoice(row: JSONObject) {
        val root = body("Invoice ${row.getString("order_number")}")
        root.addView(ui.text("Total ${ui.money(row.getLong("total_cents"))} · outstanding ${ui.money(row.getLong("balance_cents"))}", 20f, true))
        row.getJSONArray("lines").rows().forEach { ui.card(root, it.getString("name"), "${it.getString("quantity")} × ${ui.money(it.getLong("unit_price_cents"))}\n${ui.money(it.getLong("line_total_cents"))}") }
        ui.notice(root, "Received ${ui.money(row.getLong("received_cents"))} · credited ${ui.money(row.getLong("credited_cents"))}")
        root.addView(ui.button("Print invoice or save PDF") { NativeReceipt.printPdf(ui.context, row) })
        root.addView(ui.button("Back to accounts") { open() })
        show(ui.scroll(root))
    }

    private fun receive(invoice: JSONObject, customer: String, unpaid: List<JSONObject>) {
        runCatching { authorize() }.exceptionOrNull()?.let { return failure(it) }
        val root = body("Record money received")
        // Generated once per form, so every tap of Record receipt on this page sends the same
        // operationId.
        val operation = UUID.randomUUID().toString()
        ui.notice(root, "$customer · invoice ${invoice.getString("order_number")}\nOutstanding ${ui.money(invoice.getLong("balance_cents"))}. Record only the amount you have actually received.")
        // Prefilled with the balance in rand, e.g. 12345 cents becomes "123.45".
        val total = ui.input(root, "Amount received (R)", BigDecimal.valueOf(invoice.getLong("balance_cents"), 2).toPlainString(), "number")
        // Indexed by the select's position, so its order must match the option labels below (Cash
        // → CASH, EFT → EFT).
        val tenders = listOf("CASH", "EFT")
        val method = ui.select(root, "Received by", listOf("Cash", "EFT / bank transfer"))
        // Android does not restore this field's text from saved view state.
        val evidence = ui.input(root, "Cash receipt or bank reference").apply { isSaveEnabled = false }
        ui.notice(root, "For EFT use the unique bank transaction reference, not a description. Record one bank payment once, allocating its full amount across the invoices below if needed.")
        // Allocation fields appear only when the customer has more than one unpaid invoice. This
        // invoice starts at its full balance and the others at 0.00.
        val allocations = if (unpaid.size > 1) unpaid.map { row ->
            row to ui.input(root, "Apply to ${row.getString("order_number")} · up to ${ui.money(row.getLong("balance_cents"))} (R)", if (row.getString("id") == invoice.getString("id")) BigDecimal.valueOf(invoice.getLong("balance_cents"), 2).toPlainString() else "0.00", "money")
        } else emptyList()
        val confirmed = CheckBox(ui.context).apply { text = "I have confirmed this money was received"; setTextColor(ui.ink); isSaveEnabled = false }
        root.addView(confirmed)
        val error = ui.text("", 14f, false, ui.error)
        root.addView(error)
        root.addView(ui.button("Record receipt", true) {
            // Any exception during validation puts its message in the error line and submits
            // nothing.
            val command = try {
                require(confirmed.isChecked) { "Confirm the money has been received before recording it." }
                val totalCents = NativeLocalDomainRules.decimalCents(total.text.toString())
                require(totalCents > 0L) { "Enter the actual amount received." }
                val rows = JSONArray()
                var allocated = 0L
                if (allocations.isEmpty()) {
                    // With a single invoice, the whole amount goes to it and may not exceed its
                    // balance.
                    require(totalCents <= invoice.getLong("balance_cents")) { "Enter an amount within this invoice's outstanding balance." }
                    rows.put(JSONObject().put("invoiceId", invoice.getString("id")).put("amountCents", totalCents))
                    allocated = totalCents
                } else allocations.forEach { (row, input) ->
                    val amount = ui.cents(input.text.toString())
                    require(amount <= row.getLong("balance_cents")) { "An allocation exceeds the invoice's outstanding balance." }
                    if (amount > 0L) {
                        // Zero allocations are skipped. addExact throws on overflow, and the catch
                        // below reports it.
                        allocated = Math.addExact(allocated, amount); rows.put(JSONObject().put("invoiceId", row.getString("id")).put("amountCents", amount))
                    }
                }
                // Example: a total of 150.00 split as 100.00 and 50.00 gives 15000 == 15000 and
                // passes. A split of 100.00 and 40.00 fails.
                require(allocated == totalCents) { "The invoice allocations must add up to the actual payment received." }
                val selectedMethod = tenders[method.selectedItemPosition]
                // EFT evidence is checked by NativeTenderRules.reference; cash evidence by
                // DomainRules.text with a 240 limit.
                val receiptEvidence = if (selectedMethod == "EFT") NativeTenderRules.reference(evidence.text.toString()) else DomainRules.text(evidence.text.toString(), "Receipt or bank evidence", 240, true)
                JSONObject().put("operationId", operation).put("customerId", invoice.getString("customer_id")).put("paymentMethod", selectedMethod).put("amountCents", totalCents).put("evidence", receiptEvidence).put("allocations", rows)
            } catch (e: Exception) {
                error.text = e.message
                return@button
            }
            submit("payment", command)
        })
        // The draft is protected only after the form is shown.
        show(ui.scroll(root)); ui.protectDraft(root)
    }

    private fun credit(invoice: JSONObject) {
        runCatching { authorize() }.exceptionOrNull()?.let { return failure(it) }
        val root = body("Credit unpaid invoice")
        val operation = UUID.randomUUID().toString()
        ui.notice(root, "This reduces money owed on ${invoice.getString("order_number")}. No cash refund is recorded. Choose quantities to credit, up to the remaining unpaid balance ${ui.money(invoice.getLong("balance_cents"))}.")
        // Only lines with a positive remaining_credit_quantity get an input.
        val inputs = invoice.getJSONArray("lines").rows().filter { BigDecimal(it.getString("remaining_credit_quantity")).signum() > 0 }.map { line ->
            line to ui.input(root, "${line.getString("name")} · up to ${line.getString("remaining_credit_quantity")}", "0", "number")
        }
        val restock = CheckBox(ui.context).apply { text = "Returned physical goods are fit to return to stock"; setTextColor(ui.ink); isSaveEnabled = false }
        root.addView(restock)
        val reason = ui.input(root, "Reason for credit", multiline = true)
        val error = ui.text("", 14f, false, ui.error)
        root.addView(error)
        root.addView(ui.button("Post credit note", true) {
            val command = try {
                val lines = JSONArray()
                inputs.forEach { (line, input) ->
                    val quantity = DomainRules.quantity(input.text.toString())
                    // With no message given, a quantity above the remaining amount shows Kotlin's
                    // default "Failed requirement." text.
                    require(quantity <= BigDecimal(line.getString("remaining_credit_quantity")))
                    if (quantity.signum() > 0) lines.put(JSONObject().put("lineId", line.getString("id")).put("quantity", DomainRules.quantityString(quantity)))
                }
                // At least one line must have a positive quantity, or nothing is posted.
                require(lines.length() > 0) { "Select a positive quantity to credit." }
                JSONObject().put("operationId", operation).put("invoiceId", invoice.getString("id")).put("lines", lines).put("reason", reason.text.toString()).put("restock", restock.isChecked)
            } catch (e: Exception) {
                error.text = e.message
                return@button
            }
            submit("credit", command)
        })
        show(ui.scroll(root)); ui.protectDraft(root)
    }

    /**
     * If the store already holds a result for this operationId, that result is returned and
     * nothing is posted again. Otherwise the command goes to the store call chosen by kind.
     */
    private fun post(kind: String, command: JSONObject) = store.operationResult(command.getString("operationId")) ?: when (kind) {
        "payment" -> store.receiveAccountPayment(command)
        "credit" -> store.creditAccountInvoice(command)
        else -> error("Unsupported saved account action")
    }

    private fun submit(kind: String, command: JSONObject) {
        // The pending reference is saved before posting, in the same locked job. If posting fails
        // or the app stops, the next open() shows recovery.
        job({ pending.save(scope, kind, command); post(kind, command) }) { saved(command, it) }
    }

    private fun saved(command: JSONObject, result: JSONObject) {
        val root = body("Saved financial record")
        ui.notice(root, "Reference ${result.getString("id")}\nOperation ${command.getString("operationId")}. This is the original saved result; checking it again does not post another receipt or credit.")
        // The pending reference is cleared only on acknowledgement; the account list then reloads.
        root.addView(ui.button("Acknowledge and return to accounts", true) { job({ pending.clear(scope, command.getString("operationId")) }) { open() } })
        show(ui.scroll(root))
    }

    private fun recovery(reference: JSONObject) {
        val command = reference.getJSONObject("command")
        val root = body("Check the saved account action")
        ui.notice(root, "Operation ${command.getString("operationId")} is awaiting acknowledgement. Check it before recording another payment or credit.", true)
        // Re-running post() returns the stored result if one exists, or else posts the same
        // command now under its original operationId.
        root.addView(ui.button("Recover original result", true) { job({ post(reference.getString("kind"), command) }) { saved(command, it) } })
        // Clears the pending reference only when the store has no result for the operation, then
        // reloads the list. If a result exists, the saved page is shown instead.
        root.addView(ui.button("Check and clear an unposted attempt") { job({ store.operationResult(command.getString("operationId")).also { if (it == null) pending.clear(scope, command.getString("operationId")) } }) { if (it == null) open() else saved(command, it) } })
        show(ui.scroll(root))
    }
}
