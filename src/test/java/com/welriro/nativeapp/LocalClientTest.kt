/*
 * Checks the local client that the activity exposes as localClient while someone is signed in.
 * Opening a sample builds it, and switching role or resetting the sample changes the session it
 * reports. Leaving a sample or signing out clears both the session and the client, and a client
 * kept after sign-out refuses further calls. The file also checks that a repeated serviceCall
 * returns its first result, that domainCommand refuses an outdated revision, and that a specialist
 * handoff is sold at its agreed prices while drawing stock down.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalClientTest {
    /**
     * Taps the Explore button for the label and asserts that the sample banner shows, so each loop
     * round starts inside a sample workspace.
     */
    private fun sample(label: String): Driver = Driver().apply {
        tap("Explore $label")
        assertTrue(texts().toString(), sees(NativeSampleScreen.BANNER))
    }

    @Test
    fun sampleOfEachKindSwitchesRoleResetsAndLeaves() {
        // Each sample is paired with the non-owner role to switch to; the role also chooses which
        // exit button is tapped at the end, so both exits get covered.
        listOf("Supermarket" to "cashier", "Restaurant / takeaway" to "waiter").forEach { (label, role) ->
            val app = sample(label)
            val store = app.activity.store
            val first = store.session()!!.getString("profile_id")
            app.tap("Sample controls")
            assertTrue(app.sees(NativeSampleData.PASSWORD))
            app.tap("Use sample $role")
            assertEquals("sample_$role", store.session()!!.getString("username"))
            // The client's own session changes along with the store's, so the client follows the
            // store instead of keeping the login it was built with.
            assertEquals("sample_$role", app.activity.localClient!!.session()!!.getString("username"))
            app.tap("Sample controls")
            app.tap("Reset this sample business")
            // A reset gives a new profile id, signs the owner back in and restores the sample's
            // two inventory items.
            assertNotEquals(first, store.session()!!.getString("profile_id"))
            assertEquals("owner", store.session()!!.getString("role"))
            assertEquals(2, store.records("inventory_items").length())
            app.tap("Sample controls")
            app.tap(if (role == "cashier") "Leave sample businesses" else "Choose another sample business")
            assertNull(store.session())
            assertNull(app.activity.localClient)
            assertTrue(app.sees("Explore Supermarket"))
        }
    }

    @Test
    fun signingInBuildsTheClientAndSigningOutClosesIt() {
        val app = Driver()
        app.createBusiness()
        app.tap("Sign out")
        app.tap("Sign in to a business")
        app.type("Username", "thandi")
        app.type("Password", "Correct-Horse-42")
        app.tap("Sign in")
        val client = app.activity.localClient!!
        val profile = app.activity.store.session()!!.getString("profile_id")
        // The authority id is the text "local:" followed by the signed-in profile id.
        assertEquals("local:$profile", client.pairing().getString("authority_id"))
        assertTrue(client.status().getBoolean("ok"))
        assertEquals("Corner Shop", client.businessInfo().getString("business_name"))
        assertEquals(0, client.records("orders").length())
        assertTrue(client.serviceRead("IVSpecialist", "list", JSONArray()).get("result") is JSONArray)
        app.tap("Sign out")
        assertNull(app.activity.localClient)
        // After sign-out, a reference to the old client still exists but throws on use, with this
        // message.
        assertEquals("This workspace has closed", runCatching { client.status() }.exceptionOrNull()?.message)
    }

    @Test
    fun repeatedOperationReturnsTheFirstResultAndAStaleRevisionIsRefused() {
        val app = sample("Restaurant / takeaway")
        val client = app.activity.localClient!!
        // The arguments are the action "open", a one-element argument list with the order spec,
        // and a null guard, because there is no existing order to guard.
        val open = JSONArray().put("open")
            .put(JSONArray().put(JSONObject().put("mode", "TAKEAWAY").put("covers", 1).put("customer", "Lerato")))
            .put(JSONObject.NULL)
        val first = client.serviceCall("OPEN-0001", "IVRestaurant", "nativeCommand", open)
        // The same operation id sent twice gives byte-identical JSON, so a retry is answered from
        // the first result and does not open a second order.
        val again = client.serviceCall("OPEN-0001", "IVRestaurant", "nativeCommand", open)
        assertEquals(first.toString(), again.toString())
        val store = app.activity.store
        val revision = store.domainRead("restaurant").getLong("revision")
        assertEquals(first.getLong("revision"), revision)
        val stale = runCatching {
            // The expected revision is one behind the current one, for example 2 when the revision
            // is 3, so the command is refused with IllegalStateException and its block's state is
            // never stored; the revision stays unchanged.
            store.domainCommand("restaurant", "OPEN-0002", JSONObject(), revision - 1, "restaurant_order") { state, _, _ ->
                JSONObject().put("state", state).put("result", JSONObject())
            }
        }
        assertTrue(stale.exceptionOrNull() is IllegalStateException)
        assertEquals(revision, store.domainRead("restaurant").getLong("revision"))
    }

    @Test
    fun reviewedWorkIsSoldAtTheReviewedPricesAndStock() {
        val store = sample("Supermarket").activity.store
        val product = store.records("inventory_items").getJSONObject(0)
        val night = (0 until store.records("services").length()).map(store.records("services")::getJSONObject)
            .single { it.getString("code") == "NIGHT" }
        // The product line gives only a quantity of 2, while the service line gives a qty of 3
        // with its own unit price of 80,000 cents, under an agreed folio-rate policy.
        val handoff = JSONObject().put("reference", "specialist:hotel_folios:B1").put("price_policy", "AGREED_FOLIO_RATE")
            .put("lines", JSONArray()
                .put(JSONObject().put("item_id", product.getString("id")).put("quantity", "2"))
                .put(JSONObject().put("item_id", night.getString("id")).put("kind", "SERVICE").put("qty", "3").put("unit_price_cents", 80_000)))
        // A fresh hotel_folios domain is at revision 0, so 0 is the expected revision.
        val done = store.domainCommand("hotel_folios", "SALE-0001", JSONObject(), 0L, "checkout") { state, context, effects ->
            val review = NativeLocalSpecialistHandoffRules.buildReview("hotel_folios", 0L, handoff, context)
            // The product is priced from the catalogue and the service at its given price, so the
            // total is 2 × price_cents + 3 × 80,000 = 2 × price_cents + 240,000.
            assertEquals(product.getLong("price_cents") * 2 + 240_000, review.getLong("total_cents"))
            val sale = effects.specialistSale(handoff, review, review.getLong("total_cents"))
            assertEquals(review.getLong("total_cents"), sale.getLong("total_cents"))
            JSONObject().put("state", state).put("result", JSONObject().put("sale", sale))
        }
        // The service line keeps its agreed unit price in the recorded sale.
        assertEquals(80_000, done.getJSONObject("result").getJSONObject("sale").getJSONArray("lines").getJSONObject(1).getLong("unit_price_cents"))
        val left = store.record("inventory_items", product.getString("id"))!!
        // Selling 2 leaves 18, so the sample product starts at 20; compareTo is used so that
        // values differing only in scale, such as 18 and 18.000, still count as equal.
        assertEquals(0, BigDecimal("18").compareTo(BigDecimal(left.getString("stock_quantity"))))
    }
}
