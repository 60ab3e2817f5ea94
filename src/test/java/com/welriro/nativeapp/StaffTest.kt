/*
 * Checks staff logins and branches from the Staff & branches screens against the plan's limits,
 * with one Driver per test instance. Helpers fill in and save the login and branch forms, discard
 * a refused form through its confirmation dialog, and wait for the restaurant screen to stop being
 * busy. One test, on the Medium trial, follows a delivery from restaurant commands sent to the
 * local client, through dispatch by the owner, to handover under the driver login. The other
 * checks the Solo limits on staff, branches and active products, and the Large branch limit on a
 * sample.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The owner's staff logins and branches from the workspace menu, within the plan's limits. */
@RunWith(RobolectricTestRunner::class)
class StaffTest {
    private val app = Driver()
    /**
     * A getter, so each use reads the store of the current activity.
     */
    private val store get() = app.activity.store

    private fun addLogin(username: String, role: String) {
        app.tap("Add staff login")
        app.type("Username", username)
        // Every login gets the same password, which is used later to sign in as the driver.
        app.type("Password", "Driver-Pass-42")
        app.choose("Role", role)
        app.tap("Save")
    }

    private fun addBranch(name: String) {
        app.tap("Add branch")
        app.type("Branch name", name)
        app.tap("Save")
    }

    /** Back from a form with typed values, discarding them. */
    private fun discard() {
        app.tap("‹ Back")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the previous screen lay out before the next tap.
        app.idle()
    }

    private fun settle() {
        // Makes up to 100 passes of 10 ms each, and returns at once when the current screen is not
        // a restaurant screen.
        repeat(100) { app.idle(); if ((app.activity.current as? NativeRestaurantScreen)?.isBusy != true) return; Thread.sleep(10) }
    }

    @Test
    fun withTheTrialTheOwnerAddsADriverWhoHandsOverADispatchedDelivery() {
        app.createBusiness("Grill House", industry = "Restaurant / takeaway")
        // Starts the trial directly on the session, which raises the limits to the Medium plan.
        app.activity.licence.startTrial(store.session()!!)
        app.tap("Staff & branches")
        addLogin("musa", "driver")
        addLogin("zodwa", "waiter")
        assertTrue(app.sees("musa") && app.sees("zodwa"))
        // Reusing an existing username must be refused.
        addLogin("musa", "cashier")
        assertEquals("This username is already in use", app.dialog())
        discard()
        addBranch("Harbour")
        // The Medium plan allows one branch, so adding another is refused.
        assertEquals("Branches: the Medium plan allows at most 1.", app.dialog())
        discard()
        app.tap("‹ Back")
        val meal = store.saveRecord("inventory_items", JSONObject().put("name", "Burger").put("sku", "B-1").put("price_cents", 9000L).put("stock_quantity", "10").put("unit", "each"))
        // Each command is sent as [action, arguments, guard] under a new random operation id.
        fun act(action: String, vararg args: Any, guard: Any) = app.activity.localClient!!.serviceCall("T-" + UUID.randomUUID(), "IVRestaurant", "nativeCommand",
            JSONArray().put(action).put(JSONArray(args.toList())).put(guard)).getJSONObject("result")
        fun snapshot() = app.activity.localClient!!.serviceRead("IVRestaurant", "snapshot", JSONArray()).getJSONObject("result")
        act("configure", JSONObject().put("tables", JSONArray()).put("item_id", meal.getString("id")).put("category", "Mains")
            .put("station", "KITCHEN").put("enabled", true).put("groups", JSONArray()), guard = NativeRestaurantProtocol.configuration(snapshot()))
        val id = act("open", JSONObject().put("mode", "DELIVERY").put("table", "").put("covers", 1).put("customer", "Sipho")
            .put("phone", "0820000000").put("address", "1 Long St"), guard = JSONObject.NULL).getString("id")
        // Re-reads the snapshot on every call, so each guard is the order as it stands after the
        // previous command.
        fun order() = NativeRestaurantProtocol.objects(snapshot().getJSONArray("orders")).single { it.getString("id") == id }
        act("add", id, JSONObject().put("item_id", meal.getString("id")).put("qty", 1).put("modifiers", JSONObject()).put("note", ""), guard = order())
        act("send", id, guard = order())
        // The first line moves to PREPARING and then READY, each step guarded by the order as it
        // stands.
        listOf("PREPARING", "READY").forEach { act("transition", id, order().getJSONArray("lines").getJSONObject(0).getString("id"), it, guard = order()) }
        // Settling after each tap lets the restaurant screen finish its background work before the
        // next tap.
        app.tap("Restaurant service"); settle()
        app.tap("Open ticket"); settle()
        app.tap("Dispatch to a driver"); settle()
        app.tap("Dispatch order"); settle()
        app.tap("Back"); settle()
        app.tap("Sign out")
        app.tap("Sign in to a business")
        app.type("Username", "musa")
        app.type("Password", "Driver-Pass-42")
        app.tap("Sign in")
        // The driver login is not offered the staff menu.
        assertFalse(app.sees("Staff & branches"))
        app.tap("Restaurant service"); settle()
        assertTrue(app.sees("Sipho"))
        app.tap("Confirm handover"); settle()
        app.type("Recipient and handover details", "Sipho at the door")
        app.tap("Confirm"); settle()
        // After the handover the driver has no dispatched delivery left.
        assertTrue(app.sees("No dispatched delivery is assigned to your login."))
        val handed = NativeRestaurantProtocol.objects(store.domainRead("restaurant").getJSONObject("state").getJSONArray("orders")).single()
        // The stored order must show it was fulfilled, by which driver, and the proof typed at
        // handover.
        assertEquals(listOf("FULFILLED", "musa", "Sipho at the door"), listOf("fulfilment", "driver", "proof").map { handed.getString(it) })
    }

    @Test
    fun soloRefusesStaffASecondBranchAndA51stActiveProductWhileASampleHasTheLargeLimits() {
        app.createBusiness()
        app.tap("Staff & branches")
        addLogin("musa", "cashier")
        assertEquals("Staff logins: the Solo plan allows at most 0.", app.dialog())
        discard()
        addBranch("Harbour")
        assertEquals("Branches: the Solo plan allows at most 1.", app.dialog())
        discard()
        // Fifty active products fill the Solo allowance; the inactive product saved next is left
        // out of the count.
        repeat(50) { store.saveRecord("inventory_items", JSONObject().put("name", "Item $it").put("price_cents", 100L).put("stock_quantity", "1").put("unit", "each")) }
        store.saveRecord("inventory_items", JSONObject().put("name", "Old stock").put("price_cents", 100L).put("stock_quantity", "1").put("unit", "each").put("active", false))
        app.tap("‹ Back")
        app.tap("Products & stock")
        app.tap("Add")
        app.type("Product name *", "Bread")
        app.type("Selling price (cents) *", "1500")
        app.type("Stock quantity *", "4")
        app.tap("Save")
        // Bread would be the 51st active product.
        assertEquals("Active products: the Solo plan allows at most 50.", app.dialog())
        discard()
        // Editing an existing product and saving it brings up no limit dialog.
        app.tap("Edit", 1)
        app.tap("Save")
        assertEquals(null, app.dialog())
        app.tap("‹ Back")
        app.tap("Sign out")
        // The first sample industry's business runs with the Large limits, where the branch
        // allowance is two.
        app.tap("Explore ${NativeSampleData.industries.first().label}")
        app.tap("Staff & branches")
        addBranch("Third")
        assertEquals("Branches: the Large plan allows at most 2.", app.dialog())
    }
}
