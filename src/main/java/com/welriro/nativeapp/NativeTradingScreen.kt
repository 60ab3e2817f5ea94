/*
 * Runs the native app's trading tools for one branch in three modes: cash shifts, receiving a
 * supplier purchase, and returning items from a sale. `open` checks the signed-in session and role
 * on the executor. It then shows either an unfinished action saved for this profile, branch and
 * user, or the page for the chosen mode. Every store write goes through `submit`, which follows a
 * fixed order: save the command under its random `operationId`, check the scope, write to the
 * store on the executor, then show the result. The saved reference is cleared only once the result
 * is acknowledged, or when a failure recorded nothing. Shared state is kept in three fields:
 * `generation` and `closed` make stale callbacks and dialogs do nothing, and `working` disables
 * the page so only one action runs at a time.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * `isCurrent` is checked before dialogs, before any work starts and before results are rendered.
 * `show` puts each freshly built page on screen. `onBack` is passed through `ui.navigate` from
 * every page's back button.
 */
class NativeTradingScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
) {
    /**
     * Results from the executor are posted to this main-thread handler, so pages and dialogs are
     * only built on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Unfinished actions are kept in a private preferences file rather than in fields, so they
     * outlive this screen object and are found again by the next `open` with the same scope.
     */
    private val pending = NativePendingReference(
        ui.context.getSharedPreferences("native_trading_pending", Context.MODE_PRIVATE),
    )
    /**
     * This is the root column of the page now shown, and the view tree that `work` disables and
     * re-enables. It is null after `close`.
     */
    private var body: LinearLayout? = null
    /**
     * This holds one of the three values accepted by `open`. `loadMode` treats anything other than
     * shifts or purchases as refund.
     */
    private var mode = "shifts"
    /**
     * This is the sale being refunded. When it is null, the refund page lists recent sales to
     * choose from instead.
     */
    private var orderId: String? = null
    /**
     * This is the session snapshot taken when the screen opened. `pendingKey` builds its key from
     * it, and `checkScope` compares the live session against it.
     */
    private var activeSession: JSONObject? = null
    private var closed = false
    /**
     * This is bumped by every `open` and `close`. `work` and `confirm` capture it, so a callback
     * started under an earlier value is ignored. For example, a load started at generation 1 whose
     * result arrives after a close (now 2) renders nothing.
     */
    private var generation = 0
    /**
     * This is true from the start of a `work` call until its result is posted back. While it is
     * set, `work`, `submit`, `confirm`, `open` and the back button all do nothing.
     */
    private var working = false
    /**
     * This is the child screen used to keep external refund evidence from the recovery page. It is
     * closed whenever it is replaced and when this screen closes.
     */
    private var reconciliation: NativeExternalTenderScreen? = null
    /**
     * A ticket is valid only if it matches the current generation, the screen is not closed, and
     * the host still reports it as current.
     */
    private fun valid(ticket: Int): Boolean =
        !closed && ticket == generation && isCurrent()

    /**
     * This also reports busy while the reconciliation child is working, so the host sees both
     * screens as a single busy unit.
     */
    fun isBusy(): Boolean = working || reconciliation?.isBusy == true

    /**
     * Raising the generation here makes any running work or open confirm dialog do nothing when it
     * returns. Saved pending references are left alone, so the next `open` for the same scope
     * offers them again.
     */
    fun close() {
        generation += 1
        closed = true
        body = null
        activeSession = null
        reconciliation?.close()
        reconciliation = null
    }

    /**
     * `require` throws `IllegalArgumentException` for any other mode. The session and permission
     * check runs in `work`, so failures become a dialog over the loading page. Shifts need no
     * permission, refunds need "refund", and purchases need "purchase".
     */
    fun open(mode: String, orderId: String? = null) {
        require(
            mode in setOf("shifts", "purchases", "refund"),
        )
        // A reopen is ignored while an action is running, so its result is never dropped by a
        // generation change mid-write.
        if (working) return
        this.mode = mode
        this.orderId = orderId
        // `closed` is reset here so a screen that was closed earlier can be opened again.
        closed = false
        generation += 1
        page(
            when (mode) {
                "shifts" -> "Cash shifts"
                "purchases" -> "Receive a purchase"
                else -> "Return items / refund"
            },
        )
        // `body` cannot be null here, because `page` assigned it on the line above.
        body!!.addView(ui.text("Loading this branch…"))
        work({
            // `error` throws `IllegalStateException`, and `work` shows its message in a dialog. A
            // missing session therefore stops the load with that text.
            val fresh = store.session() ?: error("Sign in before using trading tools")
            if (mode != "shifts") {
                DomainRules.requirePermission(
                    fresh.getString("role"), if (mode == "refund") "refund" else "purchase",
                )
            }
            fresh
        }) { fresh: JSONObject ->
            activeSession = fresh
            // The pending lookup key holds no mode. An unfinished refund is therefore offered for
            // review even when the screen is opened for shifts or purchases, and the mode page is
            // built only when nothing is pending.
            pending.read(pendingKey())?.let { recover(it) } ?: loadMode()
        }
    }

    /**
     * This replaces the whole visible page and makes the new column the `body` that later enable
     * calls reach. The draft state is cleared first, and the back button does nothing while an
     * action is running.
     */
    private fun page(title: String): LinearLayout {
        ui.clearDraft()
        val layout = ui.column(20)
        body = layout
        layout.setBackgroundColor(ui.background)
        layout.addView(ui.button("‹ Back") {
            if (!working) {
                ui.navigate(onBack)
            }
        })
        layout.addView(ui.heading(title))
        layout.addView(ui.label("Local business · current branch"))
        show(ui.scroll(layout))
        return layout
    }

    /**
     * This walks the view tree recursively, so inputs and buttons nested inside cards are switched
     * too, not just the root.
     */
    private fun enable(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                enable(view.getChildAt(i), enabled)
            }
        }
    }

    /**
     * Messages are dropped once the screen is closed or no longer current, so a late failure never
     * opens a dialog over another screen.
     */
    private fun message(text: String) {
        if (closed || !isCurrent()) return
        AlertDialog
            .Builder(ui.context)
            .setTitle("WelriRo")
            .setMessage(text)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * The generation is captured when the dialog opens. Confirm runs the action only if no reopen,
     * close or other action has happened since, so an old dialog left on screen cannot post
     * anything. Cancel has no handler.
     */
    private fun confirm(title: String, text: String, action: () -> Unit) {
        if (working || closed || !isCurrent()) {
            return
        }
        val current = generation
        AlertDialog
            .Builder(ui.context)
            .setTitle(title)
            .setMessage(text)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(
                "Confirm",
            ) { _, _ -> if (valid(current) && !working) action() }
            .show()
    }

    /**
     * `action` runs on the executor and `done` runs on the main thread with its value. Any
     * `Throwable` from `action` or the scope check becomes a message dialog instead. Nothing
     * starts while already working, closed or not current.
     */
    private fun <T> work(
        action: () -> T,
        done: (T) -> Unit,
    ) {
        if (working || closed || !isCurrent()) return
        working = true
        // Controls are disabled for the whole run, so a second tap cannot start an overlapping
        // action.
        body?.let { enable(it, false) }
        val current = generation
        executor.execute {
            val result = runCatching {
                // Locking on the store object serialises the scope check and the action with any
                // other code that locks the same object.
                synchronized(store) {
                    // Re-check the signed-in scope before touching the store.
                    if (activeSession != null) {
                        // During the first load after construction or `close` there is no snapshot
                        // yet, so only later actions are compared against it.
                        checkScope()
                    }
                    action()
                }
            }
            main.post {
                // A result from an older generation (after close or a reopen), or arriving while
                // this screen isn't current, is dropped without rendering. The working flag and
                // the controls are reset for every generation, as the action has ended.
                working = false
                body?.let { enable(it, true) }
                if (!valid(current)) return@post
                // On success the value goes to `done`. On failure the thrown message is shown, or
                // a generic text if it has none.
                result.fold(
                    { value ->
                        runCatching { done(value) }.onFailure {
                            message(
                                "The action finished, but its confirmation could not be displayed. Check the saved record before trying again.",
                            )
                        }
                    },
                    { message(it.message ?: "The operation could not be completed") },
                )
            }
        }
    }

    /**
     * `getJSONObject` throws if any element is not an object, and that failure would then surface
     * through `work` as a message.
     */
    private fun rows(array: JSONArray): List<JSONObject> =
        List(array.length()) { array.getJSONObject(it) }

    /**
     * The key joins profile, branch and user with colons, for example "p1:b2:u3". A pending action
     * is therefore found again only by the same login in the same business branch.
     */
    private fun pendingKey(): String {
        val session = activeSession ?: error("No local session")
        return "${session.getString("profile_id")}:${session.getString("branch_id")}:" +
            session.getString(
                "user_id",
            )
    }

    private fun loadMode() {
        when (mode) {
            "shifts" -> loadShifts()
            "purchases" -> loadPurchases()
            else -> loadRefund()
        }
    }

    /**
     * This maps a saved kind to its store write. Any other kind, for example from a corrupted
     * pending record, throws, and the failure path in `submit` handles it.
     */
    private fun dispatch(
        kind: String,
        command: JSONObject,
    ): JSONObject =
        when (kind) {
            "BEGIN_SHIFT" -> store.beginShift(command)
            "CLOSE_SHIFT" -> store.closeShift(command)
            "PURCHASE" -> store.receivePurchase(command)
            "REFUND" -> store.refund(command)
            else -> error("Unsupported pending action")
        }

    /**
     * Five fields must match as strings between the snapshot and the live session, so a role
     * change or a new `credential_version` also blocks the action. `JSONObject.get` throws if a
     * field is missing, which blocks it too. A mismatch throws `IllegalArgumentException` with the
     * reopen message.
     */
    private fun checkScope(expected: JSONObject = activeSession ?: error("Sign in again")) {
        val fresh = store.session() ?: error("Sign in again before finishing this action")
        val stable = listOf("profile_id", "branch_id", "user_id", "role", "credential_version")
        require(stable.all { expected[it].toString() == fresh[it].toString() }) {
            "The business, branch or login changed; reopen this action"
        }
    }

    /**
     * The steps run in a fixed order: save the pending reference, copy the session, check the
     * scope, and dispatch on the executor. When dispatch throws, the store is asked whether this
     * `operationId` was recorded anyway before the failure is accepted.
     */
    private fun submit(
        kind: String,
        command: JSONObject,
    ) {
        // These are the same guards as in `work`. They are checked before saving, so a refused
        // call leaves no pending reference behind.
        if (working || closed || !isCurrent()) return
        val scope = pendingKey()
        val key = command.getString("operationId")
        // The reference is kept first so an interrupted action can be reviewed instead of posted twice.
        val pendingSaved = try {
            pending.save(scope, kind, command)
            true
        } catch (error: Exception) {
            message(error.message ?: "The action reference could not be saved")
            false
        }
        if (!pendingSaved) {
            return
        }
        // The snapshot is deep-copied through its JSON text, so the background check compares
        // against the session as it was at submit time.
        val expected = JSONObject(activeSession!!.toString())
        work({
            checkScope(expected)
            try {
                dispatch(kind, command)
            } catch (error: Exception) {
                // A stored result for this `operationId` means the write landed despite the
                // exception. That result is then returned and shown as a normal completion.
                store.operationResult(key) ?: run {
                    // For an external refund already paid out, the reference is deliberately kept.
                    // The recovery page will then reappear and prevent a second refund to the
                    // customer.
                    if (kind == "REFUND" && command.optBoolean("paymentConfirmed")) {
                        throw IllegalStateException(
                            "The external refund was confirmed, but the local return was not recorded: ${error.message}. " +
                                "Its reference has been kept for reconciliation. Do not refund the customer again.",
                            error,
                        )
                    } else {
                        // Nothing was recorded, so the reference is cleared and the original error
                        // is rethrown to be shown as the message.
                        pending.clear(scope, key); throw error
                    }
                }
            }
        }) { result -> completed(kind, result, scope, key) }
    }

    /**
     * The saved result is shown with its reference, and the pending reference stays saved until
     * the user acknowledges it. Until then, reopening shows the recovery page and not a fresh
     * form.
     */
    private fun completed(
        kind: String,
        result: JSONObject,
        scope: String,
        key: String,
    ) {
        val layout = page("Action recorded")
        // A missing amount field makes `getLong` throw. Because this runs inside `done`, the user
        // gets the "check the saved record" message.
        val text = when (kind) {
            "BEGIN_SHIFT" -> "Cash shift opened with ${ui.money(
                result.getLong("opening_cents"),
            )}."
            "CLOSE_SHIFT" -> "Cash shift closed. Expected ${ui.money(
                result.getLong("expected_cents"),
            )}; counted ${ui.money(result.getLong("counted_cents"))}; variance ${ui.money(
                result.getLong("variance_cents"),
            )}."
            "REFUND" -> if (result.optString("payment_method", "CASH") == "CASH") {
                "Cash return recorded: ${ui.money(result.getLong(
                    "total_cents",
                ))}. Pay the customer only if you have not already handed over this refund. The original sale remains unchanged."
            } else {
                "${result.getString("payment_method")} return recorded: ${ui.money(
                    result.getLong("total_cents"),
                )}. You confirmed that the external refund was already completed. IVB has not sent another payment. The original sale remains unchanged."
            }
            else -> "Purchase received: ${ui.money(result.getLong(
                "total_cents",
            ))}. Stock and the accounting journal were saved."
        }
        ui.notice(layout, text)
        layout.addView(ui.text("Reference: $key", 14f))
        ui.notice(
            layout,
            "This is the saved result of the original action. Viewing it does not post it again. Acknowledge it before entering another action.",
        )
        // On acknowledgement the scope and the stored result are checked again before the
        // reference is cleared. If the result is gone, the reference is kept and an error is
        // shown.
        layout.addView(ui.button("Acknowledge saved result", true) {
            work({
                checkScope()
                if (store.operationResult(key) == null) error("The saved result is unavailable. Keep this reference for review.")
                pending.clear(scope, key)
            }) { loadMode() }
        })
    }

    /**
     * This offers three paths for an unfinished action. The user can check it and finish it with
     * the same command, or cancel it only when nothing was recorded. For a confirmed external
     * refund, the evidence can be handed to owner reconciliation.
     */
    private fun recover(saved: JSONObject) {
        val layout = page("Review an unfinished action")
        val command = saved.getJSONObject("command")
        val kind = saved.getString("kind")
        val key = command.getString("operationId")
        val scope = pendingKey()
        ui.notice(
            layout,
            "An earlier action still needs its result acknowledged. Checking its original reference avoids posting it twice.",
        )
        layout.addView(ui.text("Action: ${kind.replace('_', ' ')}\nReference: $key", 14f))
        // If the store already has a result for this `operationId`, it is shown. Otherwise the
        // user confirms sending the original command again, including its original `operationId`.
        layout.addView(ui.button("Check or finish the same action", true) {
            work({
                checkScope()
                store.operationResult(key)
            }) { result ->
                if (result != null) {
                    completed(kind, result, scope, key)
                } else {
                    confirm(
                        "Finish this saved action?",
                        "This uses the original amounts and selections. The action has not been recorded.",
                    ) {
                        // `submit` saves the same command under the same scope and key again
                        // before dispatching it.
                        submit(kind, command)
                    }
                }
            }
        })
        // Cancelling clears the reference only if the store has no result. If a result turns up,
        // it is shown as completed instead of being discarded.
        layout.addView(ui.button("Cancel only if nothing was recorded") {
            work({
                checkScope()
                val result = store.operationResult(key)
                // An external refund marked as paid but not recorded locally cannot be dropped.
                // The error leaves its reference in place.
                if (result == null && command.optBoolean("paymentConfirmed")) {
                    error("The external refund was confirmed. Preserve its reference until the owner reconciles it; do not refund again.")
                }
                if (result == null) pending.clear(scope, key)
                result
            }) { result ->
                if (result != null) completed(kind, result, scope, key) else loadMode()
            }
        })
        // Reconciliation is offered only for paid external refunds whose command carries the
        // previewed total.
        if (kind == "REFUND" && command.optBoolean("paymentConfirmed") &&
            command.has("expectedTotalCents")
        ) {
            ui.notice(
                layout,
                "External refund reference ${command.optString("paymentReference")} is retained. Do not refund again.",
                true,
            )
            layout.addView(ui.button("Keep refund evidence for owner reconciliation") {
                // Any earlier child screen is closed before a new one replaces it.
                reconciliation?.close()
                reconciliation = NativeExternalTenderScreen(
                    ui,
                    store,
                    executor,
                    { !closed && isCurrent() },
                    show,
                ) {
                    // Backing out of the child closes it and rebuilds this recovery page from the
                    // same saved record.
                    reconciliation?.close()
                    reconciliation = null
                    recover(saved)
                }.also {
                    // When capture's completion callback runs, the pending reference is cleared
                    // and the child is discarded. The user then returns to the mode page with a
                    // note that nothing was posted.
                    it.capture("REFUND", command) {
                        pending.clear(scope, key)
                        reconciliation?.close()
                        reconciliation = null
                        loadMode()
                        message("The external refund evidence is saved for owner reconciliation. No return or payment was posted by this action.")
                    }
                }
            })
        }
    }

    /**
     * Shifts are loaded on the executor. Each open shift is paired with its current expected-cash
     * breakdown, and each other shift is paired with null.
     */
    private fun loadShifts() {
        work({
            rows(store.shifts()).map { shift ->
                shift to
                    if (shift.getString("status") ==
                        "OPEN"
                    ) {
                        store.expectedCash(shift.getString("id"))
                    } else {
                        null
                    }
            }
        }) { shifts ->
            val layout = page("Cash shifts")
            ui.notice(
                layout,
                "Opening cash is a counted float. Expected cash includes cash sales, returns, purchases and customer receipts recorded in the cashier's active shift. Card and EFT records do not change the drawer. Counting differences remain visible.",
            )
            // The opening form appears only when the signed-in user has no open shift, so one
            // cashier cannot open a second shift from here.
            val own = shifts.firstOrNull { (shift, _) ->
                shift.getString("cashier_id") ==
                    activeSession!!.getString("user_id") &&
                    shift.getString("status") == "OPEN"
            }
            if (own == null) {
                val form = ui.card(layout, "Open your shift")
                val opening = ui.input(form, "Opening cash (R)", "0.00", "money")
                form.addView(ui.button("Open cash shift", true) {
                    // If `ui.cents` rejects the text, its message is shown and no dialog is
                    // opened.
                    runCatching { ui.cents(opening.text.toString()) }.fold({
                        confirm("Open cash shift?", "Opening cash: ${ui.money(it)}") {
                            submit(
                                "BEGIN_SHIFT",
                                JSONObject()
                                    .put("operationId", UUID.randomUUID().toString())
                                    .put("openingCents", it),
                            )
                        }
                    }, { message(it.message ?: "Check the amount") })
                })
            }
            // Only the first 30 shifts are shown, in the order the store returned them.
            shifts.take(30).forEach { (shift, expected) ->
                val card =
                    ui.card(
                        layout,
                        "${shift.getString("cashier_username")} · ${shift.getString(
                            "status",
                        ).lowercase()}",
                        shift.getString("created_at"),
                    )
                // Every open shift gets the breakdown and a close form, whoever its cashier is.
                // Other shifts show their stored totals.
                if (expected != null) {
                    card.addView(
                        ui.text(
                            "Opening ${ui.money(expected.getLong(
                                "opening_cents",
                            ))}\n" +
                                "Sales ${ui.money(expected.getLong("cash_sales_cents"))}\n" +
                                "Returns ${ui.money(expected.getLong("cash_refunds_cents"))}\n" +
                                "Cash purchases ${ui.money(expected.getLong(
                                    "cash_purchase_cents",
                                ))}\n" +
                                "Other cash receipts / payouts ${ui.money(expected.optLong(
                                    "domain_cash_cents",
                                ))}\n" +
                                "Expected ${ui.money(expected.getLong("expected_cents"))}",
                        ),
                    )
                    val counted = ui.input(card, "Cash counted (R)", "", "money")
                    card.addView(ui.button("Count and close shift", true) {
                        runCatching { ui.cents(counted.text.toString()) }.fold({
                            confirm(
                                "Close this cash shift?",
                                "Counted ${ui.money(it)}. Current expected cash is ${ui.money(expected.getLong("expected_cents"))}. The final variance is recalculated when closing.",
                            ) {
                                submit(
                                    "CLOSE_SHIFT",
                                    JSONObject()
                                        .put("operationId", UUID.randomUUID().toString())
                                        .put("shiftId", shift.getString("id"))
                                        .put("countedCents", it),
                                )
                            }
                        }, { message(it.message ?: "Check counted cash") })
                    })
                } else {
                    card.addView(
                        ui.text(
                            "Expected ${ui.money(shift.getLong("expected_cents"))} · Counted ${ui.money(
                                shift.getLong("counted_cents"),
                            )}\n" +
                                "Variance ${ui.money(shift.getLong("variance_cents"))}",
                        ),
                    )
                }
            }
            if (shifts.isEmpty()) layout.addView(ui.text("No cash shifts have been recorded in this branch."))
            ui.protectDraft(layout)
        }
    }

    /**
     * Active products, active suppliers and all purchases are loaded together on the executor, and
     * the page is built from all three lists.
     */
    private fun loadPurchases() {
        work({
            Triple(
                rows(store.records("inventory_items")).filter { it.getBoolean("active") },
                rows(store.records("suppliers")).filter { it.getBoolean("active") },
                rows(store.records("purchases")),
            )
        }) { (items, suppliers, purchases) ->
            val layout = page("Receive a purchase")
            ui.notice(
                layout,
                "Receive stock already delivered. Cash records payment from this business; credit records a supplier payable. Costs are gross; this workflow does not claim input VAT or settle a supplier account.",
            )
            if (items.isEmpty()) {
                ui.notice(layout, "Create a product in Stock before receiving a purchase.")
                // This returns from the `done` lambda, so the form and purchase history are
                // skipped and only the notices remain.
                return@work
            }
            val form = ui.card(layout, "Supplier delivery")
            // Option 0 means no supplier, and option i maps to `suppliers[i - 1]`.
            val supplier =
                ui.select(
                    form,
                    "Supplier",
                    listOf("No supplier · cash only") + suppliers.map { it.getString("name") },
                )
            val paymentMethod =
                ui.select(
                    form,
                    "Payment",
                    listOf(
                        "CASH · paid from business cash",
                        "CREDIT · amount owed to supplier",
                    ),
                )
            val reference = ui.input(form, "Supplier invoice or receipt reference")
            val product =
                ui.select(
                    form,
                    "Product",
                    items.map { "${it.getString("name")} · ${it.getString("sku")}" },
                )
            val quantity = ui.input(form, "Quantity received", "1", "quantity")
            // The first product's cost is used as the default, shown with two decimals. For
            // example, 1250 cents becomes "12.50".
            val unitCost =
                ui.input(
                    form,
                    "Unit cost including supplier tax (R)",
                    BigDecimal.valueOf(items[0].getLong("cost_cents"), 2).toPlainString(),
                    "money",
                )
            // Changing the product overwrites the unit cost with that product's stored cost,
            // replacing anything typed.
            product.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        unitCost.setText(BigDecimal.valueOf(items[position].getLong("cost_cents"), 2).toPlainString())
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            // Lines are keyed by item id, so adding a product again replaces its line in its
            // original position. Insertion order sets both the preview and the command order.
            val lines = linkedMapOf<String, JSONObject>()
            val preview = ui.column()
            form.addView(preview)
            form.addView(ui.button("Add or replace selected product") {
                runCatching {
                    val item = items[product.selectedItemPosition]
                    val requested = DomainRules.quantity(quantity.text.toString(), false)
                    // A product whose unit is "each" needs a whole quantity. For example, 3.00
                    // becomes 3 with scale 0 and is accepted, while 2.5 has scale 1 and is
                    // rejected.
                    require(item.getString("unit") != "each" || requested.stripTrailingZeros().scale() <= 0) { "Each products need a whole quantity" }
                    val cents = ui.cents(unitCost.text.toString())
                    // A line whose rounded total is under one cent is refused.
                    require(DomainRules.lineTotal(cents, requested) > 0L) { "The received line must total at least one cent" }
                    lines[item.getString("id")] =
                        JSONObject()
                            .put("itemId", item.getString("id"))
                            .put("quantity", DomainRules.quantityString(requested))
                            .put("unitCostCents", cents)
                    ui.markDraftChanged()
                    renderLines(preview, lines, items)
                }.onFailure { message(it.message ?: "Check the selected product") }
            })
            form.addView(ui.button("Receive this delivery", true) {
                runCatching {
                    require(lines.isNotEmpty()) { "Add a received product first" }
                    // The first payment option is CASH, and the second is CREDIT.
                    val method =
                        if (paymentMethod.selectedItemPosition ==
                            0
                        ) {
                            "CASH"
                        } else {
                            "CREDIT"
                        }
                    val supplierId =
                        if (supplier.selectedItemPosition ==
                            0
                        ) {
                            null
                        } else {
                            suppliers[supplier.selectedItemPosition - 1].getString("id")
                        }
                    // A credit purchase must name a supplier, because the amount is owed to
                    // someone.
                    require(method != "CREDIT" || supplierId != null) { "Choose a supplier for a credit purchase" }
                    val purchaseReference = DomainRules.text(reference.text.toString(), "Supplier reference", 160, true)
                    val array = JSONArray()
                    var total = 0L
                    lines.values.forEach { line ->
                        array.put(JSONObject(line.toString()))
                        // The total for the dialog title is recomputed from the stored quantity
                        // strings, the same way the preview computes it.
                        total = DomainRules.addMoney(
                            total,
                            DomainRules.lineTotal(
                                line.getLong("unitCostCents"),
                                DomainRules.quantity(line.get("quantity"), false),
                            ),
                        )
                    }
                    // The command carries lines but no total. `supplierId` is written as an
                    // explicit JSON null when there is no supplier.
                    val command =
                        JSONObject()
                            .put("operationId", UUID.randomUUID().toString())
                            .put("supplierId", supplierId ?: JSONObject.NULL)
                            .put("paymentMethod", method)
                            .put("reference", purchaseReference)
                            .put("lines", array)
                    confirm(
                        "Receive ${ui.money(total)}?",
                        "${lines.size} products will be added to stock. Payment: $method. Reference: $purchaseReference.",
                    ) { submit("PURCHASE", command) }
                }.onFailure { message(it.message ?: "Check the delivery") }
            })
            // This first render shows an empty list with a zero delivery total.
            renderLines(preview, lines, items)
            ui.protectDraft(layout)
            // Only the first 10 purchases are listed, in store order.
            purchases.take(10).forEach { purchase ->
                val card =
                    ui.card(
                        layout,
                        purchase.getString("reference"),
                        purchase.getString("created_at"),
                    )
                card.addView(
                    ui.text(
                        "${ui.money(purchase.getLong("total_cents"))} · ${purchase.getString("payment_method")} · received",
                    ),
                )
            }
        }
    }

    /**
     * The preview is rebuilt from scratch each time. Every line gets a remove button that deletes
     * it by item id and then redraws the preview.
     */
    private fun renderLines(
        preview: LinearLayout,
        lines: LinkedHashMap<String, JSONObject>,
        items: List<JSONObject>,
    ) {
        preview.removeAllViews()
        var total = 0L
        lines.values.forEach { line ->
            val item =
                items.first {
                    // `first` throws if no item matches. Lines are only ever built from this same
                    // items list.
                    it.getString("id") == line.getString("itemId")
                }
            val lineTotal = DomainRules.lineTotal(
                line.getLong("unitCostCents"),
                DomainRules.quantity(line.get("quantity"), false),
            )
            total = DomainRules.addMoney(total, lineTotal)
            preview.addView(
                ui.text(
                    "${item.getString("name")} · ${line.getString("quantity")} × ${ui.money(line.getLong(
                        "unitCostCents",
                    ))} = ${ui.money(lineTotal)}",
                    14f,
                ),
            )
            preview.addView(ui.button("Remove ${item.getString("name")}") {
                lines.remove(item.getString("id"))
                ui.markDraftChanged(); renderLines(preview, lines, items)
            })
        }
        preview.addView(ui.text("Delivery total ${ui.money(total)}", 18f, true))
    }

    /**
     * This works in two stages. With no sale chosen, it loads all orders for a picker. Otherwise
     * it loads that order and every refund item as history.
     */
    private fun loadRefund() {
        work({
            val requested = orderId
            if (requested == null) {
                Triple(null, rows(store.records("orders")), emptyList<JSONObject>())
            } else {
                Triple(store.record("orders", requested), emptyList<JSONObject>(), rows(store.records("refund_items")))
            }
        }) { (order, orders, history) ->
            val layout = page("Return items / refund")
            val selected = orderId
            if (selected == null) {
                ui.notice(layout, "Choose the original sale. A return uses its original price and tax. Cash refunds record a drawer payout; card and EFT refunds require confirmation of an already completed external refund.")
                orders.take(100).forEach { sale ->
                    layout.addView(ui.button("${sale.getString("order_number")} · ${ui.money(sale.getLong("total_cents"))}") {
                        // Picking a sale stores its id and runs the load again, which builds the
                        // return form for that sale.
                        orderId = sale.getString("id")
                        loadRefund()
                    })
                }
                if (orders.isEmpty()) {
                    layout.addView(ui.text("No recorded sales in this branch."))
                }
                return@work
            }
            if (order == null) {
                ui.notice(layout, "This sale was not found in this branch.", true)
                return@work
            }
            // An order without `payment_method` is treated as cash. Any other method takes the
            // external-refund path.
            val paymentMethod = order.optString("payment_method", "CASH")
            val isCashReturn = paymentMethod == "CASH"
            ui.notice(
                layout,
                "Original ${order.getString(
                    "order_number",
                )} · ${ui.money(order.getLong("total_cents"))}. Enter only the goods physically returned. The original sale stays unchanged.",
            )
            val form = ui.card(layout, "Returned goods")
            // Each line's returnable amount is its sold quantity minus the quantities of earlier
            // refund rows for that line id. For example, sold 5 with earlier returns of 2 and 1
            // leaves 2. Lines with nothing left get no input.
            val inputs =
                rows(order.getJSONArray("lines")).mapNotNull { line ->
                    val returned =
                        history
                            .filter { it.getString("original_line_id") == line.getString("id") }
                            .fold(BigDecimal.ZERO) { total, row ->
                                total.add(DomainRules.quantity(row.get("quantity")))
                            }
                    val remaining =
                        DomainRules.quantity(line.get("quantity"))
                            .subtract(returned)
                    if (remaining.signum() <=
                        0
                    ) {
                        null
                    } else {
                        line to
                            ui.input(
                                form,
                                "${line.getString("name")} · returnable ${DomainRules.quantityString(remaining)} ${line.getString("unit")}",
                                "0",
                                "quantity",
                            )
                    }
                }
            if (inputs.isEmpty()) {
                ui.notice(form, "All goods from this sale have already been returned.")
                return@work
            }
            val reason = ui.input(form, "Reason for the return", "")
            val restock =
                CheckBox(ui.context).apply {
                    text = "Returned goods are fit for sale and should go back into stock"
                    // Saving state is turned off, so Android does not restore an old tick into
                    // this view.
                    isSaveEnabled = false
                }
            form.addView(restock)
            ui.notice(
                form,
                "Leave this unchecked for damaged or spoiled goods. The refund is recorded without increasing sellable stock.",
            )
            // The reference field and the completion checkbox exist only for non-cash sales. The
            // review handler relies on that when it uses `!!` on them.
            val externalReference: EditText? =
                if (!isCashReturn) {
                    ui.input(
                        form,
                        "Completed ${paymentMethod.lowercase()} refund reference · 8–240 characters",
                    )
                } else {
                    null
                }
            externalReference?.isSaveEnabled = false
            val externalCompleted: CheckBox? =
                if (!isCashReturn) {
                    CheckBox(ui.context).apply {
                        text = "I checked that the refund was successfully completed externally."
                        form.addView(this)
                    }
                } else {
                    null
                }
            if (!isCashReturn) {
                ui.notice(
                    form,
                    "Complete the refund through the original terminal or bank first. Save its reference here; IVB does not initiate or independently verify it. Do not enter card details.",
                )
            }
            form.addView(
                ui.button(
                    if (isCashReturn) {
                        "Review cash refund"
                    } else {
                        "Review completed ${paymentMethod.lowercase()} refund"
                    },
                    true,
                ) {
                    runCatching {
                        val array = JSONArray()
                        var previewTotal = 0L
                        // Only lines with a non-zero quantity go into the command. Each such line
                        // must also produce at least one cent of refund.
                        inputs.forEach { (line, input) ->
                            val quantity = DomainRules.quantity(input.text.toString())
                            if (quantity.signum() != 0) {
                                require(line.getString("unit") != "each" || quantity.stripTrailingZeros().scale() <= 0) { "Each products need a whole return quantity" }
                                val prior = history.filter { it.getString("original_line_id") == line.getString("id") }
                                // `previousTotal` is the cents already refunded on this line,
                                // taken from the earlier refund rows of the history.
                                val previousTotal = prior.sumOf { it.getLong("line_total_cents") }
                                val lineTotal = line.getLong("line_total_cents")
                                val originalQuantity = DomainRules.quantity(line.get("quantity"), false)
                                val returnedQuantity = prior.fold(BigDecimal.ZERO) { quantitySoFar, row -> quantitySoFar.add(DomainRules.quantity(row.get("quantity"))) }
                                // Refund the cumulative allocation for everything returned so far, minus what was already refunded.
                                val lineRefund = DomainRules.cumulativeAllocation(lineTotal, originalQuantity, returnedQuantity.add(quantity)) - previousTotal
                                // A tiny partial return whose rounded share adds no cent is
                                // refused until it is combined into a larger quantity.
                                require(lineRefund > 0L) { "Combine the return quantity so its refund is at least one cent" }
                                previewTotal = DomainRules.addMoney(previewTotal, lineRefund)
                                array.put(
                                    JSONObject()
                                        .put("lineId", line.getString("id"))
                                        .put("quantity", DomainRules.quantityString(quantity)),
                                )
                            }
                        }
                        require(array.length() > 0) { "Enter the quantity being returned" }
                        val returnReason = DomainRules.text(reason.text.toString(), "Refund reason", 500, true)
                        // This minimum applies to the text that `DomainRules.text` returns, not to
                        // the raw input.
                        require(returnReason.length >= 5) { "Describe the return in at least five characters" }
                        val command =
                            JSONObject()
                                .put("operationId", UUID.randomUUID().toString())
                                .put("orderId", order.getString("id"))
                                .put("reason", returnReason)
                                .put("lines", array)
                                .put("restock", restock.isChecked)
                                .put("expectedTotalCents", previewTotal)
                        // For card and EFT sales, the completion box must be ticked and the
                        // reference must pass `NativeTenderRules.reference`. `paymentConfirmed`
                        // then makes `submit` and the recovery page keep the reference if the
                        // local write fails.
                        if (!isCashReturn) {
                            require(externalCompleted!!.isChecked) {
                                "Check that the external refund completed before recording it."
                            }
                            command
                                .put(
                                    "paymentReference",
                                    NativeTenderRules.reference(externalReference!!.text.toString()),
                                ).put("paymentConfirmed", true)
                        }
                        // The confirm text depends on the restock choice, because unchecked goods
                        // are refunded without adding sellable stock.
                        val restockCopy = if (restock.isChecked) "Returned goods will be added back to sellable stock." else "Sellable stock will not increase."
                        confirm(
                            if (isCashReturn) {
                                "Confirm cash payout ${ui.money(previewTotal)}?"
                            } else {
                                "Record completed $paymentMethod refund of ${ui.money(previewTotal)}?"
                            },
                            if (isCashReturn) {
                                "$restockCopy The refund and reversal journal will be recorded together. This records a physical cash return; it does not send an online payment."
                            } else {
                                "$restockCopy The refund reference and reversal journal will be recorded together. You confirmed the external refund was already paid; this action will not send a payment."
                            },
                        ) { submit("REFUND", command) }
                    }.onFailure { message(it.message ?: "Check the returned quantities") }
                },
            )
            ui.protectDraft(layout)
        }
    }
}
