/*
 * Runs the stock count and branch-transfer screens. open checks the signed-in session and the
 * inventory permission, then shows either a recovery page for a saved operation or the page for
 * the chosen mode. Every page is built through page, which bumps generation, so results of
 * background work started for an earlier page, or after close, are dropped when they arrive. Store
 * calls run on the executor through work, which allows one action at a time and delivers results
 * on the main thread. A count or transfer command is saved in pending before dispatch and is
 * cleared once its committed result is acknowledged, or once the store confirms no result exists
 * for its operationId.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * isCurrent tells whether this screen is still the one the host shows, show replaces the displayed
 * view, and onBack leaves the screen.
 */
class NativeStockScreen(
    private val ui: NativeUi, private val store: NativeStore, private val executor: Executor,
    private val isCurrent: () -> Boolean, private val show: (View) -> Unit, private val onBack: () -> Unit
) {
    /**
     * Results from the executor are posted through this handler so that views and state change
     * only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Saved commands are kept in a private preferences file named native_stock_pending, through
     * NativePendingReference.
     */
    private val pending = NativePendingReference(
        ui.context.getSharedPreferences("native_stock_pending", Context.MODE_PRIVATE)
    )
    /**
     * Either "stocktake" or "transfer". Set by open and read by load and completed to pick pages
     * and button labels.
     */
    private var mode = "stocktake"
    private var session: JSONObject? = null
    /**
     * Ticket counter: work and confirm capture it, and open, page and close bump it, so any
     * captured value stops matching.
     */
    private var generation = 0
    /**
     * True while one background action is in flight. It blocks new work, confirm, submit, open and
     * the Back button.
     */
    private var working = false
    private var closed = false
    /**
     * Root column of the current page, which work disables and re-enables as a whole.
     */
    private var body: LinearLayout? = null

    /**
     * A captured ticket stays valid only while the screen is open, no new page has been built
     * since it was taken, and the host still shows this screen.
     */
    private fun valid(ticket: Int) = !closed && ticket == generation && isCurrent()

    fun isBusy(): Boolean = working

    /**
     * Bumping generation here makes any in-flight result be discarded. working is not reset here;
     * the posted completion in work resets it.
     */
    fun close() {
        generation++
        closed = true
        body = null
        session = null
    }

    /**
     * Any mode other than the two known ones throws IllegalArgumentException. A call made while an
     * action runs does nothing.
     */
    fun open(mode: String) {
        require(mode in setOf("stocktake", "transfer"))
        if (working) return
        this.mode = mode
        closed = false
        generation += 1
        page(if (mode == "stocktake") "Count stock" else "Transfer stock")
        work({
            val current = store.session() ?: error("Sign in first")
            DomainRules.requirePermission(current.getString("role"), "inventory")
            current
        }) { current ->
            session = current
            // A saved command for this profile, branch and user takes priority over the normal
            // page, so it cannot be forgotten.
            val saved = pending.read(pendingKey())
            if (saved != null) recovery(saved) else load()
        }
    }

    /**
     * Each new page bumps generation, so results and open confirmation dialogs from the previous
     * page no longer apply. clearDraft runs before the new column is shown.
     */
    private fun page(title: String): LinearLayout {
        generation += 1
        ui.clearDraft()
        return ui.column(16).also { parent ->
            body = parent
            // Back does nothing while an action is running.
            parent.addView(ui.button("‹ Back") { if (!working) ui.navigate(onBack) })
            parent.addView(ui.heading(title))
            show(ui.scroll(parent))
        }
    }

    /**
     * Recurses through every nested ViewGroup, so inputs inside cards are toggled as well.
     */
    private fun enable(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) enable(view.getChildAt(index), enabled)
        }
    }

    /**
     * Dialogs are suppressed once the screen is closed or hidden.
     */
    private fun message(text: String) {
        if (!closed && isCurrent()) {
            AlertDialog.Builder(ui.context).setTitle("WelriRo").setMessage(text)
                .setPositiveButton("OK", null).show()
        }
    }

    private fun confirm(title: String, text: String, action: () -> Unit) {
        // The dialog captures generation when it opens. Confirm runs the action only if the same
        // page is still shown and no action is running. Exceptions from the action become a
        // message.
        if (working || closed || !isCurrent()) return
        val ticket = generation
        AlertDialog.Builder(ui.context).setTitle(title).setMessage(text)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Confirm") { _, _ ->
                if (valid(ticket) && !working) runCatching(action).onFailure { message(it.message ?: "Check the stock details") }
            }.show()
    }

    private fun <T> work(action: () -> T, done: (T) -> Unit) {
        // Returns silently while busy, closed or hidden, so a double tap cannot start a second
        // action.
        if (working || closed || !isCurrent()) return
        working = true
        // Controls are disabled recursively while work runs, and re-enabled when it ends.
        body?.let { enable(it, false) }
        val ticket = generation
        executor.execute {
            val result = runCatching(action)
            main.post {
                // The action has ended, so the next one may start and the controls come back even
                // when its result is for a page that has since been replaced, closed or hidden;
                // such a result is then dropped.
                working = false
                body?.let { enable(it, true) }
                if (!valid(ticket)) return@post
                // A failure inside done gets its own message because the store action itself
                // succeeded, and repeating it blindly could post stock twice.
                result.onSuccess { runCatching { done(it) }.onFailure {
                    message("The action finished, but its result could not be displayed. Check stock history before trying again.")
                } }.onFailure { message(it.message ?: "The stock action could not be completed") }
            }
        }
    }

    /**
     * getJSONObject throws if any element is not an object.
     */
    private fun rows(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    /**
     * For example, profile p1, branch b2 and user u3 give the key "p1:b2:u3", so a saved command
     * is only offered back to the same login in the same branch.
     */
    private fun pendingKey(): String {
        val current = session ?: error("Sign in first")
        return current.getString("profile_id") + ":" + current.getString("branch_id") + ":" + current.getString("user_id")
    }

    /**
     * Runs on the executor before each store action. Any change in profile, branch, user or role
     * between the cached and live session makes the action fail before stock is read or changed.
     */
    private fun checkScope() {
        val current = session ?: error("This screen is no longer active")
        val live = store.session() ?: error("Sign in again")
        listOf("profile_id", "branch_id", "user_id", "role").forEach { key ->
            require(current.getString(key) == live.getString(key)) { "Business, branch or login changed. Reopen this stock screen" }
        }
    }

    private fun load() {
        if (mode == "stocktake") loadCount() else chooseTransferBranch()
    }

    /**
     * Any kind other than STOCKTAKE or TRANSFER throws.
     */
    private fun dispatch(kind: String, command: JSONObject): JSONObject = when (kind) {
        "STOCKTAKE" -> store.finaliseStocktake(command)
        "TRANSFER" -> store.transferStock(command)
        else -> error("Unsupported stock action")
    }

    private fun submit(kind: String, command: JSONObject) {
        if (working || closed || !isCurrent()) return
        val key = pendingKey()
        // Saving before dispatch leaves a reference behind if the call's outcome is lost. A
        // checkScope failure happens before the try, so the saved reference is kept in that case.
        pending.save(key, kind, command)
        work({
            checkScope()
            // When dispatch throws, the store is asked whether this operationId committed anyway.
            // If it did, that result is shown as a success. If not, the reference is cleared and
            // the original exception is rethrown for the message.
            try {
                dispatch(kind, command)
            } catch (e: Exception) {
                store.operationResult(command.getString("operationId"))
                    ?: run {
                        pending.clear(key, command.getString("operationId"))
                        throw e
                    }
            }
        }) { result -> completed(kind, result, key to command.getString("operationId")) }
    }

    /**
     * Offers three ways forward for a saved command: look up its result, resend it unchanged, or
     * discard it.
     */
    private fun recovery(saved: JSONObject) {
        val parent = page("Check the previous stock action")
        val kind = saved.getString("kind")
        val command = saved.getJSONObject("command")
        val id = command.getString("operationId")
        val key = pendingKey()
        ui.notice(
            parent,
            "Check this saved reference before starting another stock action. " +
                "A completed transfer or count must not be entered twice.",
            danger = true
        )
        parent.addView(ui.text("Reference: $id", 14f))
        parent.addView(ui.button("Check saved stock operation", primary = true) {
            work({
                checkScope()
                // A committed result goes to completed with the key and id, so the user must
                // acknowledge it before pending is cleared.
                store.operationResult(id)
            }) { result ->
                if (result != null) completed(kind, result, key to id)
                else message("No committed result exists for this reference. Retry its original details or clear the unposted reference.")
            }
        })
        parent.addView(ui.button("Retry original stock operation") {
            // submit saves the same command again and reuses its operationId.
            confirm(
                "Retry original details?",
                "The same reference will be reused. A completed action cannot move stock twice."
            ) { submit(kind, command) }
        })
        parent.addView(ui.button("Clear unposted reference") {
            work({
                checkScope()
                // The store is checked first, so a committed reference is shown instead of being
                // cleared. return@work leaves the action lambda with that result.
                store.operationResult(id)?.also { return@work it }
                pending.clear(key, id)
                null
            }) { result -> if (result != null) completed(kind, result, key to id) else load() }
        })
    }

    /**
     * Only active products without batch tracking or packaging can be counted here.
     */
    private fun loadCount() {
        val panel = page("Count current branch stock")
        ui.notice(panel, "Enter quantities you physically counted. Leave other products blank. A product changed by a sale, receipt or edit must be reloaded and counted again.")
        work({
            checkScope()
            store.records("inventory_items") to store.records("stocktakes")
        }) { (items, counts) ->
            val products = rows(items).filter { item ->
                item.optBoolean("active") && !item.optBoolean("batch_tracked") &&
                    !item.optBoolean("packaging_enabled") && !item.has("packaging_units")
            }
            if (products.isEmpty()) {
                ui.notice(panel, "Add ordinary products to this branch before counting stock."); return@work
            }
            val name = ui.input(panel, "Stocktake name / reason", "Branch stocktake")
            val fields = products.map { item ->
                val block = ui.card(panel, item.getString("name"), item.getString("sku"))
                block.addView(ui.text(
                    "Expected: ${item.getString("stock_quantity")} ${item.getString("unit")}", 14f
                ))
                item to ui.input(block, "Counted quantity · ${item.getString("name")}", "", "quantity")
            }
            // One operationId per rendered form: reviewing again reuses it, while Reload builds a
            // new page and a new id.
            val operation = "stocktake-${UUID.randomUUID()}"
            panel.addView(ui.button("Review stock count", primary = true) {
                runCatching {
                    val counts = JSONArray(); val summary = mutableListOf<String>()
                    fields.forEach { (item, field) ->
                        val text = field.text.toString().trim(); if (text.isEmpty()) return@forEach
                        val quantity = DomainRules.quantity(text)
                        NativeStockRules.wholeUnits(item.getString("unit"), quantity)
                        counts.put(JSONObject().put("itemId", item.getString("id"))
                            .put("expectedVersion", item.getLong("version"))
                            .put("counted", DomainRules.quantityString(quantity)))
                        // Variance is counted minus expected. Counted 12 against expected 10 gives
                        // 2, shown with a leading "+". Zero and negative values get no added sign.
                        val variance = quantity - DomainRules.quantity(item.get("stock_quantity"))
                        summary += "${item.getString("name")}: ${DomainRules.quantityString(quantity)} " +
                            "(change ${if (variance.signum() > 0) "+" else ""}${DomainRules.quantityString(variance)})"
                    }
                    val draft = JSONObject().put("operationId", operation).put("name", name.text.toString())
                        .put("counts", counts)
                    val command = NativeStockRules.stocktakeCommand(draft)
                    // At most 12 lines are listed. With 15 counted products the dialog shows 12
                    // lines and "…and 3 more products".
                    confirm(
                        "Finalise this stock count?",
                        summary.take(12).joinToString("\n") +
                            if (summary.size > 12) "\n…and ${summary.size - 12} more products" else ""
                    ) { submit("STOCKTAKE", command) }
                }.onFailure { message(it.message ?: "Check the count quantities") }
            })
            panel.addView(ui.button("Reload current stock") { ui.navigate { loadCount() } })
            history(panel, "Previous finalised counts", rows(counts), "STOCKTAKE")
            // protectDraft is applied only after all fields exist.
            ui.protectDraft(panel)
        }
    }

    private fun chooseTransferBranch() {
        val panel = page("Transfer between branches")
        ui.notice(
            panel,
            "This moves stock immediately from your current branch to the destination. " +
                "Use it when the physical transfer is ready to be recorded. " +
                "Both branches must be assigned to your login."
        )
        work({
            checkScope()
            store.branches() to store.records("branch_transfers")
        }) { (branches, transfers) ->
            val destinations = rows(branches).filter { it.getString("id") != session!!.getString("branch_id") }
            if (destinations.isEmpty()) {
                ui.notice(panel, "There are no other assigned branches. An owner can create a branch and grant access.")
            } else {
                val spinner = ui.select(panel, "Destination branch", destinations.map { it.getString("name") })
                panel.addView(ui.button("Choose transfer product", primary = true) {
                    // The spinner was built from destinations in the same order, so its position
                    // indexes that list.
                    transferForm(destinations[spinner.selectedItemPosition])
                })
            }
            history(panel, "Transfers sent from this branch", rows(transfers), "TRANSFER")
        }
    }

    private fun transferForm(destination: JSONObject) {
        val panel = page("Transfer to ${destination.getString("name")}")
        work({
            checkScope()
            store.records("inventory_items") to store.stockBranchProducts(destination.getString("id"))
        }) { (items, destinationItems) ->
            val products = rows(items).filter {
                // A non-blank SKU is required because the destination product is matched by SKU.
                it.optBoolean("active") && it.optString("sku").isNotBlank() &&
                    !it.optBoolean("batch_tracked") && !it.optBoolean("packaging_enabled") && !it.has("packaging_units")
            }
            if (products.isEmpty()) {
                ui.notice(panel, "Add active products with SKUs in the current branch first."); return@work
            }
            val picker = ui.select(panel, "Product to transfer", products.map { "${it.getString("name")} · ${it.getString("sku")}" })
            val stockDetails = ui.text("")
            panel.addView(stockDetails)

            fun showStockDetails() {
                val selectedProduct = products[picker.selectedItemPosition]
                // Matching ignores case. singleOrNull gives null both when no destination product
                // matches and when several do, and null is shown as a new product to be created.
                val matchingDestinationItem = rows(destinationItems).singleOrNull { it.getString("sku").equals(selectedProduct.getString("sku"), true) }
                val available = selectedProduct.getString("stock_quantity")
                val sourceUnit = selectedProduct.getString("unit")
                val destStock = if (matchingDestinationItem == null) {
                    "A new matching product will be created in ${destination.getString("name")}."
                } else {
                    "Destination stock: ${matchingDestinationItem.getString("stock_quantity")} ${matchingDestinationItem.getString("unit")}"
                }
                stockDetails.text = "Available here: $available $sourceUnit\n$destStock"
            }
            // The details text is refreshed whenever the selected product changes.
            picker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selected: View?, position: Int, id: Long) = showStockDetails()
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            showStockDetails()
            val quantity = ui.input(panel, "Quantity to transfer", "", "quantity")
            val reason = ui.input(panel, "Transfer reason", "Branch replenishment")
            // One operationId per rendered form, as in the count page.
            val operation = "transfer-${UUID.randomUUID()}"
            ui.notice(
                panel,
                "Source and destination must have matching SKU, unit and VAT category. " +
                    "Lots and linked packages must be handled on the existing shop host."
            )
            panel.addView(ui.button("Review stock transfer", primary = true) {
                runCatching {
                    val source = products[picker.selectedItemPosition]
                    // The match is looked up again at review time so the command uses the product
                    // selected at that moment.
                    val destinationItem = rows(destinationItems).singleOrNull { it.getString("sku").equals(source.getString("sku"), true) }
                    val amount = DomainRules.quantity(quantity.text.toString().trim(), false)
                    NativeStockRules.wholeUnits(source.getString("unit"), amount)
                    // Compared against the stock loaded with this page. The loaded version numbers
                    // travel with the command as expectedSourceVersion and
                    // expectedDestinationVersion.
                    require(amount <= DomainRules.quantity(source.get("stock_quantity"))) { "Quantity exceeds available source stock" }
                    val draft = JSONObject().put("operationId", operation)
                        .put("sourceItemId", source.getString("id"))
                        .put("expectedSourceVersion", source.getLong("version"))
                        .put("destinationBranchId", destination.getString("id"))
                        .put("destinationItemId", destinationItem?.getString("id") ?: JSONObject.NULL)
                        .put("expectedDestinationVersion", destinationItem?.getLong("version") ?: JSONObject.NULL)
                        .put("quantity", DomainRules.quantityString(amount))
                        .put("reason", reason.text.toString())
                    val command = NativeStockRules.transferCommand(draft)
                    confirm(
                        "Complete this stock transfer?",
                        "Move ${DomainRules.quantityString(amount)} ${source.getString("unit")} of " +
                            "${source.getString("name")} to ${destination.getString("name")}. " +
                            "Both branches will update together."
                    ) { submit("TRANSFER", command) }
                }.onFailure { message(it.message ?: "Check transfer details") }
            })
            panel.addView(ui.button("Reload current stock") { ui.navigate { transferForm(destination) } })
            panel.addView(ui.button("Choose a different branch") { ui.navigate { chooseTransferBranch() } })
            ui.protectDraft(panel)
        }
    }

    /**
     * Nothing is added when there are no records. Only the first ten in the given order are
     * listed, and a stocktake label uses the first ten characters of created_at.
     */
    private fun history(container: LinearLayout, title: String, records: List<JSONObject>, kind: String) {
        if (records.isEmpty()) return
        val box = ui.card(container, title)
        records.take(10).forEach { record ->
            val label = if (kind == "STOCKTAKE") "${record.getString("name")} · ${record.getString("created_at").take(10)}"
            else "${record.getString("item_name")} · ${record.getString("quantity")}"
            // Opening a history entry calls completed without a pending reference, so it shows
            // only the view-only result.
            box.addView(ui.button(label) { ui.navigate { completed(kind, record) } })
        }
        if (records.size > 10) box.addView(ui.label("Showing the latest 10. Full history remains in the encrypted business backup."))
    }

    /**
     * pendingReference pairs the pending key with the operationId. When it is present, the page
     * requires acknowledgement instead of offering a new action.
     */
    private fun completed(
        kind: String,
        result: JSONObject,
        pendingReference: Pair<String, String>? = null
    ) {
        val panel = page(if (kind == "STOCKTAKE") "Stock count finalised" else "Stock transfer completed")
        if (kind == "STOCKTAKE") {
            panel.addView(ui.text(result.getString("name"), 20f, true))
            val counts = result.getJSONArray("counts")
            rows(counts).forEach { count ->
                ui.card(panel, count.getString("name"), "Counted ${count.getString("counted")} " +
                    "${count.getString("unit")} · previous ${count.getString("expected")} · " +
                    "change ${count.getString("variance")}")
            }
        } else {
            ui.card(panel, result.getString("item_name"), "Transferred ${result.getString("quantity")} ${result.getString("unit")}")
            panel.addView(ui.text(
                "Source balance: ${result.getString("source_after")}\n" +
                    "Destination balance: ${result.getString("destination_after")}"
            ))
        }
        // reference and created_at are read from the result for both kinds.
        panel.addView(ui.label("Reference: ${result.getString("reference")}"))
        panel.addView(ui.label(result.getString("created_at")))
        if (pendingReference != null) {
            ui.notice(
                panel,
                "This is the saved result. Acknowledge it before starting another stock action. " +
                    "Viewing it never transfers or counts stock again."
            )
            panel.addView(ui.button("Acknowledge saved result", primary = true) {
                // The result is fetched again before clearing. If it is missing, the error keeps
                // the saved reference in pending.
                work({
                    checkScope()
                    store.operationResult(pendingReference.second)
                        ?: error("The saved result is unavailable. Keep this reference for review.")
                    pending.clear(pendingReference.first, pendingReference.second)
                }) { load() }
            })
        } else {
            // load rebuilds the form for the current mode, which also creates a new operationId.
            panel.addView(ui.button(
                if (mode == "stocktake") "Start another stock count" else "Start another transfer",
                primary = true
            ) { load() })
        }
        panel.addView(ui.button("Back to workspace") { ui.navigate(onBack) })
    }
}
