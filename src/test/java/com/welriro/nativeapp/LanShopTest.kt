/*
 * Pairs Driver apps with a LanHostStandIn over HTTPS and checks pairing, staff sign-in and
 * sign-out, restaurant and specialist commands, saved receipts and the host certificate. Most
 * steps go through the screen, and then the test calls the host directly through the activity's
 * lanClient. Commands carry an operation id and, where given, the order they change as a guard.
 * Setting dropReplies makes the host swallow answers so that unconfirmed operations can be
 * checked. Every client and the last host are closed after each test.
 */
package com.welriro.nativeapp

import java.net.Socket
import java.security.cert.X509Certificate
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The shared shop against the stand-in shop host (stubs/test LanHostStandIn). */
@RunWith(RobolectricTestRunner::class)
class LanShopTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Only the host made last is kept, and stop() closes it.
     */
    private var host: LanHostStandIn? = null
    private val apps = mutableListOf<Driver>()

    @After
    fun stop() {
        // lanClient may be null for an app that never reached the shared shop.
        apps.forEach { it.activity.lanClient?.close() }
        host?.close()
    }

    private fun app() = Driver().also { apps += it }

    private fun host(industry: String = "restaurant") = LanHostStandIn(context, industry).also { host = it }

    /** Calls to the shop host run off the main thread: wait for their answer to reach the screen. */
    private fun Driver.await(text: String) {
        // Makes up to 600 tries 25 ms apart, at least 15 seconds in all, draining the main looper
        // before each look.
        repeat(600) { idle(); if (sees(text)) return; Thread.sleep(25) }
        fail("No '$text' in ${texts()}")
    }

    private fun Driver.awaitDialog(): String {
        // Driver.dialog() dismisses what it reads, so each dialog is consumed once.
        repeat(600) { dialog()?.let { return it }; Thread.sleep(25) }
        fail("No dialog in ${texts()}")
        // Never reached, because fail throws; this return only satisfies the String result type.
        return ""
    }

    private fun Driver.pairForm(shop: LanHostStandIn, code: String = shop.pairingCode(), pin: String = shop.pin) {
        type("Shop address (https://…)", shop.endpoint)
        type("Pairing code", code)
        type("Device name", "Till 1")
        type("Host fingerprint (SHA-256)", pin)
        tap("Pair with this shop")
    }

    private fun Driver.signIn(username: String) {
        type("Staff username", username)
        type("Password", NativeSampleData.PASSWORD)
        tap("Sign in")
        // This text appears once the host has accepted the staff session.
        await("· shop host")
    }

    private fun signedIn(industry: String = "restaurant", username: String = "owner"): Driver {
        val shop = host(industry)
        return app().apply {
            tap("Connect to a shared shop")
            pairForm(shop)
            await("Staff username")
            signIn(username)
        }
    }

    /**
     * Sends the method, its parameters and the guard as one nativeCommand, with JSON null when
     * there is no guard. A fresh operation id is made for each call unless the test passes one in
     * to replay it.
     */
    private fun NativeLanClient.command(method: String, params: JSONArray, guard: JSONObject? = null, operation: String = NativeLanClient.newOperationId("RESTAURANT")) =
        serviceCall(operation, "IVRestaurant", "nativeCommand", JSONArray().put(method).put(params).put(guard ?: JSONObject.NULL))

    /**
     * Reads the floor snapshot and validates it against the stored pairing before returning it.
     */
    private fun NativeLanClient.floor() =
        NativeRestaurantProtocol.validateSnapshot(serviceRead("IVRestaurant", "snapshot", JSONArray()).getJSONObject("result"), pairing()!!)

    /**
     * single fails if the id matches no order or more than one.
     */
    private fun NativeLanClient.order(id: String) = NativeRestaurantProtocol.objects(floor().getJSONArray("orders")).single { it.getString("id") == id }

    /**
     * Wraps one dine-in openInput for the given table as the parameter array that the open command
     * takes.
     */
    private fun seated(table: String) = JSONArray().put(NativeRestaurantProtocol.openInput("DINE_IN", table, "2", "", "", ""))

    private fun NativeLanClient.open(table: String) = command("open", seated(table)).getJSONObject("result").getString("id")

    @Test
    fun pairingRefusesAWrongPinAndAWrongCodeThenPairs() {
        val shop = host()
        val app = app()
        app.tap("Connect to a shared shop")
        val code = shop.pairingCode()
        // 32 repetitions of "AB" make 64 hex characters, the length of a SHA-256 fingerprint, but
        // not the host's fingerprint, so the pin check refuses.
        app.pairForm(shop, code, pin = "AB".repeat(32))
        assertTrue(app.awaitDialog().contains("fingerprint does not match"))
        app.pairForm(shop, "WRONG-CODE")
        assertTrue(app.awaitDialog().contains("pairing code is not valid"))
        // Neither refusal leaves a pairing behind.
        assertNull(app.activity.lanClient!!.pairing())
        // The code was not spent by the refused pin: nothing reached the host.
        app.pairForm(shop, code)
        app.await("Staff username")
        assertEquals(shop.endpoint, app.activity.lanClient!!.pairing()!!.getString("endpoint"))
    }

    @Test
    fun staffSignOutIsRetriedUntilTheHostConfirmsItAndTheShopCanBeForgotten() {
        val app = signedIn(username = "sample_cashier")
        app.await("Restaurant service")
        val client = app.activity.lanClient!!
        // The host drops its next reply, so the sign-out reaches it but the app gets no
        // confirmation.
        host!!.dropReplies = 1
        app.tap("Staff sign-out")
        assertTrue(app.awaitDialog().contains("has not confirmed sign-out"))
        assertTrue(app.sees("not yet confirmed by the shop host"))
        // Signing in again settles the pending sign-out, as hasPendingLogout then shows.
        app.signIn("sample_cashier")
        assertFalse(client.hasPendingLogout())
        app.tap("Forget this shop")
        app.await("Connect to a shared shop")
        // Forgetting the shop clears the pairing from the vault that the client keeps it in.
        assertNull(LanVault(context, "shared-shop").read().optJSONObject("pairing"))
    }

    @Test
    fun restaurantServiceRunsOnTheShopHostAndAnUnconfirmedActionIsChecked() {
        val app = signedIn()
        app.await("Restaurant service")
        app.tap("Restaurant service")
        app.await("Open a new order")
        val client = app.activity.lanClient!!
        client.status()
        assertEquals("restaurant", client.businessInfo().getString("industry"))
        assertEquals("2026.10.23-2", client.serviceRead("IVRestaurant", "nativeInfo", JSONArray()).getJSONObject("result").getString("adapterVersion"))
        val order = client.open("1")
        assertEquals("1", client.order(order).getString("table"))
        // The next open reaches the host but its answer is lost, so the client has to report it as
        // uncertain.
        host!!.dropReplies = 1
        val operation = NativeLanClient.newOperationId("RESTAURANT")
        assertThrows(LanUncertainException::class.java) { client.command("open", seated("2"), operation = operation) }
        // The uncertain operation is kept by its id until queryIntent asks the host about it.
        assertEquals(operation, client.pendingOperations().getJSONObject(0).getString("operation_id"))
        assertTrue(client.queryIntent(operation).getBoolean("ok"))
        assertEquals(0, client.pendingOperations().length())
        // There are two orders: the one at table 1 and the one whose reply was dropped, which the
        // host still carried out.
        assertEquals(2, client.floor().getJSONArray("orders").length())
    }

    @Test
    fun specialistWorkspacesListDescribeAndExecuteOnTheShopHost() {
        val app = signedIn("hospitality")
        app.await("Specialist workspaces")
        app.tap("Specialist workspaces")
        app.await("Open workspace")
        // A hospitality business shows specialist workspaces and not the restaurant service.
        assertFalse(app.sees("Restaurant service"))
        val client = app.activity.lanClient!!
        val id = NativeSpecialistProtocol.validateList(client.serviceRead("IVSpecialist", "list", JSONArray()).getJSONArray("result")).getJSONObject(0).getString("id")
        // Each describe is validated against the workspace id, the pairing and the session. It is
        // called again at the end to see the change.
        fun describe() = NativeSpecialistProtocol.validate(client.serviceRead("IVSpecialist", "describe", JSONArray().put(id)).getJSONObject("result"), id, client.pairing()!!, client.session()!!)
        val workspace = describe()
        assertTrue(workspace.getBoolean("canWrite"))
        val fields = NativeRestaurantProtocol.objects(workspace.getJSONArray("actions").getJSONObject(0).getJSONArray("fields")).associateBy { it.getString("key") }
        // Uses the first guest option and the service's default value, with today's date as
        // check-in.
        val input = JSONObject().put("guest_id", fields.getValue("guest_id").getJSONArray("options").getJSONObject(0).getString("value"))
            .put("room", "101").put("service_id", fields.getValue("service_id").getString("defaultValue"))
            .put("check_in", LocalDate.now().toString()).put("automatic", true)
        val operation = NativeLanClient.newOperationId("SPECIALIST")
        // The revision that describe returned goes with the command, together with its operation
        // id.
        client.serviceCall(operation, "IVSpecialist", "execute", NativeSpecialistProtocol.command(id, "open", input, operation, workspace.getLong("revision")))
        assertEquals(1, describe().getJSONArray("tables").getJSONObject(0).getInt("totalCount"))
    }

    @Test
    fun aSavedSaleReceiptIsReadFromTheHostRecords() {
        val client = signedIn().activity.lanClient!!
        val id = client.open("1")
        val item = client.serviceRead("IVRestaurant", "catalogue", JSONArray()).getJSONArray("result").getJSONObject(0)
        // Every change passes the current order as its guard, read again before each command so
        // that it matches the host's latest state.
        client.command("add", JSONArray().put(id).put(JSONObject().put("item_id", item["id"]).put("qty", 2).put("modifiers", JSONObject()).put("note", "")), client.order(id))
        client.command("send", JSONArray().put(id), client.order(id))
        val order = client.order(id)
        val lines = NativeRestaurantProtocol.objects(order.getJSONArray("lines")).map { it.getString("id") }
        // Pays 100000 cents covering every line of the sent order.
        client.command("pay", NativeRestaurantProtocol.payment(order, lines, 100_000), order)
        val sale = client.serviceRead("IVRestaurant", "paymentHistory", JSONArray()).getJSONArray("result").getJSONObject(0).get("sale_id").toString()
        // The sale id from the payment history is given as the order id from which the receipt is
        // resolved out of the host's records.
        val receipt = NativeSharedRecords.resolveReceipt(client, JSONObject().put("result", JSONObject().put("order_id", sale)))
        val text = NativeReceipt.text(receipt)
        assertTrue(text, text.contains(item.getString("name")) && text.contains("Shared Restaurant"))
    }

    @Test
    fun anOldHttpPairingMovesToHttps() {
        val shop = host()
        NativeLanClient(context, "shared-shop").apply { pair(shop.endpoint, shop.pairingCode(), "Till 1", shop.pin); close() }
        val vault = LanVault(context, "shared-shop")
        // Rewrites the stored pairing to a plain-HTTP endpoint with an empty fingerprint, which
        // the app then offers to move to HTTPS.
        vault.write(vault.read().apply { getJSONObject("pairing").put("endpoint", shop.endpoint.replace("https:", "http:")).put("tls_spki_sha256", "") })
        val app = app()
        app.tap("Connect to a shared shop")
        app.tap("Move this shop to HTTPS")
        app.type("Shop address (https://…)", shop.endpoint)
        app.type("Host fingerprint (SHA-256)", shop.pin)
        app.tap("Move to HTTPS")
        app.await("Paired with https:")
        app.signIn("owner")
    }

    @Test
    fun anOperationIdIsNeverReusedForOtherChanges() {
        val client = signedIn().activity.lanClient!!
        val operation = NativeLanClient.newOperationId("RESTAURANT")
        val first = client.command("open", seated("1"), operation = operation)
        // Replaying the same operation id with the same input returns the first result unchanged
        // and opens no new order.
        assertEquals(first.toString(), client.command("open", seated("1"), operation = operation).toString())
        // The same id with different input is refused.
        assertThrows(IllegalArgumentException::class.java) { client.command("open", seated("2"), operation = operation) }
        assertEquals(1, client.floor().getJSONArray("orders").length())
    }

    @Test
    fun theHostCertificateMustNameTheAddress() {
        val shop = host()
        val port = shop.endpoint.substringAfterLast(':').toInt()
        // Opens a socket pinned to the host's fingerprint and takes the certificate from the
        // finished handshake.
        val certificate = NativeTls.socket(Socket("127.0.0.1", port), "127.0.0.1", port, shop.pin).use {
            it.startHandshake()
            it.session.peerCertificates[0] as X509Certificate
        }
        NativeTls.verifyHostname("127.0.0.1", certificate)
        // The pin alone is not enough: the certificate must also name the address that was
        // dialled.
        assertThrows(javax.net.ssl.SSLPeerUnverifiedException::class.java) { NativeTls.verifyHostname("127.0.0.2", certificate) }
    }
}
