/*
 * Runs a restaurant's orders, tables, menu and recipes on a JSON state that NativeStore keeps
 * under the "restaurant" domain. read serves views from store.domainRead, and call sends each
 * guarded action through store.domainCommand, whose lambda gets the raw state, the context and an
 * effects handle, and returns the changed state with a result. Each action runs in a fixed order:
 * check the actor's permission, compare the reviewed copy sent in modifiers with the current
 * record, change the state in place, then add an audit entry. Order lines move from DRAFT to SENT,
 * PREPARING, READY and SERVED, or to CANCELLED, and only pay touches stock and sales, through
 * effects.cashSale.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

@Suppress("LargeClass", "TooManyFunctions")
class NativeLocalRestaurant(
    private val store: NativeStore
) {
    /**
     * A null array gives an empty list; getJSONObject throws if any element is not an object.
     */
    private fun JSONArray?.list() = this?.let { array -> (0 until array.length()).map { index -> array.getJSONObject(index) } }.orEmpty()
    private fun JSONArray.strings() = (0 until length()).map { index -> getString(index) }
    /**
     * Serialising and parsing again gives a deep copy, so views can drop fields such as prices
     * without changing the stored order.
     */
    private fun JSONObject.copy() = JSONObject(toString())
    private fun now() = Instant.now().toString()
    private fun id() = UUID.randomUUID().toString()
    /**
     * A null value is turned into an empty string before DomainRules checks it against the limit
     * and the required flag.
     */
    private fun text(value: String?, name: String, limit: Int = 240, required: Boolean = false) = DomainRules.text(value.orEmpty(), name, limit, required)

    /**
     * A non-empty raw object is returned as the same instance, so later changes write straight
     * into the stored state. Only an empty one is replaced by a fresh schema 1 state, with tenant
     * and branch ids taken from the context and empty tables, menu, orders, recipes and audit.
     */
    private fun state(raw: JSONObject, ctx: JSONObject) = raw.takeIf { it.length() != 0 } ?: JSONObject()
        .put("schema", 1)
        .put("tenant_id", ctx.getJSONObject("tenant").getString("tenant_id"))
        .put("branch_id", ctx.getJSONObject("tenant").getString("branch_id"))
        .put("tables", JSONArray())
        .put("menu", JSONObject())
        .put("orders", JSONArray())
        .put("recipes", JSONObject())
        .put("audit", JSONArray())

    /**
     * The tenant must be a restaurant and the actor must hold the permission; failure throws
     * IllegalArgumentException with the message shown.
     */
    private fun authorize(ctx: JSONObject, permission: String) {
        require(ctx.getJSONObject("tenant").getString("industry") == "restaurant") { "Open a restaurant business first" }
        val actor = ctx.getJSONObject("actor")
        require(NativeRestaurantProtocol.allows(actor, permission)) { "Your restaurant role cannot perform this action" }
    }

    /**
     * singleOrNull makes both a missing id and a duplicated id fail with the same error.
     */
    private fun order(s: JSONObject, id: String) =
        s.getJSONArray("orders").list().singleOrNull { it.getString("id") == id }
            ?: error("This order was not found in the current branch")
    private fun editable(order: JSONObject) { require(NativeRestaurantProtocol.editable(order)) { "The order is closed or has a pending payment" } }
    private fun line(order: JSONObject, id: String) = order.getJSONArray("lines").list().singleOrNull { it.getString("id") == id }
        ?: error("The ticket line was not found")
    /**
     * optBoolean treats a product with no "active" field as inactive, so it is not found.
     */
    private fun product(ctx: JSONObject, id: String) =
        ctx.getJSONArray("inventory").list().singleOrNull { it.getString("id") == id && it.optBoolean("active") }
            ?: error("The item is not available in this branch")
    /**
     * The table must be in the configured list, and no other open dine-in order may sit on it.
     * Passing an order's own id as except lets that order keep the table it already holds.
     */
    private fun availableTable(s: JSONObject, table: String, except: String = "") {
        require(s.getJSONArray("tables").strings().contains(table)) { "Choose a configured table" }
        require(s.getJSONArray("orders").list().none { order ->
            order.getString("id") != except && order.optString("closed_at").isBlank() &&
                order.optString("mode") == "DINE_IN" && order.optString("table") == table
        }) { "This table is already occupied" }
    }

    /**
     * A chef sees only KITCHEN lines and a bartender only BAR lines; any other role gets every
     * line. Price, sale and complimentary fields are removed from line copies, and closed_at is
     * copied only when present.
     */
    private fun ticket(order: JSONObject, actor: JSONObject): JSONObject {
        val station = when (actor.optString("role")) {
            "head_chef" -> "KITCHEN"
            "bartender" -> "BAR"
            else -> null
        }
        val lines = JSONArray(order.getJSONArray("lines").list()
            .filter { station == null || it.getString("station") == station }
            .map { it.copy().apply { listOf("unit_price", "original_unit_price", "paid_sale_id", "complimentary_reference").forEach(::remove) } })
        return JSONObject().put("id", order.getString("id")).put("mode", order.getString("mode"))
            .put("table", order.optString("table")).put("customer", order.optString("customer"))
            .put("waiter", order.getString("waiter")).put("created_at", order.getString("created_at"))
            .put("fulfilment", order.getString("fulfilment")).put("lines", lines)
            .also { if (order.has("closed_at")) it.put("closed_at", order.get("closed_at")) }
    }

    /**
     * Staff who take orders or sell get the full order copy, and everyone else gets the ticket.
     * The review checks in call compare against this shape, so the client must send back the same
     * view it was given.
     */
    private fun visible(order: JSONObject, actor: JSONObject) =
        if (NativeRestaurantProtocol.allows(actor, "restaurant.order") || NativeRestaurantProtocol.allows(actor, "pos.sell"))
            order.copy() else ticket(order, actor)

    /**
     * Driver view: only non-cancelled lines, each reduced to name and qty. getString throws if the
     * order lacks customer, phone or address.
     */
    private fun delivery(order: JSONObject) = JSONObject()
        .put("id", order.getString("id")).put("customer", order.getString("customer"))
        .put("phone", order.getString("phone")).put("address", order.getString("address"))
        .put("items", JSONArray(order.getJSONArray("lines").list()
            .filter { it.getString("state") != "CANCELLED" }
            .map { JSONObject().put("name", it.getString("name")).put("qty", it.getInt("qty")) }))
        .put("fulfilment", order.getString("fulfilment"))

    /**
     * Every view loads a fresh copy of the domain and context. It first requires a restaurant
     * tenant and at least one of four restaurant or sale permissions, and each branch below then
     * narrows access with authorize.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun read(
        method: String,
        params: JSONArray
    ): Any {
        require(params.length() == 0) { "This restaurant view takes no parameters" }
        val base = store.domainRead("restaurant")
        val ctx = base.getJSONObject("context")
        val s = state(base.getJSONObject("state"), ctx)
        val actor = ctx.getJSONObject("actor")
        require(ctx.getJSONObject("tenant").getString("industry") == "restaurant")
        require(listOf(
            "restaurant.order",
            "restaurant.kitchen",
            "restaurant.drive",
            "pos.sell"
        ).any { NativeRestaurantProtocol.allows(actor, it) })
        return when (method) {
            "nativeInfo" -> JSONObject().put("schemaVersion", 1).put("adapterVersion", "2026.10.23-2")
                .put("kind", "ivb.native.restaurant").put("atomicExpectedOrder", true)
                .put("atomicMergeTarget", true).put("atomicMenuConfiguration", true).put("atomicApprovedPrices", true)
                .put("recipes", true)
            "snapshot" -> if (NativeRestaurantProtocol.allows(actor, "restaurant.order"))
                // Order-takers get the whole state except recipes. Anyone else must have kitchen
                // access and sees only station-filtered tickets.
                s.copy().apply { remove("recipes") }
            else {
                authorize(ctx, "restaurant.kitchen")
                JSONObject().put("schema", 1).put("tenant_id", s.getString("tenant_id"))
                    .put("branch_id", s.getString("branch_id"))
                    .put("orders", JSONArray(s.getJSONArray("orders").list().map { ticket(it, actor) }))
            }
            "catalogue" -> {
                authorize(ctx, "restaurant.order")
                JSONArray(ctx.getJSONArray("inventory").list().map {
                    it.copy().also { copy ->
                        if (actor.getString("role") !in setOf("owner", "manager")) {
                            copy.remove("cost")
                            copy.remove("cost_cents")
                            copy.remove("stock_value_cents")
                        }
                    }
                })
            }
            "overview" -> {
                authorize(ctx, "restaurant.order")
                // An order counts as open while closed_at is blank or absent.
                val open = s.getJSONArray("orders").list().filter { it.optString("closed_at").isBlank() }
                JSONObject().put("open_orders", open.size)
                    .put("occupied", JSONArray(open.filter { it.getString("mode") == "DINE_IN" }
                        .map { JSONObject().put("table", it.getString("table")).put("covers", it.getInt("covers")).put("waiter", it.getString("waiter")) }))
                    .put("ready", open.sumOf { order -> order.getJSONArray("lines").list().filter { it.getString("state") == "READY" }.sumOf { it.getInt("qty") } })
            }
            "drivers" -> {
                authorize(ctx, "restaurant.order")
                // Both driver role names count. display falls back to the username when absent.
                JSONArray(ctx.getJSONArray("users").list().filter { it.optString("role") in setOf("driver", "restaurant_driver") }.map {
                    JSONObject().put("username", it.getString("username")).put("display", it.optString("display", it.getString("username")))
                })
            }
            "staffView" -> {
                authorize(ctx, "restaurant.drive")
                JSONObject().put("schema", 1).put("tenant_id", s.getString("tenant_id"))
                    .put("branch_id", s.getString("branch_id"))
                    .put("deliveries", JSONArray(s.getJSONArray("orders").list().filter {
                        // A driver sees only their own open orders that are still DISPATCHED.
                        it.optString("closed_at").isBlank() && it.optString("driver") == actor.getString("username") &&
                            it.optString("fulfilment") == "DISPATCHED"
                    }.map(::delivery)))
            }
            "paymentHistory" -> {
                authorize(ctx, "pos.refund")
                // Each payment is tagged with its order id and the sum of refunds whose order_id
                // equals the payment's sale_id. BigDecimal.valueOf(cents, 2) turns 1250 into
                // 12.50. The flattened list is reversed, so the last appended payment comes first.
                val refunds = store.records("refunds")
                JSONArray(s.getJSONArray("orders").list().flatMap { order ->
                    order.getJSONArray("payments").list().map { payment ->
                        payment.copy().put("restaurant_order_id", order.getString("id")).put(
                            "refunded",
                            BigDecimal.valueOf(
                                refunds.list()
                                    .filter { it.getString("order_id") == payment.getString("sale_id") }
                                    .sumOf { it.getLong("total_cents") },
                                2
                            )
                        )
                    }
                }.reversed())
            }
            "nativeRecipes" -> {
                // Recipes are stored keyed by item id and returned as a plain array, along with
                // the full inventory for choosing components.
                authorize(ctx, "manage")
                val recipes = s.getJSONObject("recipes")
                JSONObject().put("schemaVersion", 1).put("tenant_id", s.getString("tenant_id"))
                    .put("branch_id", s.getString("branch_id"))
                    .put("recipes", JSONArray(recipes.keys().asSequence().map { recipes.getJSONObject(it) }.toList()))
                    .put("items", ctx.getJSONArray("inventory"))
            }
            else -> error("Unsupported local restaurant view")
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod", "ThrowsCount")
    fun call(operation: String, method: String, params: JSONArray): JSONObject {
        // params must be exactly the action name, its argument array and the modifiers object
        // (JSON null gives null).
        require(method == "nativeCommand" && params.length() == 3) { "Use the guarded native restaurant action" }
        val action = params.getString(0)
        val args = params.getJSONArray(1)
        val modifiers = params.optJSONObject(2)
        require(args.length() <= 4)
        // kind is passed to domainCommand and also picks the permission below. Example: a
        // transition to CANCELLED maps to refund and so needs pos.cancel, SERVED needs
        // restaurant.order, and PREPARING or READY need restaurant.kitchen.
        val kind =
            when (action) {
                "transition" -> when (args.optString(2)) {
                    "CANCELLED" -> "refund"
                    "SERVED" -> "restaurant_order"
                    else -> "restaurant_kitchen"
                }
                "deliver" -> "restaurant_drive"
                "open", "send", "close", "add", "split", "move", "fulfil" -> "restaurant_order"
                "merge" -> "refund"
                "acknowledge" -> "restaurant_kitchen"
                "configure" -> "inventory"
                "pay", "reviewPrices" -> "checkout"
                "saveRecipe", "prepareRecipe" -> "inventory"
                else -> "restaurant_order"
            }
        return store.domainCommand("restaurant", operation, JSONObject().put("method", method).put("params", params), null, kind) { raw, ctx, effects ->
            // Rejects the command when the reviewed record no longer matches the stored one.
            fun equal(reviewed: Any?, current: Any?) =
                require(NativeLocalDomainRules.canonical(reviewed) == NativeLocalDomainRules.canonical(current)) {
                    "This record changed. Refresh and review it before continuing"
                }

            // s is the stored state itself, or a fresh seed, so every change below lands in the
            // state returned at the end.
            val s = state(raw, ctx)
            val actor = ctx.getJSONObject("actor")
            // Configuration and recipe actions need manage whatever their kind.
            authorize(
                ctx,
                if (action in setOf("configure", "saveRecipe", "prepareRecipe")) {
                    "manage"
                } else {
                when (kind) {
                    "restaurant_drive" -> "restaurant.drive"
                    "checkout" -> "pos.sell"
                    "refund" -> "pos.cancel"
                    "restaurant_kitchen" -> "restaurant.kitchen"
                    else -> "restaurant.order"
                }
            }
            )
            // Review gate: before any change, modifiers must carry the record as the actor last
            // saw it, and equal rejects the action if the canonical forms differ.
            when (action) {
                "open" -> require(modifiers == null)
                "configure" -> {
                    require(modifiers?.optString("kind") == "configuration")
                    equal(modifiers.getJSONArray("tables"), s.getJSONArray("tables"))
                    equal(modifiers.getJSONObject("menu"), s.getJSONObject("menu"))
                }
                "reviewPrices" -> {
                    require(modifiers?.optString("kind") == "prices")
                    val order = order(s, args.getString(0))
                    // The reviewed order must match the visible one. The submitted price list must
                    // then name exactly the item ids of unpaid, non-complimentary, non-cancelled
                    // lines, and comparing both size and set rules out duplicates. Example: lines
                    // for items A, A and B need exactly one price each for A and B.
                    equal(modifiers.getJSONObject("order"), visible(order, actor))
                    val unpaidItemIds = order.getJSONArray("lines").list()
                        .filter {
                            it.optString("paid_sale_id").isBlank() &&
                                it.optString("complimentary_reference").isBlank() &&
                                it.getString("state") != "CANCELLED"
                        }
                        .map { it.getString("item_id") }
                        .toSet()
                    val prices = modifiers.getJSONArray("prices").list()
                    require(prices.size == unpaidItemIds.size && prices.map { it.getString("item_id") }.toSet() == unpaidItemIds)
                    // Each submitted price, converted to cents, must still equal the product's
                    // current price_cents.
                    prices.forEach { price ->
                        val submitted = NativeLocalDomainRules.decimalCents(price.get("price"))
                        val current = product(ctx, price.getString("item_id")).getLong("price_cents")
                        require(submitted == current) { "Menu prices changed again. Review the current prices" }
                    }
                }
                "merge" -> {
                    // Two reviewed orders must be sent, in the same order as the source and target
                    // ids in args.
                    require(modifiers?.optString("kind") == "orders" && modifiers.getJSONArray("orders").length() == 2)
                    for (index in 0 until 2) {
                        val reviewed = modifiers.getJSONArray("orders").getJSONObject(index)
                        equal(reviewed, visible(order(s, args.getString(index)), actor))
                    }
                }
                "saveRecipe", "prepareRecipe" -> {
                    // The reviewed recipe is compared with the stored one; opt gives null when
                    // none is stored, so a new recipe must be reviewed as absent.
                    require(modifiers?.optString("kind") == "recipe" && modifiers.optString("item_id") == args.getString(0))
                    equal(
                        modifiers.opt("recipe"),
                        s.getJSONObject("recipes").opt(args.getString(0))
                    )
                }
                "deliver" -> {
                    // Only the driver assigned to a DISPATCHED order may confirm delivery, and the
                    // reviewed delivery view must match.
                    val order = order(s, args.getString(0))
                    require(order.optString("driver") == actor.getString("username") && order.optString("fulfilment") == "DISPATCHED")
                    require(modifiers?.optString("kind") == "delivery")
                    equal(modifiers.getJSONObject("delivery"), delivery(order))
                }
                else -> {
                    // For every other action, the modifiers object is itself the reviewed order:
                    // its id must equal the first argument and it must equal the actor's visible
                    // view.
                    require(modifiers?.optString("id") == args.getString(0))
                    val target = order(s, args.getString(0))
                    equal(modifiers, visible(target, actor))
                }
            }
            val result: Any =
                when (action) {
                "transition" -> {
                    val order = order(s, args.getString(0))
                    require(order.optString("closed_at").isBlank())
                    val item = line(order, args.getString(1))
                    // A chef or bartender may only move lines at their own station.
                    station(actor, item)
                    val target = args.getString(2)
                    // SERVED and CANCELLED have no entry, so orEmpty gives an empty set and no
                    // further move is possible. Example: READY to PREPARING is rejected.
                    val allowed = mapOf(
                        "DRAFT" to setOf("CANCELLED"),
                        "SENT" to setOf("PREPARING", "CANCELLED"),
                        "PREPARING" to setOf("READY", "CANCELLED"),
                        "READY" to setOf("SERVED", "CANCELLED")
                    )[item.getString("state")].orEmpty()
                    require(target in allowed) { "This ticket has already changed" }
                    // Cancelling needs an editable order, an unpaid, non-complimentary line and a
                    // reason. cancel_ack starts true only for DRAFT lines, which the kitchen never
                    // received; other cancelled lines must be acknowledged before close.
                    if (target == "CANCELLED") {
                        editable(order)
                        require(item.optString("paid_sale_id").isBlank() && item.optString("complimentary_reference").isBlank())
                        item.put("cancel_reason", text(args.optString(3), "Cancellation reason", required = true))
                            .put("cancel_ack", item.getString("state") == "DRAFT")
                    }
                    item.put("state", target).put("updated_at", now())
                    visible(order, actor)
                }
                "merge" -> {
                    // Both orders are live objects inside s. Lines and payments are appended to
                    // the target, covers are added with addExact, so an int overflow throws
                    // ArithmeticException, and the source is emptied and closed with merged_into.
                    val source = order(s, args.getString(0))
                    val target = order(s, args.getString(1))
                    editable(source)
                    editable(target)
                    require(
                        source.getString("id") != target.getString("id") &&
                            source.getString("mode") == "DINE_IN" && target.getString("mode") == "DINE_IN"
                    )
                    source.getJSONArray("lines").list().forEach { target.getJSONArray("lines").put(it) }
                    source.getJSONArray("payments").list().forEach { target.getJSONArray("payments").put(it) }
                    target.put("covers", Math.addExact(target.getInt("covers"), source.getInt("covers")))
                    source.put("lines", JSONArray())
                        .put("payments", JSONArray())
                        .put("merged_into", target.getString("id"))
                        .put("closed_at", now())
                    target
                }
                "configure" -> configure(s, ctx, args.getJSONObject(0))
                "reviewPrices" -> {
                    // Eligible lines get the current product price in both unit_price and
                    // original_unit_price, which is exactly what pay later checks against
                    // price_cents.
                    val order = order(s, args.getString(0))
                    editable(order)
                    order.getJSONArray("lines").list().filter {
                        it.optString("paid_sale_id").isBlank() &&
                            it.optString("complimentary_reference").isBlank() &&
                            it.getString("state") != "CANCELLED"
                    }.forEach { line ->
                        val approved = product(ctx, line.getString("item_id")).get("price")
                        line.put("unit_price", approved).put("original_unit_price", approved)
                    }
                    order
                }
                "open" -> open(s, actor, args.getJSONObject(0))
                "move" -> {
                    // Only dine-in orders can move, and the new table must be configured and free.
                    val order = order(s, args.getString(0)).also { editable(it) }
                    require(order.getString("mode") == "DINE_IN")
                    val table = args.getString(1)
                    availableTable(s, table, order.getString("id"))
                    order.put("table", args.getString(1))
                }
                "add" -> add(s, ctx, args)
                "send" -> {
                    // Every DRAFT line gets the same new batch id and becomes SENT; sending with
                    // no DRAFT lines fails.
                    val order = order(s, args.getString(0)).also { editable(it) }
                    val lines = order.getJSONArray("lines").list().filter { it.getString("state") == "DRAFT" }
                    require(lines.isNotEmpty())
                    val batch = id()
                    lines.forEach { it.put("state", "SENT").put("batch", batch).put("sent_at", now()) }
                    order
                }
                "close" -> {
                    // Closing requires: every non-cancelled line SERVED and either paid or
                    // complimentary; every cancelled line acknowledged; and, unless the order is
                    // dine-in or has no active lines, fulfilment FULFILLED. Example: a takeaway
                    // order whose lines were all cancelled and acknowledged closes without
                    // fulfilment.
                    val order = order(s, args.getString(0)).also { editable(it) }
                    val lines = order.getJSONArray("lines").list()
                    val active = lines.filter { it.getString("state") != "CANCELLED" }
                    require(active.all {
                        (it.optString("paid_sale_id").isNotBlank() || it.optString("complimentary_reference").isNotBlank()) &&
                            it.getString("state") == "SERVED"
                    }) { "Serve and pay all items before closing" }
                    require(lines.all { it.getString("state") != "CANCELLED" || it.optBoolean("cancel_ack") }) {
                        "Kitchen must acknowledge cancelled tickets"
                    }
                    require(
                        active.isEmpty() || order.getString("mode") == "DINE_IN" ||
                            order.getString("fulfilment") == "FULFILLED"
                    ) { "Complete collection or delivery before closing" }
                    order.put("closed_at", now())
                }
                "split" -> {
                    val order = order(s, args.getString(0)).also { editable(it) }
                    val item = line(order, args.getString(1))
                    val qty = args.getInt(2)
                    // The split amount must leave at least one unit behind. Example: qty 5 split
                    // by 2 leaves 3, plus a new line of 2 with a new id and the same state, price
                    // and modifiers.
                    require(item.optString("paid_sale_id").isBlank() && item.optString("complimentary_reference").isBlank() && item.getString("state") != "CANCELLED" && qty in 1 until item.getInt("qty"))
                    item.put("qty", item.getInt("qty") - qty)
                    order.getJSONArray("lines").put(item.copy().put("id", id()).put("qty", qty))
                    order
                }
                "acknowledge" -> {
                    // Kitchen or bar staff confirm a cancelled line at their own station, which
                    // close needs.
                    val order = order(s, args.getString(0))
                    val item = line(order, args.getString(1))
                    station(actor, item)
                    require(item.getString("state") == "CANCELLED")
                    item.put("cancel_ack", true)
                    visible(order, actor)
                }
                "pay" -> pay(s, ctx, effects, operation, args)
                "fulfil", "deliver" -> fulfil(s, ctx, args, action == "deliver")
                "saveRecipe" -> saveRecipe(s, ctx, args)
                "prepareRecipe" -> {
                    // The third argument must repeat the operation id. Each component quantity is
                    // scaled by portions, so 0.25 per portion over 4 portions becomes 1.
                    require(args.getString(2) == operation)
                    val itemId = args.getString(0)
                    val portions = args.getInt(1)
                    require(portions in 1..10_000)
                    val entries = s.getJSONObject("recipes").getJSONObject(itemId).getJSONArray("components").list()
                        .map {
                            JSONObject().put("item_id", it.getString("item_id"))
                                .put(
                                    "quantity",
                                    DomainRules.quantityString(DomainRules.quantity(it.get("quantity"), false).multiply(BigDecimal(portions)))
                                )
                        }
                    // effects.produce gets the scaled components, and its result is returned with
                    // the item id and portions added.
                    effects.produce(JSONArray(entries), itemId, BigDecimal(portions), operation)
                        .put("item_id", itemId).put("portions", portions)
                }
                else -> error("Unsupported native restaurant action")
                }
            // Each successful action appends one audit entry; the loop below drops the oldest
            // entries from the front, keeping the latest 1,000.
            s.getJSONArray("audit").put(
                JSONObject().put("at", now()).put("by", actor.getString("username"))
                    .put("action", action).put("operation_id", operation)
            )
            while (s.getJSONArray("audit").length() > 1_000) s.getJSONArray("audit").remove(0)
            // An action that would leave more than 10,000 orders in the state is rejected.
            require(s.getJSONArray("orders").length() <= 10_000)
            JSONObject().put("state", s).put("result", result)
        }
    }

    /**
     * Roles other than head_chef and bartender are not limited by station.
     */
    private fun station(actor: JSONObject, item: JSONObject) {
        when (actor.getString("role")) {
            "head_chef" -> require(item.getString("station") == "KITCHEN")
            "bartender" -> require(item.getString("station") == "BAR")
        }
    }

    /**
     * Tables, if given, are limited to 200, each checked text of up to 40 characters, with no
     * duplicates, and every table held by an open dine-in order must stay. A menu entry is written
     * only when item_id is present: station defaults to KITCHEN, at most 10 modifier groups are
     * passed to the protocol with options joined by newlines, and an existing entry is replaced.
     * The returned state copy leaves out recipes.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun configure(s: JSONObject, ctx: JSONObject, input: JSONObject): JSONObject {
        input.optJSONArray("tables")?.let { raw ->
            require(raw.length() <= 200)
            val tables = raw.strings().map { text(it, "Table", 40, true) }
            require(tables.distinct().size == tables.size)
            val occupied = s.getJSONArray("orders").list()
                .filter { it.optString("closed_at").isBlank() && it.getString("mode") == "DINE_IN" }
                .map { it.getString("table") }
            require(occupied.all(tables::contains)) { "Cannot remove an occupied table" }
            s.put("tables", JSONArray(tables))
        }
        if (input.has("item_id")) {
            val item = product(ctx, input.getString("item_id"))
            val station = input.optString("station", "KITCHEN")
            require(station in setOf("KITCHEN", "BAR"))
            val groups = input.optJSONArray("groups") ?: JSONArray()
            require(groups.length() <= 10)
            val modifierGroups = NativeRestaurantProtocol.modifierGroups(groups.list().map {
                Triple(it.getString("name"), it.getBoolean("required"), it.getJSONArray("options").strings().joinToString("\n"))
            })
            s.getJSONObject("menu").put(
                item.getString("id"),
                JSONObject().put("id", item.getString("id"))
                    .put("category", text(input.optString("category", "Menu"), "Category", 80, true))
                    .put("station", station).put("enabled", input.getBoolean("enabled"))
                    .put("groups", modifierGroups)
            )
        }
        return s.copy().apply { remove("recipes") }
    }

    /**
     * covers is passed on as a string for openInput to check. Dine-in orders need a free table,
     * while other modes get a blank table. Each new order starts with a new id, the actor as
     * waiter, no lines or payments, and fulfilment OPEN.
     */
    private fun open(s: JSONObject, actor: JSONObject, input: JSONObject): JSONObject {
        val normalised = NativeRestaurantProtocol.openInput(
            input.getString("mode"),
            input.optString("table"),
            input.get("covers").toString(),
            input.optString("customer"),
            input.optString("phone"),
            input.optString("address")
        )
        if (normalised.getString("mode") == "DINE_IN") availableTable(s, normalised.getString("table"))
        else normalised.put("table", "")
        val order = normalised
            .put("id", id())
            .put("waiter", actor.getString("username"))
            .put("created_at", now())
            .put("lines", JSONArray())
            .put("payments", JSONArray())
            .put("fulfilment", "OPEN")
        s.getJSONArray("orders").put(order)
        return order
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun add(s: JSONObject, ctx: JSONObject, args: JSONArray): JSONObject {
        // Lines can only be added while fulfilment is OPEN. getJSONObject throws when the item has
        // no menu entry, and the item must be enabled, not marked kds_86, not packaging, and sold
        // per each.
        val order = order(s, args.getString(0)).also { editable(it) }
        require(order.getString("fulfilment") == "OPEN")
        val input = args.getJSONObject(1)
        val item = product(ctx, input.getString("item_id"))
        val menu = s.getJSONObject("menu").getJSONObject(item.getString("id"))
        require(menu.getBoolean("enabled") && !item.optBoolean("kds_86") && !item.optBoolean("packaging_enabled") && item.getString("unit") == "each") {
            "This menu item is unavailable or is not an each-unit item"
        }
        val qty = input.getInt("qty")
        require(qty in 1..100 && item.getString("sku").isNotBlank())
        val selections = input.optJSONObject("modifiers") ?: JSONObject()
        val modifiers = JSONArray()
        // For each menu group, a required group must have a selection, and any selection must be
        // one of its options. Chosen values are stored as "group: value" strings.
        menu.getJSONArray("groups").list().forEach { group ->
            val value = text(selections.optString(group.getString("name")), "Modifier", 60)
            require(!group.getBoolean("required") || value.isNotEmpty())
            require(value.isEmpty() || value in group.getJSONArray("options").strings())
            if (value.isNotEmpty()) modifiers.put("${group.getString("name")}: $value")
        }
        // New lines start as DRAFT with both unit prices copied from the product's current price.
        order.getJSONArray("lines").put(
            JSONObject().put("id", id()).put("item_id", item.getString("id"))
                .put("sku", item.getString("sku")).put("name", item.getString("name")).put("qty", qty)
                .put("unit_price", item.get("price"))
                .put("original_unit_price", item.get("price"))
                .put("station", menu.getString("station"))
                .put("modifiers", modifiers).put("note", text(input.optString("note"), "Kitchen note"))
                .put("state", "DRAFT")
        )
        return order
    }

    /**
     * There are two paths. An OPEN delivery order is handed to a driver: proof must be the
     * username of a driver in the branch, and the order becomes DISPATCHED; the deliver action
     * cannot take this path. Otherwise the order must be takeaway or a dispatched delivery: proof
     * is stored, fulfilment becomes FULFILLED and active lines become SERVED. Dine-in orders fail
     * both paths, and deliver returns the driver view.
     */
    private fun fulfil(s: JSONObject, ctx: JSONObject, args: JSONArray, dispatch: Boolean): JSONObject {
        val order = order(s, args.getString(0)).also { editable(it) }
        val active = order.getJSONArray("lines").list().filter { it.getString("state") != "CANCELLED" }
        require(active.isNotEmpty() && active.all { it.getString("state") in setOf("READY", "SERVED") }) {
            "Wait until all items are ready"
        }
        val proof = text(args.getString(1), "Handover confirmation", required = true)
        if (dispatch) require(order.getString("mode") == "DELIVERY" && order.optString("driver") == ctx.getJSONObject("actor").getString("username") && order.optString("fulfilment") == "DISPATCHED")
        if (order.getString("mode") == "DELIVERY" && order.getString("fulfilment") == "OPEN") {
            require(!dispatch)
            require(ctx.getJSONArray("users").list().any { it.getString("username") == proof && it.getString("role") in setOf("driver", "restaurant_driver") }) {
                "Choose an active driver in this branch"
            }
            order.put("driver", proof).put("fulfilment", "DISPATCHED")
        } else {
            require(order.getString("mode") in setOf("TAKEAWAY", "DELIVERY") && (order.getString("mode") != "DELIVERY" || order.getString("fulfilment") == "DISPATCHED"))
            order.put("proof", proof).put("fulfilment", "FULFILLED")
            active.forEach { it.put("state", "SERVED") }
        }
        return if (dispatch) delivery(order) else order
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun pay(
        s: JSONObject,
        ctx: JSONObject,
        effects: NativeStore.DomainEffects,
        operation: String,
        args: JSONArray
    ): JSONObject {
        // Only cash is accepted. The line ids must be non-empty, distinct, all present in the
        // order and all unpaid.
        val order = order(s, args.getString(0)).also { editable(it) }
        require(args.getString(3) == "CASH") { "This payment action records cash only" }
        val ids = args.getJSONArray(1).strings()
        val selected = order.getJSONArray("lines").list().filter { it.getString("id") in ids }
        require(ids.isNotEmpty() && ids.toSet().size == ids.size && selected.size == ids.size && selected.all(NativeRestaurantProtocol::unpaid))
        val stock = linkedMapOf<String, BigDecimal>()
        var total = 0L
        // Each line's two stored prices must equal the product's current price_cents. Quantities
        // are summed per item, so two lines of the same item become one sale line.
        selected.forEach { line ->
            val item = product(ctx, line.getString("item_id"))
            val price = item.getLong("price_cents")
            require(price == NativeLocalDomainRules.decimalCents(line.get("original_unit_price")) &&
                price == NativeLocalDomainRules.decimalCents(line.get("unit_price"))) {
                "Menu prices changed. Review current prices with the customer before taking payment"
            }
            total = DomainRules.addMoney(total, DomainRules.lineTotal(price, BigDecimal(line.getInt("qty"))))
            stock[item.getString("id")] = stock.getOrDefault(item.getString("id"), BigDecimal.ZERO).add(BigDecimal(line.getInt("qty")))
        }
        // Each sale line passes the version, price, unit and tax code read now from
        // effects.product as expected values.
        val saleLines = JSONArray(stock.map { (itemId, quantity) ->
            val current = effects.product(itemId)
            JSONObject().put("itemId", itemId)
                .put("quantity", DomainRules.quantityString(quantity))
                .put("expectedVersion", current.getLong("version"))
                .put("expectedUnitPriceCents", current.getLong("price_cents"))
                .put("expectedUnit", current.getString("unit"))
                .put("expectedTaxCode", current.getString("tax_code"))
        })
        val tendered = NativeLocalDomainRules.decimalCents(args.get(2))
        // The sale's operation id is the command's id with "-SALE" added. The selected lines are
        // then stamped with the new sale id.
        val sale = effects.cashSale(
            JSONObject()
                .put("operationId", operation + "-SALE")
                .put("lines", saleLines)
                .put("paymentMethod", "CASH")
                .put("tenderedCents", tendered)
                .put("expectedTotalCents", total)
                .put("expectedVatRegistered", effects.business().getBoolean("vat_registered"))
        )
        selected.forEach { it.put("paid_sale_id", sale.getString("id")) }
        // Amounts are stored as two-decimal values. Example: a total of 1850 cents with 2000
        // tendered records 18.50, 20.00 and 1.50 change.
        order.getJSONArray("payments").put(JSONObject().put("checkout_id", operation).put("sale_id", sale.getString("id"))
            .put("method", "CASH").put("total", BigDecimal.valueOf(total, 2)).put("tendered", BigDecimal.valueOf(tendered, 2))
            .put("change", BigDecimal.valueOf(tendered - total, 2)).put("at", now()))
        return order
    }

    /**
     * The target must be sold per each and be neither batch tracked nor packaging. Each normalised
     * ingredient must be an active product without those flags, with a quantity that
     * NativeStockRules accepts for its unit. The recipe is stored under the item id and replaces
     * any earlier one.
     */
    private fun saveRecipe(s: JSONObject, ctx: JSONObject, args: JSONArray): JSONObject {
        val itemId = args.getString(0)
        val target = product(ctx, itemId)
        require(target.getString("unit") == "each" && !target.optBoolean("batch_tracked") && !target.optBoolean("packaging_enabled"))
        val ingredients = NativeRestaurantProtocol.ingredients(itemId, args.getJSONArray(1).list().map {
            it.getString("item_id") to it.get("quantity").toString()
        })
        ingredients.list().forEach {
            val other = product(ctx, it.getString("item_id"))
            require(!other.optBoolean("batch_tracked") && !other.optBoolean("packaging_enabled"))
            NativeStockRules.wholeUnits(other.getString("unit"), DomainRules.quantity(it.get("quantity"), false))
        }
        val recipe = JSONObject()
            .put("id", "recipe:$itemId").put("tenant_id", s.getString("tenant_id"))
            .put("branch_id", s.getString("branch_id")).put("item_id", itemId)
            .put("components", ingredients).put("updated_at", now())
        s.getJSONObject("recipes").put(itemId, recipe)
        return recipe
    }
}
