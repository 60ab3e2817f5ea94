/*
 * Drives a restaurant service screen on Android that reads tables, orders, kitchen tickets,
 * deliveries, recipes and payments from a paired shop host and sends guarded commands back to it.
 * Network work runs on the supplied executor, and its results are posted to a main-thread handler.
 * There a generation ticket drops any result from an operation that has been superseded, closed or
 * taken off screen. load() fetches and checks the host's restaurant data, then render() picks the
 * driver, kitchen, order or floor view. Forms collect input and pass it to mutate(), which wraps
 * it in a nativeCommand call and reloads afterwards. A busy flag keeps one request in flight,
 * autoRefresh lets a 15-second timer reload only while no form is open, and an unconfirmed pending
 * operation blocks new edits until it is checked.
 */
package com.welriro.nativeapp

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.math.BigDecimal
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * isCurrent reports whether this screen is still the one on display, show replaces the visible
 * content, and onBack runs after close() when the user leaves with Back.
 */
internal class NativeRestaurantScreen(
    internal val ui: NativeUi,
    private val client: NativeBusinessClient,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit
) {
    /**
     * All view work and ticket checks happen on the main looper. Background results reach the
     * screen only through posts to this handler, and close() clears every callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by close(). After that, load, request, readForm and the refresher return early and
     * current() rejects every ticket.
     */
    private var closed = false
    /**
     * True from the start of a background job until its result is handled on the main thread.
     * While it is set, requests and read forms are refused, the refresher skips reloading, and
     * Back and Cancel are ignored.
     */
    internal var busy = false
    private var foreground = false
    private var needsRefresh = false
    private var refreshStarted = false
    /**
     * Raised by every load, request, read form, receipt and close. Each background job keeps the
     * value it took and applies its result only if that value is still the latest. For example, a
     * load holding ticket 4 is discarded once a request has raised the counter to 5.
     */
    internal var generation = 0L
    /**
     * Lets the 15-second timer and a return to the foreground reload. render() and request()
     * switch it on, and form() and readForm() switch it off, so a periodic reload cannot replace a
     * form the user is filling in.
     */
    private var autoRefresh = false
    /**
     * Login and pairing scope captured by the last successful load. request and readForm compare
     * it with the live scope and refuse to run if it has changed.
     */
    private var scope = ""
    /**
     * Holds the last snapshot or driver view from the host. It stays empty until the first load
     * succeeds, and setForeground uses that to tell that an initial load is still owed.
     */
    private var state = JSONObject()
    private var business = JSONObject()
    private var catalogue = JSONArray()
    /**
     * Operations the client reports as sent without a confirmed result. While this is non-empty,
     * most editing actions are hidden and the recovery card is shown.
     */
    private var pending = JSONArray()
    /**
     * Id of the order whose ticket is open; null shows the floor plan. load clears it when the
     * order is no longer in the new snapshot.
     */
    private var selected: String? = null
    /**
     * When true, the kitchen ticket view replaces tables and orders. load forces it on whenever
     * the snapshot has no menu.
     */
    private var kitchen = false

    private val refresher = object : Runnable {
        override fun run() {
            // Stops rescheduling once the screen is closed, backgrounded or replaced.
            // setForeground or open starts the timer again.
            if (closed || !foreground || !isCurrent()) return
            // While a form is open or a request is in flight, the reload is skipped but the timer
            // keeps running.
            if (autoRefresh && !busy) load()
            handler.postDelayed(this, 15_000L)
        }
    }

    val isBusy: Boolean get() = busy
    /**
     * Leaving the foreground records that a reload is owed. The timer is always cancelled first,
     * so at most one copy is queued. On return, the owed reload runs only if nothing is busy and
     * either auto-refresh is on or no snapshot has loaded yet. With a form open, the reload stays
     * owed and the form is kept.
     */
    fun setForeground(value: Boolean) { if (foreground && !value) needsRefresh = true; foreground = value; handler.removeCallbacks(refresher); if (value && !closed) {
        handler.postDelayed(refresher, 15_000L)
        if (needsRefresh && !busy && (autoRefresh || state.length() == 0)) { needsRefresh = false; load() }
    } }
    /**
     * Raising the generation invalidates the ticket of every in-flight job, so results that arrive
     * later are dropped.
     */
    fun close() { closed = true; generation++; handler.removeCallbacksAndMessages(null) }
    /**
     * A posted result is applied only if the screen is open, still on display, and its ticket
     * matches the latest generation.
     */
    internal fun current(ticket: Long) = !closed && isCurrent() && ticket == generation

    /**
     * Starts every view: clears the current draft, then adds Back, the title and a subtitle. Back
     * does nothing while a request is in flight; otherwise it closes this screen before calling
     * onBack.
     */
    private fun base(title: String): LinearLayout = ui.column(18).apply {
        ui.clearDraft()
        addView(ui.button("Back") { if (!busy) ui.navigate { close(); onBack() } })
        addView(ui.heading(title))
        addView(ui.text("Connected restaurant · Native Android", 13f, false, ui.muted))
    }

    /**
     * Registers the finished body with draft protection before showing it inside a scroll view.
     */
    private fun showBody(body: LinearLayout) { ui.protectDraft(body); show(ui.scroll(body)) }

    /**
     * The content description joins title and identity, e.g. "Mark served · Table 4". This lets
     * accessibility services tell apart identical buttons on different cards.
     */
    private fun actionButton(title: String, identity: String, primary: Boolean = false, action: () -> Unit): Button =
        ui.button(title, primary, action).apply {
            contentDescription = "$title · $identity"
        }

    /**
     * Empty error line placed under a form. The polite live region makes accessibility services
     * announce the message when a validation failure sets its text.
     */
    private fun errorText() = ui.text("", 14f, false, ui.error).apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * Returns false when there is no session, so every permission-gated action is hidden until
     * someone is logged in.
     */
    private fun can(permission: String) = client.session()?.let { NativeRestaurantProtocol.allows(it, permission) } ?: false
    /**
     * Falls back to ZAR when the business has no currency or a blank one.
     */
    private fun currency() = business.optString("currency").ifBlank { "ZAR" }
    /**
     * ZAR goes through the shared formatter. Any other currency is shown as its code followed by
     * the cents scaled to two decimals, e.g. USD with 1234 cents gives "USD 12.34".
     */
    internal fun money(cents: Long) = if (currency() == "ZAR") ui.money(cents) else "${currency()} ${BigDecimal.valueOf(cents, 2).toPlainString()}"
    /**
     * Dine-in orders are named by their table. Other orders show the mode in lower case, with
     * underscores as spaces, plus the customer, e.g. TAKEAWAY for customer C1 becomes "takeaway ·
     * C1".
     */
    private fun label(order: JSONObject) = if (order.optString("mode") == "DINE_IN") "Table ${order.optString("table")}" else "${order.optString("mode").lowercase().replace('_', ' ')} · ${order.optString("customer")}"

    /**
     * Orders come from the loaded state, so every view built from them shows the snapshot of the
     * last load.
     */
    private fun orders() = NativeRestaurantProtocol.objects(state.optJSONArray("orders"))
    /**
     * Throws when the order is missing. render() catches this and shows the failure view with a
     * reload button.
     */
    private fun order(id: String) = orders().firstOrNull { it.optString("id") == id } ?: throw IllegalArgumentException("Order not found. Refresh the restaurant.")

    /**
     * Restarts the refresh timer from now (only while in the foreground) and loads immediately.
     */
    fun open() {
        refreshStarted = true
        handler.removeCallbacks(refresher)
        if (foreground) handler.postDelayed(refresher, 15_000L)
        load()
    }

    /**
     * Reads the whole restaurant state off the main thread and commits it in one step. While the
     * screen is in the background, the load is only marked as owed.
     */
    private fun load() {
        if (closed || !isCurrent()) return
        if (!foreground) { needsRefresh = true; return }
        // Takes a new ticket, so any older job still running can no longer apply its result.
        busy = true; val ticket = ++generation
        // The loading notice replaces whatever was shown, including any open form.
        showBody(base("Restaurant service").apply { ui.notice(this, "Loading current tables and tickets…") })
        executor.execute {
            try {
                // Scope is read before any data and again after the last read. A login or pairing
                // switch part way through therefore cannot mix records from two shops.
                val observedScope = NativeSpecialistProtocol.scope(client.pairing(), client.session())
                client.status()
                val nextBusiness = client.businessInfo()
                // A business whose industry is not restaurant is rejected before any restaurant
                // data is read.
                if (nextBusiness.getString("industry") != "restaurant") {
                    throw IllegalArgumentException("Choose a restaurant business on the host.")
                }
                val info = client.serviceRead("IVRestaurant", "nativeInfo", JSONArray())
                    .getJSONObject("result")
                val schemaVersion = info.optInt("schemaVersion")
                val adapterVersion = info.optString("adapterVersion")
                // The host must report schema 1, this exact adapter version, the expected kind,
                // and all three atomic guard features. Any mismatch stops the screen before a
                // single command is sent.
                if (schemaVersion != 1 || adapterVersion != "2026.10.23-2" ||
                    info.optString("kind") != "ivb.native.restaurant" ||
                    !info.optBoolean("atomicExpectedOrder") ||
                    !info.optBoolean("atomicMergeTarget") ||
                    !info.optBoolean("atomicApprovedPrices")) {
                    throw IllegalArgumentException("Update the shop host with the native restaurant adapter before using this screen.")
                }
                // A login that may drive but can neither take orders nor sell gets the staff view,
                // flagged native_driver_view so render shows deliveries. Every other login gets
                // the full snapshot, which is validated against the pairing.
                val nextState = if (can("restaurant.drive") &&
                    !can("restaurant.order") && !can("pos.sell")) {
                    client.serviceRead("IVRestaurant", "staffView", JSONArray())
                        .getJSONObject("result").put("native_driver_view", true)
                } else {
                    client.serviceRead("IVRestaurant", "snapshot", JSONArray())
                        .getJSONObject("result").let {
                        // The pairing is asserted non-null here; validateSnapshot checks the
                        // snapshot against it.
                        NativeRestaurantProtocol.validateSnapshot(it, client.pairing()!!)
                    }
                }
                // The catalogue is only needed for ordering and menu setup, so it is skipped when
                // the state has no menu.
                val nextCatalogue = if (nextState.has("menu")) {
                    client.serviceRead("IVRestaurant", "catalogue", JSONArray()).getJSONArray("result")
                } else JSONArray()
                val stableScope = NativeSpecialistProtocol.scope(client.pairing(), client.session())
                // The second scope read must match the first; otherwise everything read in between
                // is thrown away.
                if (observedScope != stableScope) throw IllegalStateException("The shop login changed. Reopen restaurant service.")
                // Pending operations are read last, so the recovery card reflects the moment the
                // data was confirmed.
                val nextPending = client.pendingOperations()
                // Back on the main thread, stale tickets are dropped. All fields are then replaced
                // together, so no view mixes old and new data.
                handler.post { if (!current(ticket)) return@post; busy = false
                    try {
                        scope = observedScope; state = nextState; business = nextBusiness; catalogue = nextCatalogue; pending = nextPending
                        // Once kitchen mode is on, it stays on across reloads, and a state without
                        // a menu forces it on.
                        kitchen = kitchen || !nextState.has("menu")
                        // Keeps the open ticket only while its order still exists in the new
                        // snapshot.
                        if (selected == null || orders().none { it.optString("id") == selected }) selected = null
                        render()
                    } catch (error: Exception) { failure(error) } }
            } catch (error: Exception) { handler.post { if (current(ticket)) { busy = false; failure(error) } } }
        }
    }

    /**
     * Replaces the screen with the error message, the recovery card when operations are pending,
     * and a reload button. Callers clear busy before calling this.
     */
    private fun failure(error: Exception) { showBody(base("Restaurant unavailable").apply { ui.notice(this, error.message ?: "The shop could not confirm this request.", true); recovery(this); addView(ui.button("Reload restaurant") { load() }) }) }

    /**
     * Lists each unconfirmed operation id with a button that asks the host for that operation's
     * saved result. The query goes through request with mutation false, so it is allowed while
     * operations are pending, and the screen reloads afterwards.
     */
    private fun recovery(body: LinearLayout) {
        if (pending.length() == 0) return
        ui.card(body, "Check previous shop actions").apply {
            ui.notice(this, "A previous action has no confirmed result. Check it before entering anything else. This does not send the action again.", true)
            for (index in 0 until pending.length()) {
                val operation = pending.getJSONObject(index).getString("operation_id")
                addView(ui.text(operation, 12f, false, ui.muted))
                addView(ui.button("Check saved result") { request("Checking the saved result…", false) { client.queryIntent(operation) } })
            }
        }
    }

    /**
     * Chooses the view in this order: driver view, kitchen tickets, the selected order, then the
     * floor plan. Any exception while building a view turns auto-refresh off and shows the failure
     * view, so the timer stops rebuilding a view that cannot be drawn.
     */
    private fun render() { autoRefresh = true; try { if (state.optBoolean("native_driver_view")) renderDriver()
        else if (kitchen) renderKitchen()
        else selected?.let { renderOrder(order(it)) } ?: renderFloor() } catch (error: Exception) { autoRefresh = false; failure(error) } }

    /**
     * Shared header for the floor, order and kitchen views. The kitchen toggle appears only when
     * the state has a menu, and switching always returns to the list with no order selected.
     */
    private fun nav(body: LinearLayout) {
        body.addView(ui.button("Refresh") { load() })
        if (state.has("menu")) {
            body.addView(ui.button(if (kitchen) "Tables & orders" else "Kitchen tickets") { selected = null; kitchen = !kitchen; render() })
        }
        recovery(body)
    }

    private fun renderFloor() {
        // Opening orders and menu setup need both the permission and no pending operation. Recipes
        // and payment history need only the permission.
        val body = base("Tables & orders").apply { nav(this); if (can("restaurant.order") && pending.length() == 0) addView(ui.button("Open a new order", true) { openForm() })
            if (can("manage") && pending.length() == 0) addView(ui.button("Menu & tables") { configureForm() })
            if (can("manage")) addView(ui.button("Recipes & preparation") { recipes() })
            if (can("pos.refund")) addView(ui.button("Saved restaurant payments") { history() }) }
        // An order counts as open while closed_at is blank.
        val openOrders = orders().filter { it.optString("closed_at").isBlank() }
        if (openOrders.isEmpty()) ui.notice(body, "No open orders. Choose a configured table or open a takeaway or delivery order.")
        // A state without a tables array draws an empty floor plan instead of failing.
        val tables = state.optJSONArray("tables") ?: JSONArray()
        ui.card(body, "Floor plan").apply {
            for (index in 0 until tables.length()) {
                val table = tables.getString(index)
                // A table is in service when an open dine-in order names it. Its button opens that
                // ticket; a free table's button opens a new order prefilled with the table.
                val active = openOrders.firstOrNull { it.optString("mode") == "DINE_IN" && it.optString("table") == table }
                val button = ui.button("Table $table · ${if (active == null) "Available" else "In service"}") {
                    if (active != null) { selected = active.getString("id"); render() } else if (pending.length() == 0 && can("restaurant.order")) openForm(table)
                }
                // Free tables are disabled unless a new order could actually be opened, matching
                // the click handler's own test.
                button.isEnabled = active != null || (pending.length() == 0 && can("restaurant.order"))
                addView(button)
            }
        }
        // Every open order gets its own card, including takeaway and delivery orders that have no
        // table on the floor plan.
        for (order in openOrders) ui.card(body, label(order), "${order.optString("fulfilment")} · ${order.optString("waiter")}").run {
            addView(ui.text("${order.getJSONArray("lines").length()} lines", 14f))
            // Opening a ticket only sets the selection and re-renders; no request is made.
            addView(actionButton("Open ticket", label(order)) { selected = order.getString("id"); render() })
        }
        showBody(body)
    }

    /**
     * Base for editing views. It turns auto-refresh off so the refresher cannot overwrite typed
     * input. Cancel turns it back on before going back and is ignored while a request is in
     * flight.
     */
    private fun form(title: String, back: () -> Unit) = base(title).apply { autoRefresh = false; addView(ui.button("Cancel") { if (!busy) ui.navigate { autoRefresh = true; back() } }) }

    /**
     * table preselects the floor-plan table that was tapped. An empty or unknown name leaves the
     * Choose… entry selected.
     */
    private fun openForm(table: String = "") {
        val body = form("Open order") { selected = null; render() }
        val mode = ui.select(body, "Service", listOf("DINE_IN", "TAKEAWAY", "DELIVERY"))
        // Index 0 is the Choose… placeholder, so each real table sits one position later than in
        // the state array.
        val tables = listOf("Choose…") + (state.optJSONArray("tables") ?: JSONArray()).let { array -> List(array.length()) { array.getString(it) } }
        val seats = ui.select(body, "Table for dine-in", tables)
        if (tables.contains(table)) seats.setSelection(tables.indexOf(table))
        val guests = ui.input(body, "Guests", "1", "number")
        val customer = ui.input(body, "Customer / collection name")
        val phone = ui.input(body, "Phone for delivery", type = "phone")
        val address = ui.input(body, "Delivery address", multiline = true)
        val error = errorText(); body.addView(error)
        body.addView(ui.button("Open order", true) { try {
            // openInput checks and shapes the fields. Any message it throws is shown under the
            // form and nothing is sent.
            val input = NativeRestaurantProtocol.openInput(mode.selectedItem.toString(),
                if (seats.selectedItemPosition == 0) "" else seats.selectedItem.toString(), guests.text.toString(),
                customer.text.toString(), phone.text.toString(), address.text.toString())
            mutate("open", JSONArray().put(input)) } catch (exception: Exception) { error.text = exception.message } })
        showBody(body)
    }

    private fun renderOrder(order: JSONObject) {
        val body = base(label(order)).apply { addView(ui.button("All tables & orders") { selected = null; render() }); nav(this) }
        // Editing is offered only when the protocol says the order is editable and no operation is
        // waiting for confirmation.
        val id = order.getString("id"); val editable = NativeRestaurantProtocol.editable(order) && pending.length() == 0
        ui.notice(body, "${order.optString("mode")} · ${order.optString("fulfilment")} · ${order.optString("waiter")}")
        // Shown whenever the order records a pending payment, so staff do not take a second
        // payment for it.
        if (order.optJSONObject("payment_pending") != null) ui.notice(body,
            "This order has a payment awaiting reconciliation. Check the original device’s saved result or reconcile it on the host. Do not take a new payment.", true)
        // Menu items can be added only while the order's fulfilment is still OPEN.
        if (editable && can("restaurant.order") && order.optString("fulfilment") == "OPEN") body.addView(ui.button("Add menu items", true) { menu(order) })
        val lines = NativeRestaurantProtocol.objects(order.getJSONArray("lines"))
        // One card per ticket line, titled with quantity and name and tagged with the line state.
        for (line in lines) ui.card(body, "${line.optInt("qty")} × ${line.optString("name")}", line.optString("state")).run {
            addView(ui.text(line.optJSONArray("modifiers")?.let { list -> List(list.length()) { list.getString(it) }.joinToString(" · ") } ?: "", 14f))
            if (line.optString("note").isNotBlank()) addView(ui.text("Kitchen note: ${line.getString("note")}", 14f))
            // A price is shown only for lines that carry a unit price, and lineTotal derives the
            // amount.
            if (line.has("unit_price")) addView(ui.text(money(NativeRestaurantProtocol.lineTotal(line)), 17f, true))
            if (line.optString("paid_sale_id").isNotBlank()) addView(ui.text("Paid · sale ${line.optString("paid_sale_id")}", 13f, false, ui.green))
            // Serving from the order view is offered only for READY lines; the kitchen view offers
            // the same step.
            if (editable && line.optString("state") == "READY" && can("restaurant.order")) addView(
                actionButton("Mark served", "${line.optString("name")} · ${label(order)}") {
                mutate("transition", JSONArray().put(id).put(line.getString("id")).put("SERVED"), order)
            })
            // Cancellation is offered for states DRAFT through READY and only for unpaid lines. A
            // reason of 1–240 characters is required first.
            if (editable && can("pos.cancel") &&
                setOf("DRAFT", "SENT", "PREPARING", "READY").contains(line.optString("state")) &&
                line.optString("paid_sale_id").isBlank()) addView(
                actionButton("Cancel item", "${line.optString("name")} · ${label(order)}") {
                reasonForm("Cancel item", "Cancellation reason") { reason ->
                    mutate("transition", JSONArray().put(id).put(line.getString("id")).put("CANCELLED").put(reason), order)
                }
            })
            // Splitting needs at least two portions on a line that is unpaid, not complimentary
            // and not cancelled.
            if (editable && can("restaurant.order") && line.optInt("qty") > 1 &&
                line.optString("paid_sale_id").isBlank() &&
                line.optString("complimentary_reference").isBlank() &&
                line.optString("state") != "CANCELLED") addView(
                actionButton("Split portions for separate payment",
                    "${line.optString("name")} · ${label(order)}") {
                splitForm(order, line)
            })
        }
        // Each remaining action is gated on editability, a permission and, where relevant, the
        // order mode and fulfilment stage. Every mutation passes the order as it was rendered as
        // the expected-order guard.
        if (editable && lines.any { it.optString("state") == "DRAFT" } && can("restaurant.order")) body.addView(ui.button("Send new items to kitchen", true) { mutate("send", JSONArray().put(id), order) })
        // Cash payment appears only while at least one line is still unpaid according to the
        // protocol.
        if (editable && lines.any { NativeRestaurantProtocol.unpaid(it) } && can("pos.sell")) body.addView(ui.button("Take cash payment", true) { paymentForm(order) })
        if (editable && can("pos.sell")) body.addView(ui.button("Review current menu prices") { priceReview(order) })
        if (editable && order.optString("mode") == "DINE_IN" && can("restaurant.order")) body.addView(ui.button("Move table") { moveForm(order) })
        if (editable && order.optString("mode") == "DINE_IN" && can("pos.cancel")) body.addView(ui.button("Merge into another table bill") { mergeForm(order) })
        // Takeaway collection and delivery confirmation both send fulfil with the typed
        // confirmation. Dispatch instead sends fulfil with the chosen driver's username.
        if (editable && order.optString("mode") == "TAKEAWAY" && order.optString("fulfilment") != "FULFILLED" && can("restaurant.order")) body.addView(ui.button("Confirm collection") { reasonForm("Collection confirmation", "Who collected this order?") { value -> mutate("fulfil", JSONArray().put(id).put(value), order) } })
        if (editable && order.optString("mode") == "DELIVERY" && can("restaurant.order")) {
            if (order.optString("fulfilment") == "OPEN") body.addView(ui.button("Dispatch to a driver") { dispatchForm(order) })
            if (order.optString("fulfilment") == "DISPATCHED") body.addView(ui.button("Record delivery confirmation") { reasonForm("Delivery confirmation", "Who received this order? Record the handover details.") { value -> mutate("fulfil", JSONArray().put(id).put(value), order) } })
        }
        // Close is offered on every editable order; the host decides whether the order is
        // complete.
        if (editable && can("restaurant.order")) body.addView(ui.button("Close completed order") { mutate("close", JSONArray().put(id), order) })
        // Recorded payments are listed whether or not the order is editable.
        for (payment in NativeRestaurantProtocol.objects(order.optJSONArray("payments"))) paymentCard(body, payment)
        showBody(body)
    }

    /**
     * Lists catalogue products that have an enabled menu entry, are not flagged kds_86, and are
     * active. A missing active flag counts as true.
     */
    private fun menu(order: JSONObject) {
        val body = form("Menu") { renderOrder(order) }
        val menu = state.getJSONObject("menu")
        val products = NativeRestaurantProtocol.objects(catalogue).filter { product ->
            val spec = menu.optJSONObject(product["id"].toString())
            spec?.optBoolean("enabled") == true && !product.optBoolean("kds_86") &&
                product.optBoolean("active", true)
        }
        for (item in products) {
            val spec = menu.getJSONObject(item["id"].toString())
            ui.card(body, item.optString("name"), spec.optString("category")).run {
                // The protocol converts the price to cents before it is formatted.
                addView(ui.text(money(NativeRestaurantProtocol.cents(item["price"])), 18f, true))
                addView(actionButton("Add to ticket", item.optString("name")) { addForm(order, item, spec) })
            }
        }
        // When the filter leaves nothing, a notice replaces the product cards.
        if (products.isEmpty()) ui.notice(body, "No menu items are available. A manager must publish real catalogue items in Menu & tables.")
        showBody(body)
    }

    private fun addForm(order: JSONObject, product: JSONObject, spec: JSONObject) {
        val body = form(product.optString("name")) { menu(order) }
        val qty = ui.input(body, "Quantity (1–100)", "1", "number")
        val note = ui.input(body, "Kitchen notes / allergy instructions", multiline = true)
        // Builds one selector per modifier group. Required groups are marked with an asterisk, and
        // index 0 is the Choose… placeholder.
        val selectors = NativeRestaurantProtocol.objects(spec.optJSONArray("groups")).map { group ->
            group to ui.select(body, group.getString("name") +
                if (group.optBoolean("required")) " *" else "", listOf("Choose…") +
                group.getJSONArray("options").let { options -> List(options.length()) { options.getString(it) } })
        }
        val error = errorText(); body.addView(error); body.addView(ui.button("Add item", true) { try {
            val count = qty.text.toString().toIntOrNull()
            // Quantity must parse as a whole number from 1 to 100. Anything else, blank text
            // included, stops the save here.
            if (count == null || count !in 1..100) throw IllegalArgumentException("Quantity must be 1–100.")
            // Notes are capped at 240 characters.
            if (note.text.length > 240) throw IllegalArgumentException("Kitchen note is too long.")
            val modifiers = JSONObject()
            // Every group is sent, with an empty value when nothing was chosen. A required group
            // left on Choose… stops the save.
            for ((group, selector) in selectors) {
                val value = if (selector.selectedItemPosition == 0) "" else selector.selectedItem.toString()
                if (group.optBoolean("required") && value.isEmpty()) throw IllegalArgumentException("Choose ${group.getString("name")}.")
                modifiers.put(group.getString("name"), value)
            }
            // The add payload names the product, quantity, modifiers and note, and the order is
            // sent as the expected-order guard.
            mutate("add", JSONArray().put(order.getString("id")).put(JSONObject().put("item_id", product["id"]).put("qty",
                count).put("modifiers", modifiers).put("note", note.text.toString())), order)
        } catch (exception: Exception) { error.text = exception.message } })
        showBody(body)
    }
    /**
     * The payment panel draws the cash form and hands its parameters to mutate as a pay command
     * guarded by this order.
     */
    private fun paymentForm(order: JSONObject) { val body = form("Cash payment") { renderOrder(order) }; NativeRestaurantPaymentPanel(ui, order, ::money) { params -> mutate("pay", params, order) }.render(body); showBody(body) }
    /**
     * Generic confirmation form. The trimmed text must be 1–240 characters before action runs, and
     * Cancel re-renders the current view.
     */
    private fun reasonForm(title: String, label: String, action: (String) -> Unit) { val body = form(title) { render() }; val field = ui.input(body, label, multiline = true); val error = errorText(); body.addView(error); body.addView(ui.button("Confirm", true) { try { val value = field.text.toString().trim(); if (value.isEmpty() || value.length > 240) throw IllegalArgumentException("Enter a confirmation of 1–240 characters."); action(value) } catch (exception: Exception) { error.text = exception.message } }); showBody(body) }

    /**
     * Shows one card per kitchen line of every open order. SENT, PREPARING and READY lines are
     * shown, and CANCELLED lines only until their cancellation is acknowledged.
     */
    private fun renderKitchen() {
        val body = base("Kitchen & bar tickets").apply { nav(this) }
        val openOrders = orders().filter { it.optString("closed_at").isBlank() }
        var visible = 0
        for (order in openOrders) for (line in NativeRestaurantProtocol.objects(order.optJSONArray("lines"))) {
            val status = line.optString("state")
            if (status !in setOf("SENT", "PREPARING", "READY", "CANCELLED") ||
                (status == "CANCELLED" && line.optBoolean("cancel_ack"))) continue
            visible++
            ui.card(body, "${line.optInt("qty")} × ${line.optString("name")}",
                "${label(order)} · ${line.optString("station")} · $status").run {
                addView(ui.text(line.optString("note"), 15f, true))
                // Modifiers are shown as the raw JSON text of the array.
                addView(ui.text(line.optJSONArray("modifiers")?.toString() ?: "", 14f))
                // Kitchen actions are hidden while any operation waits for confirmation.
                if (pending.length() == 0) {
                    // Next step for each state: SENT goes to PREPARING, PREPARING to READY, READY
                    // to SERVED, and a cancelled line gets ACK. Serving needs restaurant.order;
                    // every other step needs restaurant.kitchen.
                    val next = when (status) { "SENT" -> "PREPARING"; "PREPARING" -> "READY"; "READY" -> "SERVED"; else -> "ACK" }
                    if (can(if (next == "SERVED") "restaurant.order" else "restaurant.kitchen"))
                        addView(actionButton(when (next) { "PREPARING" -> "Start preparation"; "READY" -> "Ready to serve"; "SERVED" -> "Mark served"; else -> "Acknowledge cancellation" }, "${line.optString("name")} · ${label(order)}", true) {
                        // ACK is sent as an acknowledge command, not as a state transition.
                        if (next == "ACK") mutate("acknowledge", JSONArray().put(order.getString("id")).put(line.getString("id")), order)
                        else mutate("transition", JSONArray().put(order.getString("id")).put(line.getString("id")).put(next), order)
                    })
                }
            }
        }
        // visible counts the cards actually drawn, so the empty notice also appears when open
        // orders exist but all their lines are filtered out.
        if (visible == 0) ui.notice(body, "No active kitchen tickets for your permitted station.")
        showBody(body)
    }

    /**
     * Runs a read-only fetch off the main thread and hands the result to display on the main
     * thread. It does nothing while a request is in flight or the screen is gone. It turns
     * auto-refresh off because display usually builds a form, and checks the load-time scope both
     * before and after the read.
     */
    private fun <T> readForm(title: String, work: () -> T, display: (T) -> Unit) {
        if (busy || closed || !isCurrent()) return
        autoRefresh = false
        busy = true
        val ticket = ++generation
        val formScope = scope
        showBody(base(title).apply { ui.notice(this, "Loading the current shop records…") })
        executor.execute {
            try {
                if (formScope != NativeSpecialistProtocol.scope(client.pairing(), client.session())) {
                    throw IllegalStateException("The shop login changed. Reopen restaurant service.")
                }
                client.status()
                // work runs on the executor thread, so it must not touch views.
                val result = work()
                if (formScope != NativeSpecialistProtocol.scope(client.pairing(), client.session())) {
                    throw IllegalStateException("The shop login changed. Reopen restaurant service.")
                }
                handler.post {
                    if (!current(ticket)) return@post
                    busy = false
                    // Exceptions thrown while building the view, such as a failed check of the
                    // result, show the failure view.
                    try { display(result) } catch (exception: Exception) { failure(exception) }
                }
            } catch (exception: Exception) {
                handler.post { if (current(ticket)) { busy = false; failure(exception) } }
            }
        }
    }

    /**
     * The protocol's split checks the typed portion count and turns it into command parameters,
     * throwing a message for bad input.
     */
    private fun splitForm(order: JSONObject, line: JSONObject) {
        val body = form("Split ${line.optString("name")}") { renderOrder(order) }
        ui.notice(body, "Split portions into two ticket lines, then choose the lines each customer pays. Total quantity and price stay unchanged.")
        val quantity = ui.input(body, "Portions for the new line", "1", "number")
        val error = errorText()
        body.addView(error)
        body.addView(ui.button("Split line", true) {
            try {
                mutate("split", NativeRestaurantProtocol.split(order, line, quantity.text.toString()), order)
            } catch (exception: Exception) {
                error.text = exception.message
            }
        })
        showBody(body)
    }

    private fun moveForm(order: JSONObject) {
        val body = form("Move ${label(order)}") { renderOrder(order) }
        // Any open order naming a table makes that table occupied, whatever the order's mode.
        val occupied = orders().filter { it.optString("closed_at").isBlank() }
        // Destinations are configured tables that are neither this order's own table nor used by
        // another open order.
        val tables = (state.optJSONArray("tables") ?: JSONArray()).let { array -> List(array.length()) { array.getString(it) } }
            .filter { it != order.optString("table") && occupied.none { other -> other.optString("table") == it } }
        if (tables.isEmpty()) ui.notice(body, "No empty configured table is available.") else {
            val selector = ui.select(body, "Destination table", tables)
            // The selector's current item is sent as the destination table name.
            body.addView(ui.button("Move bill", true) { mutate("move", JSONArray().put(order.getString("id")).put(selector.selectedItem.toString()), order) })
        }
        showBody(body)
    }

    private fun mergeForm(order: JSONObject) {
        val body = form("Merge table bills") { renderOrder(order) }
        // Targets are other dine-in orders the protocol considers editable. Selector positions
        // match this list.
        val targets = orders().filter {
            it.getString("id") != order.getString("id") &&
                it.optString("mode") == "DINE_IN" && NativeRestaurantProtocol.editable(it)
        }
        if (targets.isEmpty()) ui.notice(body, "There is no other editable table bill to merge into.") else {
            val selector = ui.select(body, "Destination bill", targets.map { "${label(it)} · ${it.getJSONArray("lines").length()} lines" })
            ui.notice(body, "All lines, recorded payments and guests move into the destination bill. This source bill will close. Both bills are checked again by the shop before saving.")
            val acknowledgement = CheckBox(ui.context).apply { text = "Combine these two bills."; minHeight = ui.dp(48) }
            body.addView(acknowledgement)
            val error = errorText()
            body.addView(error)
            body.addView(ui.button("Merge bills", true) {
                try {
                    // The checkbox must be ticked. The guard from mergeGuard covers both the
                    // source and the destination bill.
                    if (!acknowledgement.isChecked) throw IllegalArgumentException("Confirm the two bills first.")
                    val destination = targets[selector.selectedItemPosition]
                    mutate("merge", JSONArray().put(order.getString("id")).put(destination.getString("id")),
                        NativeRestaurantProtocol.mergeGuard(order, destination))
                } catch (exception: Exception) {
                    error.text = exception.message
                }
            })
        }
        showBody(body)
    }

    /**
     * Fetches the branch's drivers first, then shows the order's contact details and a driver
     * selector. Dispatch sends fulfil with the chosen driver's username.
     */
    private fun dispatchForm(order: JSONObject) = readForm(
        "Delivery drivers",
        { client.serviceRead("IVRestaurant", "drivers", JSONArray()).getJSONArray("result") }
    ) { result ->
        val body = form("Dispatch delivery") { renderOrder(order) }
        val drivers = NativeRestaurantProtocol.objects(result)
        if (drivers.isEmpty()) ui.notice(body, "No active driver is assigned to this branch. Create or enable a restaurant driver on the host first.")
        else {
            body.addView(ui.text("${order.optString("customer")}\n${order.optString("phone")}\n${order.optString("address")}", 17f))
            // Falls back to the username when a driver has no display name.
            val selector = ui.select(body, "Driver", drivers.map { it.optString("display", it.getString("username")) })
            ui.notice(body, "Dispatch only after every item is ready. The assigned driver can record delivery confirmation using their own login.")
            body.addView(ui.button("Dispatch order", true) {
                mutate("fulfil", JSONArray().put(order.getString("id"))
                    .put(drivers[selector.selectedItemPosition].getString("username")), order)
            })
        }
        showBody(body)
    }

    /**
     * View for driver-only logins: each assigned delivery with its items, plus a handover action
     * that is hidden while an operation is pending.
     */
    private fun renderDriver() {
        val body = base("Your deliveries").apply {
            addView(ui.button("Refresh deliveries") { load() })
            recovery(this)
        }
        val deliveries = NativeRestaurantProtocol.objects(state.optJSONArray("deliveries"))
        if (deliveries.isEmpty()) ui.notice(body, "No dispatched delivery is assigned to your login.")
        for (delivery in deliveries) {
            ui.card(body, delivery.optString("customer"), delivery.optString("phone")).run {
                addView(ui.text(delivery.optString("address"), 17f, true))
                for (item in NativeRestaurantProtocol.objects(delivery.optJSONArray("items"))) {
                    addView(ui.text("${item.opt("qty")} × ${item.optString("name")}", 15f))
                }
                if (pending.length() == 0) addView(actionButton(
                    "Confirm handover", "${delivery.optString("customer")} · ${delivery.optString("address")}", true
                ) {
                    // Confirmation text is required, and the delivery as shown is sent as the
                    // guard with kind delivery.
                    reasonForm("Delivery confirmation", "Recipient and handover details") { value ->
                        mutate("deliver",
                            JSONArray().put(delivery.getString("id")).put(value),
                            JSONObject().put("kind", "delivery").put("delivery", delivery))
                    }
                })
            }
        }
        showBody(body)
    }

    /**
     * Fetches the current catalogue, then builds a price guard from it and this order. The guard
     * carries the approved prices and is sent with reviewPrices, so the host can check the exact
     * prices again.
     */
    private fun priceReview(order: JSONObject) = readForm(
        "Review menu prices",
        { client.serviceRead("IVRestaurant", "catalogue", JSONArray()).getJSONArray("result") }
    ) { result ->
        val guard = NativeRestaurantProtocol.priceGuard(order, result)
        val approved = NativeRestaurantProtocol.objects(guard.getJSONArray("prices"))
        val body = form("Confirm revised prices") { renderOrder(order) }
        // Only lines still to be paid are repriced: unpaid, not complimentary and not cancelled.
        val active = NativeRestaurantProtocol.objects(order.getJSONArray("lines")).filter {
            it.optString("paid_sale_id").isBlank() &&
                it.optString("complimentary_reference").isBlank() &&
                it.optString("state") != "CANCELLED"
        }
        var total = 0L
        for (line in active) {
            // single throws if a line's item has no approved price or more than one. readForm
            // shows that as a failure.
            val price = approved.single { it.getString("item_id") == line["item_id"].toString() }
            val unit = NativeRestaurantProtocol.cents(price["price"])
            // Exact arithmetic throws on overflow instead of wrapping. For example, 3 portions at
            // 250 cents add 750 to the total.
            total = Math.addExact(total, Math.multiplyExact(unit, line.getLong("qty")))
            ui.card(body, line.getString("name")).addView(ui.text(
                "${line.getInt("qty")} × ${money(NativeRestaurantProtocol.cents(line["unit_price"]))} → ${money(unit)} per item",
                16f
            ))
        }
        // The total covers only the repriced lines, so it is the revised unpaid amount, not the
        // whole bill.
        body.addView(ui.text("Revised unpaid total: ${money(total)}", 22f, true))
        ui.notice(body, "Review this revised bill with the customer. This changes ticket prices only and takes no payment. The exact prices and current ticket are checked again before saving.")
        val confirmation = CheckBox(ui.context).apply {
            text = "I confirmed these revised prices with the customer."
            minHeight = ui.dp(48)
        }
        body.addView(confirmation)
        val error = errorText()
        body.addView(error)
        body.addView(ui.button("Apply reviewed prices", true) {
            // Without the tick, only the message is set and nothing is sent.
            if (!confirmation.isChecked) {
                error.text = "Confirm the revised bill first."
            } else {
                mutate("reviewPrices", JSONArray().put(order.getString("id")), guard)
            }
        })
        showBody(body)
    }

    /**
     * Reads the recipe description and refuses it unless it is schema 1 and belongs to the same
     * tenant and branch as the loaded business.
     */
    private fun recipes() = readForm(
        "Recipes & preparation",
        { client.serviceRead("IVRestaurant", "nativeRecipes", JSONArray()).getJSONObject("result") }
    ) { result ->
        if (result.optInt("schemaVersion") != 1 ||
            result.getString("tenant_id") != business.getString("tenant_id") ||
            result.getString("branch_id") != business.getString("branch_id")) {
            throw IllegalArgumentException("The recipe list belongs to another business or branch.")
        }
        val items = NativeRestaurantProtocol.objects(result.getJSONArray("items"))
        val recipes = NativeRestaurantProtocol.objects(result.getJSONArray("recipes"))
        // More than 10,000 stock items or 3,000 recipes are rejected rather than drawn.
        if (items.size > 10_000 || recipes.size > 3_000) {
            throw IllegalArgumentException("The recipe catalogue needs a filtered host view.")
        }
        val body = form("Recipes & preparation") { render() }
        ui.notice(body, "Recipes use base stock units. Recording a prepared batch consumes ingredients and adds finished portions at their ingredient cost. Sending a kitchen ticket does not consume ingredients automatically.")
        // Adding, editing and recording batches are hidden while an operation is pending.
        if (pending.length() == 0) body.addView(ui.button("Add recipe", true) { recipeEditor(result, null) })
        if (recipes.isEmpty()) ui.notice(body, "No recipes saved. Add ingredient stock and a finished menu item first.")
        for (recipe in recipes) {
            // Names come from the stock item only when exactly one matches; otherwise the raw item
            // id is shown.
            val finished = items.singleOrNull { it["id"].toString() == recipe["item_id"].toString() }
            ui.card(body, finished?.optString("name") ?: recipe["item_id"].toString(), "Ready portions: ${finished?.opt("stock") ?: "Unavailable"}").run {
                for (component in NativeRestaurantProtocol.objects(recipe.getJSONArray("components"))) {
                    val ingredient = items.singleOrNull { it["id"].toString() == component["item_id"].toString() }
                    addView(ui.text("${ingredient?.optString("name") ?: component["item_id"].toString()} · ${component["quantity"]} base units per portion", 14f))
                }
                if (pending.length() == 0) {
                    addView(actionButton("Edit recipe", finished?.optString("name") ?: recipe["item_id"].toString()) { recipeEditor(result, recipe) })
                    addView(actionButton("Record prepared batch", finished?.optString("name") ?: recipe["item_id"].toString()) { prepareForm(recipe, finished?.optString("name") ?: "Finished item") })
                }
            }
        }
        showBody(body)
    }

    /**
     * A null recipe means a new one. When editing, the finished item is fixed in the selector and
     * the recipe's existing components are loaded as ingredient lines.
     */
    private fun recipeEditor(description: JSONObject, recipe: JSONObject?) {
        val body = form(if (recipe == null) "Add recipe" else "Edit recipe") { recipes() }
        val items = NativeRestaurantProtocol.objects(description.getJSONArray("items"))
        if (items.isEmpty()) {
            ui.notice(body, "Create the ingredient and finished stock items first.")
            showBody(body)
            return
        }
        val product = ui.select(body, "Finished menu item", items.map { "${it.optString("name")} · ${it.optString("sku")}" })
        if (recipe != null) {
            val index = items.indexOfFirst { it["id"].toString() == recipe["item_id"].toString() }
            // Throws when the recipe's finished item is no longer among the stock items.
            if (index < 0) throw IllegalArgumentException("Finished item is no longer available.")
            product.setSelection(index)
            product.isEnabled = false
        }
        ui.notice(body, "One portion uses the quantities below, in each ingredient's stock unit. Linked packaging and expiry-tracked items are not supported by this recipe engine.")
        val lines = mutableListOf<Pair<Spinner, EditText>>()
        val lineParent = ui.column()
        body.addView(lineParent)
        val error = errorText()
        // Adds an ingredient card with a stock selector and a quantity field. Beyond 60 lines, the
        // error text is set and nothing is added. Remove drops both the row and its card.
        fun addLine(starting: JSONObject?) {
            if (lines.size >= 60) { error.text = "Use at most 60 ingredient lines."; return }
            ui.card(lineParent, "Ingredient").run {
                val selector = ui.select(this, "Stock item", items.map { "${it.optString("name")} · ${it.optString("sku")}" })
                if (starting != null) {
                    val index = items.indexOfFirst { it["id"].toString() == starting["item_id"].toString() }
                    if (index < 0) throw IllegalArgumentException("An ingredient is no longer available. Review the recipe on the host.")
                    selector.setSelection(index)
                }
                // An existing component's quantity prefills the field as text.
                val quantity = ui.input(this, "Quantity per finished portion", starting?.get("quantity")?.toString() ?: "", "quantity")
                val row = selector to quantity
                lines += row
                addView(ui.button("Remove ingredient") { lines.remove(row); lineParent.removeView(this@run) })
            }
        }
        if (recipe != null) NativeRestaurantProtocol.objects(recipe.getJSONArray("components")).forEach { addLine(it) }
        else addLine(null)
        body.addView(ui.button("Add ingredient") { addLine(null) })
        body.addView(error)
        body.addView(ui.button("Save recipe", true) {
            try {
                // Selector positions match items, so the position gives the finished item id.
                val finishedId = items[product.selectedItemPosition]["id"].toString()
                val existing = NativeRestaurantProtocol.objects(description.getJSONArray("recipes"))
                    .singleOrNull { it["item_id"].toString() == finishedId }
                // A new recipe is refused when the item already has one.
                if (recipe == null && existing != null) throw IllegalArgumentException("This item already has a recipe. Open its Edit recipe action instead.")
                val inputs = lines.map { items[it.first.selectedItemPosition]["id"].toString() to it.second.text.toString() }
                // ingredients checks the rows and builds the components. recipeGuard ties the save
                // to the recipe as it was shown.
                val components = NativeRestaurantProtocol.ingredients(finishedId, inputs)
                mutate("saveRecipe", JSONArray().put(finishedId).put(components),
                    NativeRestaurantProtocol.recipeGuard(finishedId, recipe))
            } catch (exception: Exception) {
                error.text = exception.message
            }
        })
        showBody(body)
    }

    /**
     * Records a finished batch for one recipe. The host consumes ingredients, and the command is
     * guarded by the recipe as shown.
     */
    private fun prepareForm(recipe: JSONObject, name: String) {
        val body = form("Prepare $name") { recipes() }
        val quantity = ui.input(body, "Finished portions actually prepared", "", "number")
        ui.notice(body, "This consumes ingredient stock and adds finished portions. Record the batch only after it has physically been prepared.")
        val confirmation = CheckBox(ui.context).apply { text = "These portions have been prepared."; minHeight = ui.dp(48) }
        body.addView(confirmation)
        val error = errorText()
        body.addView(error)
        body.addView(ui.button("Record prepared batch", true) {
            try {
                val count = quantity.text.toString().toIntOrNull()
                // Whole portions from 1 to 10,000 are accepted, and the prepared checkbox must be
                // ticked.
                if (count == null || count !in 1..10_000) throw IllegalArgumentException("Enter 1–10,000 whole portions.")
                if (!confirmation.isChecked) throw IllegalArgumentException("Confirm the batch was prepared.")
                val itemId = recipe["item_id"].toString()
                // mutate appends its operation id to these parameters for prepareRecipe.
                mutate("prepareRecipe", JSONArray().put(itemId).put(count),
                    NativeRestaurantProtocol.recipeGuard(itemId, recipe))
            } catch (exception: Exception) {
                error.text = exception.message
            }
        })
        showBody(body)
    }

    /**
     * Edits table names and, optionally, one product's menu entry, then sends both as a single
     * configure command. Cancel returns to the floor plan.
     */
    private fun configureForm() {
        val body = form("Menu & tables") { renderFloor() }
        val rawTables = state.optJSONArray("tables") ?: JSONArray()
        val tables = ui.input(body, "Table names, separated by commas", List(rawTables.length()) { rawTables.getString(it) }.joinToString(", "))
        // The starting table text is handed to the product listener along with the table field.
        val originalTables = tables.text.toString()
        val products = NativeRestaurantProtocol.objects(catalogue)
        // Position 0 means tables only; position n edits products[n - 1].
        val product = ui.select(body, "Publish / update a product", listOf("Tables only") + products.map { it.optString("name") })
        val productForm = ui.column()
        body.addView(productForm)
        val category = ui.input(productForm, "Menu category")
        val station = ui.select(productForm, "Preparation station", listOf("KITCHEN", "BAR"))
        val enabled = CheckBox(ui.context).apply { text = "Available on menu"; isChecked = true; minHeight = ui.dp(48) }
        productForm.addView(enabled)
        val groups = ui.column()
        productForm.addView(groups)
        val modifierInputs = mutableListOf<Triple<EditText, CheckBox, EditText>>()
        val error = errorText()
        val addGroupButton = ui.button("Add modifier group") { addGroup(groups, modifierInputs, error, null) }
        productForm.addView(addGroupButton)
        // Mutable holders let the listener and bindProduct share the current product position and
        // draft guard.
        val selectedProduct = Ref.IntRef().apply { element = product.selectedItemPosition }
        val productGuard = Ref.ObjectRef<NativeDraftGuard?>()
        val stations = listOf("KITCHEN", "BAR")
        product.onItemSelectedListener = ProductChoiceListener(Ref.BooleanRef(), selectedProduct, product, Ref.BooleanRef(), this, productGuard, body,
            products, category, station, stations, enabled, groups, modifierInputs, addGroupButton, error, productForm, tables, originalTables)
        // Binds the product fields for the selector's current position before the user changes it.
        bindProduct(products, category, station, stations, enabled, groups, modifierInputs, addGroupButton, error, productGuard, productForm, this, selectedProduct.element)
        ui.notice(body, "Modifiers are preparation choices with no price change. Publish priced extras as separate menu items. Existing tickets keep the choices already sent to the kitchen.")
        body.addView(error)
        body.addView(ui.button("Save menu & tables", true) { try {
            // Names are split on commas, trimmed, and blanks are dropped, e.g. "A1, A2,,A3 " gives
            // A1, A2, A3.
            val nextTables = tables.text.toString().split(',').map(String::trim).filter(String::isNotEmpty)
            // Allows at most 200 tables, no duplicates, and at most 40 characters per name.
            if (nextTables.size > 200 || nextTables.distinct().size != nextTables.size || nextTables.any { it.length > 40 }) throw IllegalArgumentException("Use unique table names, at most 40 characters each.")
            val payload = JSONObject().put("tables", JSONArray(nextTables))
            // Product fields are sent only when a product is chosen. modifierGroups builds and
            // checks the groups from the typed rows.
            if (product.selectedItemPosition > 0) {
                val selected = products[product.selectedItemPosition - 1]
                if (category.text.length > 60) throw IllegalArgumentException("Menu category must be at most 60 characters.")
                val modifierGroups = NativeRestaurantProtocol.modifierGroups(modifierInputs.map { (name, required, options) ->
                    Triple(name.text.toString(), required.isChecked, options.text.toString())
                })
                payload.put("item_id", selected["id"])
                    .put("station", station.selectedItem.toString())
                    .put("category", category.text.toString())
                    .put("enabled", enabled.isChecked)
                    .put("groups", modifierGroups)
            }
            // configure is sent without an expected order; mutate guards it with the current
            // configuration instead.
            mutate("configure", JSONArray().put(payload))
        } catch (exception: Exception) { error.text = exception.message } })
        showBody(body)
    }

    /**
     * Adds one modifier group card, prefilled from starting when given, with choices entered one
     * per line. Beyond ten groups, only the error text is set.
     */
    private fun addGroup(groups: LinearLayout, modifierInputs: MutableList<Triple<EditText, CheckBox, EditText>>, error: TextView, starting: JSONObject?) {
        if (modifierInputs.size >= 10) { error.text = "Use at most ten modifier groups."; return }
        ui.card(groups, "Modifier group").run {
            val name = ui.input(this, "Group name", starting?.optString("name").orEmpty())
            val required = CheckBox(ui.context).apply { text = "A choice is required"; isChecked = starting?.optBoolean("required") ?: false; minHeight = ui.dp(48) }
            addView(required)
            val options = ui.input(this, "Choices, one per line",
                starting?.optJSONArray("options")?.let { array -> (0 until array.length()).joinToString("\n") { array.getString(it) } }.orEmpty(),
                multiline = true)
            val row = Triple(name, required, options)
            modifierInputs += row
            // Remove drops the row from the inputs and its card from the layout.
            addView(ui.button("Remove group") { modifierInputs.remove(row); groups.removeView(this@run) })
        }
    }

    /**
     * Wraps a command with a fresh operation id and a guard, then sends it through request as a
     * mutation.
     */
    private fun mutate(method: String, params: JSONArray, expectedOrder: JSONObject? = null) {
        val operationId = NativeLanClient.newOperationId("RESTAURANT")
        // configure is guarded by the configuration derived from the loaded state. Every other
        // command uses the expected order or other guard passed in, or JSON null when none is
        // given.
        val payloadGuard = if (method == "configure") NativeRestaurantProtocol.configuration(state)
        else expectedOrder
        // Round-tripping through text gives a separate array, so appending the operation id never
        // changes the caller's params.
        val stableParams = JSONArray(params.toString())
        // Only prepareRecipe carries its operation id inside the parameters as well.
        if (method == "prepareRecipe") stableParams.put(operationId)
        request("Waiting for the shop to confirm…", true) {
            client.serviceCall(operationId, "IVRestaurant", "nativeCommand",
                JSONArray().put(method).put(stableParams).put(payloadGuard ?: JSONObject.NULL))
        }
    }

    /**
     * Runs one command or query off the main thread, then reloads on success. It is refused while
     * busy or after the screen has gone, and it switches auto-refresh back on.
     */
    private fun request(message: String, mutation: Boolean, work: () -> JSONObject) {
        if (busy || closed || !isCurrent()) return
        busy = true; autoRefresh = true; val ticket = ++generation
        // Compared against the live scope before anything is sent.
        val formScope = scope
        showBody(base("Restaurant action").apply { ui.notice(this, message) })
        executor.execute { var outcome: JSONObject? = null; var error: Exception? = null
            try {
                if (formScope != NativeSpecialistProtocol.scope(client.pairing(), client.session()))
                    throw IllegalArgumentException("The shop or login changed. Reopen restaurant service.")
                // For mutations the client must report no pending operation. Queries such as the
                // saved-result check skip this test.
                client.status(); if (mutation && client.pendingOperations().length() != 0) throw IllegalStateException("Check the previous action first.")
                outcome = work()
            } catch (exception: Exception) { error = exception }
            // Pending operations are read again after every attempt, success or failure, so the
            // recovery card stays current. On success, a result with an id becomes the selected
            // order and the screen reloads; on failure the failure view shows the error.
            val next = client.pendingOperations(); handler.post { if (!current(ticket)) return@post; busy = false; pending = next; error?.let { failure(it) } ?: run { outcome?.optJSONObject("result")?.takeIf { it.has("id") }?.let { selected = it.optString("id") }; load() } } }
    }

    /**
     * Shows a saved payment with a button that opens its receipt.
     */
    private fun paymentCard(body: LinearLayout, payment: JSONObject) {
        ui.card(body, payment.optString("method", "CASH") + " · Sale ${payment.opt("sale_id")}", payment.optString("at")).run {
            addView(ui.text("Open the saved sale for the recorded amount, currency and tax.", 14f))
            // optDouble gives NaN when refunded is missing, and NaN > 0 is false, so the note
            // appears only for a recorded positive refund.
            if (payment.optDouble("refunded") > 0) addView(ui.text("A refund is recorded. Check the refund details on the host.", 14f))
            addView(actionButton("View saved sale", payment["sale_id"].toString()) { receipt(payment["sale_id"].toString()) })
        }
    }

    /**
     * Fetches saved restaurant payments and lists them, with Cancel returning to the floor plan.
     */
    private fun history() = readForm(
        "Restaurant payment history",
        { NativeRestaurantProtocol.objects(client.serviceRead("IVRestaurant", "paymentHistory", JSONArray()).getJSONArray("result")) }
    ) { payments ->
        val body = form("Restaurant payment history") { renderFloor() }
        if (payments.isEmpty()) ui.notice(body, "No saved restaurant payments.")
        payments.forEach { payment -> paymentCard(body, payment) }
        showBody(body)
    }

    /**
     * Looks up the saved sale off the main thread and shows its receipt text. The sale id is
     * wrapped as order_id in a result object for resolveReceipt.
     */
    private fun receipt(id: String) {
        if (busy) return
        busy = true; val ticket = ++generation
        executor.execute { try {
            val result = JSONObject().put("result", JSONObject().put("order_id", id))
            val completed = NativeSharedRecords.resolveReceipt(client, result)
            val text = NativeReceipt.text(completed)
            handler.post { if (!current(ticket)) return@post; busy = false
                showBody(form("Saved sale $id") { render() }.apply {
                    ui.notice(this, "Saved shop sales record using the sale's recorded currency and tax. This view is not a complete customer tax invoice and does not print automatically.")
                    addView(ui.text(text, 15f))
                    // Printing converts the sale to ESC/POS and hands it to the device screen of
                    // the hosting activity.
                    addView(ui.button("Print receipt") { (ui.context as MainActivity).deviceScreen().printReceipt(NativeReceipt.escpos(completed)) })
                })
            }
        } catch (exception: Exception) { handler.post { if (current(ticket)) { busy = false; failure(exception) } } } }
    }

    companion object {
        /**
         * Loads the chosen product's menu entry into the product fields; index 0 (tables only)
         * clears and disables them. Modifier groups are rebuilt from the entry, and a new draft
         * guard over the product form is stored.
         */
        fun bindProduct(products: List<JSONObject>, category: EditText, station: Spinner, stations: List<String>, available: CheckBox,
            groups: LinearLayout, modifierInputs: MutableList<Triple<EditText, CheckBox, EditText>>, addGroupButton: Button, error: TextView,
            productGuard: Ref.ObjectRef<NativeDraftGuard?>, productForm: LinearLayout, screen: NativeRestaurantScreen, index: Int) {
            val selected = products.getOrNull(index - 1)
            val spec = selected?.let { screen.state.getJSONObject("menu").optJSONObject(it["id"].toString()) }
            category.setText(spec?.optString("category").orEmpty())
            // A missing or unknown station gives index -1, which is raised to 0, KITCHEN.
            station.setSelection(stations.indexOf(spec?.optString("station") ?: "KITCHEN").coerceAtLeast(0))
            // A missing enabled flag, or no entry at all, counts as available.
            available.isChecked = spec?.optBoolean("enabled", true) ?: true
            category.isEnabled = index > 0
            station.isEnabled = index > 0
            available.isEnabled = index > 0
            groups.removeAllViews()
            modifierInputs.clear()
            NativeRestaurantProtocol.objects(spec?.optJSONArray("groups")).forEach { screen.addGroup(groups, modifierInputs, error, it) }
            addGroupButton.isEnabled = index > 0
            error.text = ""
            productGuard.element = NativeDraftGuard(productForm)
        }

        /**
         * Calls protectDraft while the field holds value, then puts back the text that was there.
         * The draft baseline therefore records value rather than the text currently shown.
         */
        fun resetProductBaseline(draft: EditText, value: String, screen: NativeRestaurantScreen, body: View) {
            // Programmatically binding an existing product is not a user draft.
            val saved = draft.text.toString()
            draft.setText(value)
            screen.ui.protectDraft(body)
            draft.setText(saved)
        }
    }
}
