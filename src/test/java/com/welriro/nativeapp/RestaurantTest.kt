/*
 * Drives the restaurant service screen on the restaurant sample, mixing taps with direct
 * IVRestaurant commands sent through the client. Screen actions finish on background work, so each
 * tap that starts such work is followed by settle(), which go() bundles with the tap. Every
 * command carries a guard, which is the order or configuration as last read, and the tests rely on
 * a changed guard being refused. The tests cover opening orders, the kitchen flow, splits and
 * merges, cash at reviewed prices, fulfilment, menu and recipe setup, receipts, pending operations
 * and refusals.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Restaurant service on the restaurant sample (tables 1 and 2, Sample meal R 25.00, Sample drink R 15.00), from the workspace menu. */
@RunWith(RobolectricTestRunner::class)
class RestaurantTest {
    /**
     * JUnit makes a new instance for each test method, so this runs once per test and every test
     * starts in a newly explored sample.
     */
    private val app = Driver().apply { tap("Explore Restaurant / takeaway") }
    /**
     * These are getters so that each use reads the activity's current store and client; the client
     * getter throws when nobody is signed in.
     */
    private val store get() = app.activity.store
    private val client get() = app.activity.localClient!!
    /**
     * Re-reads every inventory record on each call, so meal and drink reflect later saves and
     * sales; single fails unless exactly one item has the SKU.
     */
    private fun item(sku: String) = store.records("inventory_items").let { all -> NativeRestaurantProtocol.objects(all).single { it.getString("sku") == sku } }
    private val meal get() = item("SAMPLE-001")
    private val drink get() = item("SAMPLE-002")

    /** Runs what the screen's background work posts back until the screen is idle. */
    private fun settle() {
        // Gives up silently after 1,000 rounds of 10 ms, about ten seconds, and returns at once
        // when the current screen is not a busy restaurant screen.
        repeat(1000) {
            app.idle()
            if ((app.activity.current as? NativeRestaurantScreen)?.isBusy != true) return
            Thread.sleep(10)
        }
    }

    private fun go(label: String, index: Int = 0) { app.tap(label, index); settle() }
    /**
     * Clicks the first checkbox whose text starts with the given text; a click toggles the box, so
     * ticking the same box twice clears it.
     */
    private fun tick(text: String) = app.views().filterIsInstance<CheckBox>().first { it.text.startsWith(text) }.performClick()
    /**
     * Advances the main looper's clock so that timers falling due in that span run, then waits for
     * the screen's work to finish.
     */
    private fun later(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); settle() }
    private fun snapshot() = client.serviceRead("IVRestaurant", "snapshot", JSONArray()).getJSONObject("result")
    private fun order(id: String) = NativeRestaurantProtocol.objects(snapshot().getJSONArray("orders")).single { it.getString("id") == id }
    private fun lines(id: String) = NativeRestaurantProtocol.objects(order(id).getJSONArray("lines"))

    /** A command as another device sends it, guarded by the current order (or the configuration). */
    private fun act(action: String, vararg args: Any, guard: Any? = null): JSONObject =
        client.serviceCall("T-" + UUID.randomUUID(), "IVRestaurant", "nativeCommand", JSONArray().put(action).put(JSONArray(args.toList()))
            .put(guard ?: if (action == "open") JSONObject.NULL else order(args[0] as String))).getJSONObject("result")

    /**
     * Fills table, phone and address for every mode, sets two covers, and returns the new order's
     * id.
     */
    private fun open(mode: String, table: String = "", customer: String = "Guest") = act("open",
        JSONObject().put("mode", mode).put("table", table).put("covers", 2).put("customer", customer).put("phone", "0820000000").put("address", "1 Long St")).getString("id")

    private fun add(id: String, item: JSONObject, qty: Int) = act("add", id, JSONObject().put("item_id", item.getString("id")).put("qty", qty).put("modifiers", JSONObject()).put("note", ""))

    /** Moves every SENT line of the order along the kitchen flow up to state. */
    private fun advance(id: String, state: String) = listOf("PREPARING", "READY", "SERVED").take(listOf("SENT", "PREPARING", "READY", "SERVED").indexOf(state))
        .forEach { next -> lines(id).forEach { act("transition", id, it.getString("id"), next) } }

    /** An order holding the given items (qty each), sent and moved along the kitchen flow up to state. */
    private fun ticket(mode: String, table: String, vararg items: Pair<JSONObject, Int>, state: String = "SENT", customer: String = "Guest"): String {
        // Items are added before the send so that it covers all of them, and advance then moves
        // them along.
        val id = open(mode, table, customer)
        items.forEach { (item, qty) -> add(id, item, qty) }
        act("send", id)
        advance(id, state)
        return id
    }

    private fun service() { go("Restaurant service") }

    @Test
    fun floorKitchenAndDriverViewsRefreshInTheForegroundAndOrdersOpenInEachMode() {
        service()
        assertTrue(app.texts().toString(), app.sees("Table 1 · Available"))
        go("Open a new order")
        go("Open order")
        // Opening a dine-in order without choosing a table is refused with this message.
        assertTrue(app.sees("Choose a configured table."))
        app.choose("Table for dine-in", "1")
        go("Open order")
        assertTrue(app.sees("DINE_IN · OPEN · owner"))
        listOf("TAKEAWAY" to "Lerato", "DELIVERY" to "Sipho").forEach { (mode, name) ->
            go("All tables & orders")
            go("Open a new order")
            app.choose("Service", mode)
            app.type("Customer / collection name", name)
            app.type("Phone for delivery", "0821234567")
            app.type("Delivery address", "12 Long St")
            go("Open order")
            assertTrue(app.sees("${mode.lowercase()} · $name"))
        }
        go("All tables & orders")
        // Table 1 shows as in service; the takeaway and delivery orders, which set no table, left
        // it that way.
        assertTrue(app.sees("Table 1 · In service"))
        // Another device opens an order: the floor shows it after 15 s, but not while the app is paused.
        open("TAKEAWAY", customer = "Ayanda")
        // The order is not shown at 14 seconds but is at 15, so the foreground refresh comes after
        // more than 14 and at most 15 seconds.
        later(14)
        assertFalse(app.sees("takeaway · Ayanda"))
        later(1)
        assertTrue(app.sees("takeaway · Ayanda"))
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // While the activity is paused, even 30 seconds pass with no refresh; resuming refreshes
        // at once, since only settle runs before the check and the clock does not advance.
        instrumentation.runOnMainSync { instrumentation.callActivityOnPause(app.activity) }
        open("TAKEAWAY", customer = "Bongani")
        later(30)
        assertFalse(app.sees("takeaway · Bongani"))
        instrumentation.runOnMainSync { instrumentation.callActivityOnResume(app.activity) }
        settle()
        assertTrue(app.sees("takeaway · Bongani"))
        go("Kitchen tickets")
        // No order has been sent to the kitchen yet, so the kitchen view shows its empty message.
        assertTrue(app.sees("No active kitchen tickets for your permitted station."))
        go("Back")
        go("Sample controls")
        // The sample driver has no dispatched delivery, so the driver's service view shows its
        // empty message.
        go("Use sample driver")
        service()
        assertTrue(app.sees("No dispatched delivery is assigned to your login."))
    }

    @Test
    fun itemsWithModifiersGoThroughTheKitchenAndACancellationNeedsAReasonAndAnAcknowledgement() {
        // Makes the meal a kitchen item in the Meals category with a required Size choice of Small
        // or Large, and keeps tables 1 and 2; the guard is the configuration taken from the
        // current snapshot.
        act("configure", JSONObject().put("tables", JSONArray().put("1").put("2")).put("item_id", meal.getString("id")).put("category", "Meals")
            .put("station", "KITCHEN").put("enabled", true).put("groups", JSONArray().put(JSONObject().put("name", "Size").put("required", true)
                .put("options", JSONArray().put("Small").put("Large")))), guard = NativeRestaurantProtocol.configuration(snapshot()))
        val id = open("DINE_IN", "1")
        service()
        go("Table 1 · In service")
        go("Add menu items")
        go("Add to ticket")
        app.type("Quantity (1–100)", "2")
        app.type("Kitchen notes / allergy instructions", "No onions")
        // Adding without a Size is refused because the group is required.
        go("Add item")
        assertTrue(app.sees("Choose Size."))
        app.choose("Size *", "Large")
        go("Add item")
        go("Add menu items")
        // Index 1 picks the second Add to ticket button, which adds the drink with no modifiers.
        go("Add to ticket", 1)
        go("Add item")
        go("Send new items to kitchen")
        go("Kitchen tickets")
        go("Start preparation")
        go("Ready to serve")
        go("Mark served")
        go("Tables & orders")
        go("Table 1 · In service")
        // A Confirm without a reason is refused; the final assertions show that the cancelled line
        // is the drink, while the meal stays served.
        go("Cancel item")
        go("Confirm")
        assertTrue(app.sees("Enter a confirmation of 1–240 characters."))
        app.type("Cancellation reason", "Guest changed their mind")
        go("Confirm")
        go("Kitchen tickets")
        go("Acknowledge cancellation")
        // Destructuring relies on the lines staying in the order they were added, with the meal
        // first and the drink second.
        val (food, drinks) = lines(id)
        assertEquals(listOf("SERVED", 2, "[\"Size: Large\"]", "No onions"), listOf(food.getString("state"), food.getInt("qty"), food.getJSONArray("modifiers").toString(), food.getString("note")))
        assertEquals(listOf("CANCELLED", "Guest changed their mind", true), listOf(drinks.getString("state"), drinks.getString("cancel_reason"), drinks.getBoolean("cancel_ack")))
    }

    @Test
    fun portionsSplitTheBillMovesToAFreeTableAndMergesIntoAnother() {
        // A single meal line of quantity 3, sent to the kitchen.
        val id = ticket("DINE_IN", "1", meal to 3)
        service()
        go("Table 1 · In service")
        go("Split portions for separate payment")
        app.type("Portions for the new line", "3")
        go("Split line")
        // Splitting all 3 portions would leave nothing on the line, so it is refused; splitting 1
        // gives lines of 2 and 1.
        assertTrue(app.sees("Split fewer than the line quantity, using whole portions."))
        app.type("Portions for the new line", "1")
        go("Split line")
        assertEquals(listOf(2, 1), lines(id).map { it.getInt("qty") })
        go("Move table")
        // Table 2 is the only free table, so the bill moves there and table 1 becomes free for the
        // next order.
        go("Move bill")
        assertEquals("2", order(id).getString("table"))
        val other = ticket("DINE_IN", "1", drink to 1)
        // That order came from a direct command, so the screen needs a refresh before it can offer
        // it as the merge target.
        go("Refresh")
        go("Merge into another table bill")
        go("Merge bills")
        // A merge needs the confirmation box ticked first.
        assertTrue(app.sees("Confirm the two bills first."))
        tick("Combine these two bills.")
        go("Merge bills")
        // The target keeps its one drink and gains the moved lines of 2 and 1; the covers add up
        // to 2 + 2 = 4, and the source points to the target through merged_into.
        assertEquals(listOf(1, 2, 1), lines(other).map { it.getInt("qty") })
        assertEquals(4, order(other).getInt("covers"))
        assertEquals(other, order(id).getString("merged_into"))
    }

    @Test
    fun cashForChosenLinesIsTakenAtReviewedPricesLandsAsASaleAndTheOrderCloses() {
        val id = ticket("DINE_IN", "1", meal to 2, drink to 1, state = "SERVED")
        // Copies the meal with only the catalogue's inventory fields and its id, then raises the
        // price to R 26.00 directly in the store, so the open order now holds outdated prices.
        val fields = NativeCatalogue.coreTables.single { it.table == "inventory_items" }.fields.map { it.key } + "id"
        store.saveRecord("inventory_items", JSONObject(meal, fields.toTypedArray()).put("price_cents", 2600))
        service()
        go("Table 1 · In service")
        // Starts a cash payment; clicking the drink's box takes the drink out and leaves the two
        // meals, and the received box is ticked every time.
        fun pay(cash: String, drinkToo: Boolean = false) {
            go("Take cash payment")
            if (!drinkToo) tick("1 × Sample drink")
            app.type("Cash received", cash)
            tick("I have received")
        }
        pay("60")
        go("Record cash payment")
        // The price change is caught at payment time, and no sale is recorded until the new prices
        // are reviewed.
        assertTrue(app.sees("Menu prices changed. Review current prices with the customer before taking payment"))
        go("Reload restaurant")
        go("Review current menu prices")
        // Each of the 2 meals moves from R 25.00 to R 26.00, so the reviewed total is R 52.00.
        assertTrue(app.sees("2 × R 25.00 → R 26.00 per item"))
        tick("I confirmed these revised prices")
        go("Apply reviewed prices")
        pay("50")
        // R 50.00 against R 52.00 leaves R 2.00 due, and the record button stays disabled.
        assertTrue(app.sees("Still due: R 2.00"))
        assertFalse(app.views().filterIsInstance<Button>().single { it.text == "Record cash payment" }.isEnabled)
        app.type("Cash received", "60")
        tick("I have received")
        // R 60.00 − R 52.00 = R 8.00 in change.
        assertTrue(app.sees("Change: R 8.00"))
        go("Record cash payment")
        // The second payment takes the drink alone at its R 15.00 price, with exact cash.
        pay("15", drinkToo = true)
        go("Record cash payment")
        go("Close completed order")
        go("All tables & orders")
        assertTrue(app.sees("Table 1 · Available"))
        val sales = NativeRestaurantProtocol.objects(store.records("orders")).sortedBy { it.getString("order_number") }
        // Each payment becomes its own sale, one of 5,200 cents with 800 in change and one of
        // 1,500 with none; payments record the sale total, not the cash handed over.
        assertEquals(listOf(5200L to 800L, 1500L to 0L), sales.map { it.getLong("total_cents") to it.getLong("change_cents") })
        assertEquals(listOf(5200L, 1500L), NativeRestaurantProtocol.objects(store.records("payments")).map { it.getLong("amount_cents") }.sortedDescending())
        // Stock ends at 18 and 19 after two meals and one drink are sold.
        assertEquals(listOf("18", "19"), listOf(meal, drink).map { it.getString("stock_quantity") })
        assertTrue(order(id).getString("closed_at").isNotBlank())
    }

    @Test
    fun takeawayIsCollectedDeliveriesAreDispatchedConfirmedAndHandedOverByTheDriver() {
        // Two orders reach READY, but the third is only SENT, so its dispatch can be refused
        // later.
        ticket("TAKEAWAY", "", meal to 1, state = "READY", customer = "Lerato")
        ticket("DELIVERY", "", meal to 1, state = "READY", customer = "Sipho")
        val late = ticket("DELIVERY", "", drink to 1, customer = "Thabo")
        service()
        go("Open ticket")
        go("Confirm collection")
        app.type("Who collected this order?", "Lerato in person")
        go("Confirm")
        go("All tables & orders")
        // The Open ticket indexes follow the orders as listed, so 1 is the ready delivery and 2 is
        // the one still in the kitchen.
        go("Open ticket", 1)
        go("Dispatch to a driver")
        go("Dispatch order")
        go("Record delivery confirmation")
        app.type("Who received this order? Record the handover details.", "Sipho at the door")
        go("Confirm")
        go("All tables & orders")
        go("Open ticket", 2)
        go("Dispatch to a driver")
        go("Dispatch order")
        // Dispatch is refused while any item is not ready; once the lines are advanced and the
        // screen reloads, it succeeds.
        assertTrue(app.sees("Wait until all items are ready"))
        advance(late, "READY")
        go("Reload restaurant")
        go("Dispatch to a driver")
        go("Dispatch order")
        go("Back")
        go("Sample controls")
        // After the switch, the driver's view shows the delivery that was dispatched from the
        // owner's login, and the final assertions record sample_driver as its driver.
        go("Use sample driver")
        service()
        assertTrue(app.sees("Thabo"))
        go("Confirm handover")
        app.type("Recipient and handover details", "Handed to Thabo")
        go("Confirm")
        assertTrue(app.sees("No dispatched delivery is assigned to your login."))
        // Reads the raw domain state, where orders are listed in the order they were opened, as
        // the proof assertion relies on.
        val orders = NativeRestaurantProtocol.objects(store.domainRead("restaurant").getJSONObject("state").getJSONArray("orders"))
        assertEquals(listOf("Lerato in person", "Sipho at the door", "Handed to Thabo"), orders.map { it.getString("proof") })
        assertEquals(listOf("FULFILLED", "sample_driver"), listOf(orders[2].getString("fulfilment"), orders[2].getString("driver")))
    }

    @Test
    fun managerConfiguresMenuAndTablesAndRecordsAPreparedRecipeBatch() {
        service()
        go("Menu & tables")
        // A repeated table name is refused.
        app.type("Table names, separated by commas", "1, 2, 2")
        go("Save menu & tables")
        assertTrue(app.sees("Use unique table names, at most 40 characters each."))
        app.type("Table names, separated by commas", "1, 2, Patio")
        // Choosing another product while there are unsaved edits raises a warning; the later check
        // shows that the category and the modifier group end up saved on the meal.
        app.choose("Publish / update a product", "Sample meal")
        app.idle()
        app.type("Menu category", "Mains")
        app.choose("Publish / update a product", "Sample drink")
        assertTrue(app.dialog()!!.startsWith("The current product's category, availability and modifiers have not been saved."))
        go("Add modifier group")
        app.type("Group name", "Size")
        tick("A choice is required")
        app.type("Choices, one per line", "Small\nLarge")
        go("Save menu & tables")
        assertTrue(app.sees("Table Patio · Available"))
        val spec = snapshot().getJSONObject("menu").getJSONObject(meal.getString("id"))
        assertEquals("Mains · [{\"name\":\"Size\",\"required\":true,\"options\":[\"Small\",\"Large\"]}]", "${spec.getString("category")} · ${spec.getJSONArray("groups")}")
        go("Recipes & preparation")
        go("Add recipe")
        // The recipe makes the meal from the drink's stock, at 2 per portion at first and then
        // edited to 1.
        app.choose("Finished menu item", "Sample meal · SAMPLE-001")
        app.choose("Stock item", "Sample drink · SAMPLE-002")
        app.type("Quantity per finished portion", "2")
        go("Save recipe")
        go("Recipes & preparation")
        go("Edit recipe")
        app.type("Quantity per finished portion", "1")
        go("Save recipe")
        go("Recipes & preparation")
        go("Record prepared batch")
        app.type("Finished portions actually prepared", "3")
        tick("These portions have been prepared.")
        go("Record prepared batch")
        go("Recipes & preparation")
        // The three prepared portions are added to the meal and take 3 × 1 from the drink: 20 + 3
        // = 23 and 20 − 3 = 17.
        assertTrue(app.sees("Sample drink · 1 base units per portion") && app.sees("Ready portions: 23"))
        assertEquals(listOf("23", "17"), listOf(meal, drink).map { it.getString("stock_quantity") })

        // A backup whose batch and its movements carry the batch's own reference, as another device records it, is whole.
        val grill = Driver().apply { createBusiness("Grill House", industry = "Restaurant / takeaway") }.activity
        grill.licence.startTrial(grill.store.session()!!)
        val (dish, side) = listOf("Dish", "Side").map { grill.store.saveRecord("inventory_items", JSONObject().put("name", it).put("price_cents", 500).put("stock_quantity", "10").put("unit", "each")).getString("id") }
        // prepareRecipe gets its own operation id appended to its parameters; the guard is built
        // from the dish and the recipe as read, or from null before a recipe exists.
        fun command(action: String, params: JSONArray, recipe: JSONObject? = null, operation: String = "RESTAURANT-${UUID.randomUUID()}") = grill.localClient!!.serviceCall(operation,
            "IVRestaurant", "nativeCommand", JSONArray().put(action).put(params.also { if (action == "prepareRecipe") it.put(operation) }).put(NativeRestaurantProtocol.recipeGuard(dish, recipe)))
        command("saveRecipe", JSONArray().put(dish).put(NativeRestaurantProtocol.ingredients(dish, listOf(side to "1"))))
        val recipe = grill.localClient!!.serviceRead("IVRestaurant", "nativeRecipes", JSONArray()).getJSONObject("result").getJSONArray("recipes").getJSONObject(0)
        // The result's reference names the batch, and the export carries the same value in its
        // reference and reference_id fields.
        val batch = command("prepareRecipe", JSONArray().put(dish).put(2), recipe).getJSONObject("result").getString("reference")
        grill.store.unlockDomainVault("Correct-Horse-42".toCharArray())
        // Renames the batch reference in both fields, so that the batch and its movements share a
        // reference that is not this operation's id; the test passes only if validateSyncSnapshot
        // does not throw.
        val backup = grill.store.exportBusiness().toString().replace("\"reference\":\"$batch\"", "\"reference\":\"batch-7\"")
            .replace("\"reference_id\":\"$batch\"", "\"reference_id\":\"batch-7\"")
        grill.store.validateSyncSnapshot(JSONObject(backup))
    }

    @Test
    fun savedPaymentsShowAndPrintTheSaleReceiptAndAnUnconfirmedActionIsCheckedNotResent() {
        val id = ticket("DINE_IN", "1", meal to 2, state = "SERVED")
        // Pays cash for the first line and keeps the id of the sale it created.
        val sale = act("pay", id, JSONArray().put(lines(id)[0].getString("id")), "60.00", "CASH").getJSONArray("payments").getJSONObject(0).getString("sale_id")
        StandInNetworkPrinter().use { printer ->
            go("Devices & printing")
            go("Connect network printer")
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            // Fills the dialog's two text fields, in order, with the printer's host and port.
            app.views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(listOf("127.0.0.1", "${printer.port}")) { field, value -> field.setText(value) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The first job the printer receives is read and discarded before the test waits for
            // the connected status.
            printer.nextJob()
            // Polls up to 500 times, 10 ms apart, until the connected status shows.
            repeat(500) { if (!app.sees("Connected to 127.0.0.1")) { Thread.sleep(10); app.idle() } }
            go("‹ Back")
            service()
            go("Saved restaurant payments")
            assertTrue(app.sees("CASH · Sale $sale"))
            go("View saved sale")
            assertTrue(app.sees("Sample meal"))
            go("Print receipt")
            // The printed bytes must equal the ESC/POS receipt built from the stored sale record.
            assertArrayEquals(NativeReceipt.escpos(store.record("orders", sale)!!), printer.nextJob())
        }
        // A host that has not confirmed an earlier action lists it as pending until it is checked.
        val local = client
        val operation = "T-" + UUID.randomUUID()
        local.serviceCall(operation, "IVRestaurant", "nativeCommand", JSONArray().put("open")
            .put(JSONArray().put(JSONObject().put("mode", "TAKEAWAY").put("covers", 1).put("customer", "Lerato"))).put(JSONObject.NULL))
        var pending = JSONArray().put(JSONObject().put("operation_id", operation))
        // Delegates everything to the real client except the pending list, which names the
        // operation until queryIntent is called and is then emptied.
        val host = object : NativeBusinessClient by local {
            override fun pendingOperations() = pending
            override fun queryIntent(operationId: String) = local.queryIntent(operationId).also { pending = JSONArray() }
        }
        lateinit var screen: NativeRestaurantScreen
        // The screen is built by hand around host, and lateinit lets the current-screen check
        // refer to the screen being built.
        screen = NativeRestaurantScreen(app.activity.ui, host, app.activity.executor, { app.activity.current === screen }, app.activity::show) { app.activity.menu() }
        app.activity.current = screen
        screen.setForeground(true)
        screen.open()
        settle()
        // While an operation is pending, the screen lists it and holds back the normal order
        // actions.
        assertTrue(app.sees(operation) && !app.sees("Open a new order"))
        go("Check saved result")
        // The check clears the pending entry and shows the saved order; only two orders exist, the
        // paid dine-in order and this takeaway, so the operation was not run a second time.
        assertTrue(app.sees("Confirm collection") && !app.sees(operation))
        assertEquals(2, snapshot().getJSONArray("orders").length())
    }

    @Test
    fun commandsRefuseAStaleReviewAnUnfinishedCloseAnOccupiedTableAndShortCash() {
        val id = ticket("DINE_IN", "1", meal to 1)
        // This copy is read before the drink is added, so it is stale as a guard.
        val reviewed = order(id)
        add(id, drink, 1)
        // The revision is captured after the add, so only later successful commands can move it.
        val revision = store.domainRead("restaurant").getLong("revision")
        fun refused(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message
        assertEquals("This record changed. Refresh and review it before continuing", refused { act("send", id, guard = reviewed) })
        assertEquals("Serve and pay all items before closing", refused { act("close", id) })
        assertEquals("Cannot remove an occupied table", refused {
            // Keeping only table 2 would drop table 1, which holds this order.
            act("configure", JSONObject().put("tables", JSONArray().put("2")), guard = NativeRestaurantProtocol.configuration(snapshot()))
        })
        act("send", id)
        // After the send, R 39.99 is one cent short of R 25.00 + R 15.00 = R 40.00.
        assertEquals("Cash received is less than the sale total",
            refused { act("pay", id, JSONArray(lines(id).map { it.getString("id") }), "39.99", "CASH") })
        // Only the successful send moved the revision, by 1, and no sale was recorded.
        assertEquals(revision + 1, store.domainRead("restaurant").getLong("revision"))
        assertEquals(0, store.records("orders").length())
    }
}
