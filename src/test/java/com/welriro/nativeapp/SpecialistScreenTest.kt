/*
 * Exercises the specialist workspace screen through the Driver, mostly with the hotel folio
 * sample. The hotel helper opens the sample and waits for background work, then opens folios with
 * commands sent straight to the local client before navigating into the workspace. until polls the
 * UI while idling the looper, settle waits for the executor to drain, and confirm ticks the
 * settlement box before saving. The tests cover vault unlock and relock, required fields,
 * recovering an action whose answer was lost, cash and account settlement, table search and the
 * night audit on resume.
 */
package com.welriro.nativeapp

import android.widget.CheckBox
import android.widget.Spinner
import androidx.test.platform.app.InstrumentationRegistry
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ThreadPoolExecutor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The specialist workspaces as the menu opens them: the screen, the Privacy Vault, the till handoff and the night audit. */
@RunWith(RobolectricTestRunner::class)
class SpecialistScreenTest {
    private fun Driver.until(what: String, done: () -> Boolean = { sees(what) }) {
        // Makes up to 400 passes, each idling and then sleeping 25 ms, for roughly ten seconds in
        // all. By default it waits for the text to appear, and on timeout the error lists every
        // text on screen.
        repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("No '$what' in ${texts()}")
    }

    /** Waits until no background work (the night audit's first run included) is left. */
    private fun Driver.settle() = until("background work done") { (activity.executor as ThreadPoolExecutor).activeCount == 0 }

    private fun Driver.act(action: String, input: JSONObject) {
        val client = activity.localClient!!
        val operation = NativeLanClient.newOperationId("SPECIALIST")
        // The revision is read from the descriptor just before each command, so the command is
        // built against the workspace as it stands; every call also uses a fresh operation id.
        val revision = client.specialist.describe("hotel_folios").getLong("revision")
        client.serviceCall(operation, "IVSpecialist", "execute", NativeSpecialistProtocol.command("hotel_folios", action, input, operation, revision))
    }

    /** A hotel sample with a folio for each room checked in so many nights ago, and with its workspace open. */
    private fun hotel(vararg rooms: Pair<String, Long>, automatic: Boolean = false, open: Boolean = true) = Driver().apply {
        tap("Explore Hotel / guesthouse")
        // Settling first means the sample's own first night audit is no longer running while
        // folios are opened.
        settle()
        // Fields are taken by position from the first action: index 0 supplies the first guest
        // option and index 2 the default service.
        val fields = activity.localClient!!.specialist.describe("hotel_folios").getJSONArray("actions").getJSONObject(0).getJSONArray("fields")
        // Each room opens at rate 850 with check-in that many days before today, so ("12" to 2)
        // gives a folio two nights old.
        rooms.forEach { (room, nights) ->
            act("open", JSONObject().put("guest_id", fields.getJSONObject(0).getJSONArray("options").getJSONObject(0).getString("value"))
                .put("room", room).put("service_id", fields.getJSONObject(2).getString("defaultValue")).put("rate", "850")
                .put("check_in", LocalDate.now(ZoneId.of("Africa/Johannesburg")).minusDays(nights).toString()).put("automatic", automatic))
        }
        // With open = false the app stays where it is, so a test can send commands first or build
        // its own screen.
        if (open) {
            tap("Specialist workspaces")
            until("Open workspace")
            tap("Open workspace")
            until("Choose an action")
        }
    }

    /** Ticks the confirmation once the settlement choice has been laid out (choosing clears it). */
    private fun Driver.confirm() {
        idle()
        // single fails unless the laid-out form shows exactly one check box.
        views().filterIsInstance<CheckBox>().single().isChecked = true
        tap("Confirm and save")
    }

    @Test
    fun ownerUnlocksThePrivateWorkspaceAndLeavingLocksIt() {
        val app = Driver().apply { tap("Explore Professional / legal services") }
        val store = app.activity.store
        app.tap("Specialist workspaces")
        app.until("Legal trust ledger")
        // Before the vault is unlocked, the legal workspace offers no Open workspace button.
        assertFalse(app.sees("Open workspace"))
        app.tap("Unlock private workspace")
        app.type("Owner password", NativeSampleData.PASSWORD)
        app.tap("Unlock")
        app.until("Choose an action")
        assertTrue(store.domainVaultUnlocked())
        app.tap("Back")
        // Leaving the workspace with Back locks the vault again.
        assertFalse(store.domainVaultUnlocked())
        // Any workspace read as private refuses while the vault is locked, not only the trust ledger.
        assertTrue(runCatching { store.domainRead("production", sensitive = true) }.exceptionOrNull()!!.message!!.contains("Privacy Vault"))
    }

    @Test
    fun actionIsRefusedUntilItsRequiredFieldsAreFilled() {
        val app = hotel()
        app.type("Room *", "12")
        app.tap("Check in a guest")
        assertTrue(app.sees("Guest account is required."))
        // Position 1 picks the first entry after the spinner's initial one.
        app.field<Spinner>("Guest account *").setSelection(1)
        app.tap("Check in a guest")
        app.until("Action confirmed")
        assertTrue(app.sees("Room 12 is checked in for"))
    }

    @Test
    fun unconfirmedActionIsCheckedWithoutSendingItAgain() {
        // No folios are opened here, so the audit later finds no room nights due.
        val app = hotel(open = false)
        val local = app.activity.localClient!!
        var lost: String? = null
        // A shop host that records the action but whose answer never arrives.
        val host = object : NativeBusinessClient by local {
            // The lost operation is reported as pending until something queries it.
            override fun pendingOperations() = JSONArray(listOfNotNull(lost).map { JSONObject().put("operation_id", it) })
            override fun serviceCall(operationId: String, service: String, method: String, params: JSONArray): JSONObject {
                // The call really runs locally before failing, so the action is recorded even
                // though the caller sees an error.
                local.serviceCall(operationId, service, method, params)
                lost = operationId
                error("The shop did not answer")
            }
            // Querying clears the lost id, and any later serviceCall would set it again. Zero
            // pending at the end therefore shows the action was checked and not resent.
            override fun queryIntent(operationId: String) = local.queryIntent(operationId).also { lost = null }
        }
        // lateinit is needed because the screen's is-current check refers to the screen itself.
        lateinit var screen: NativeSpecialistScreen
        screen = NativeSpecialistScreen(app.activity.ui, host, app.activity.executor, { app.activity.current === screen }, app.activity::show) {}
        app.activity.current = screen
        screen.open("hotel_folios")
        app.until("Choose an action")
        app.choose("Action", "Run night audit")
        app.tap("Open selected action")
        app.tap("Run night audit")
        app.until("Check this result")
        assertTrue(app.sees("The shop did not answer"))
        app.tap("Check this result")
        app.until("Action confirmed")
        assertTrue(app.sees("No room nights were due."))
        assertEquals(0, host.pendingOperations().length())
    }

    @Test
    fun preparedWorkIsSettledAsACashSale() {
        // One night at rate 850 makes the invoice 85,000 cents, so 900 received leaves R50.00
        // change.
        val app = hotel("12" to 1)
        app.choose("Action", "Prepare guest invoice")
        app.tap("Open selected action")
        app.field<Spinner>("Folio *").setSelection(1)
        app.tap("Prepare guest invoice")
        app.until("Review work for payment")
        app.tap("Review work for payment")
        app.until("Confirm work payment")
        app.type("Cash received (R)", "900")
        app.confirm()
        app.until("Cash sale recorded")
        assertTrue(app.sees("Change: R50.00"))
        val sale = app.activity.store.records("orders").getJSONObject(0)
        assertEquals(85_000L to "COMPLETED", sale.getLong("total_cents") to sale.getString("status"))
        // The sale keeps a reference back to the hotel workspace handoff it settled.
        assertTrue(sale.getString("specialist_reference").startsWith("specialist:hotel_folios:"))
    }

    @Test
    fun hotelInvoiceBatchIsPostedToTheGuestAccount() {
        // Two nights at 850 give 170,000 cents on the guest's account invoice.
        val app = hotel("12" to 2, open = false)
        val folio = app.activity.localClient!!.specialist.describe("hotel_folios").getJSONArray("tables").getJSONObject(0).getJSONArray("rows").getJSONObject(0)
        // The invoice with check_out true is sent directly, so the workspace opens on the
        // resulting handoff, ready to review.
        app.act("invoice", JSONObject().put("folio_id", folio.getString("id")).put("check_out", true))
        app.tap("Specialist workspaces")
        app.until("Open workspace")
        app.tap("Open workspace")
        app.until("Review and post this invoice")
        app.tap("Review and post this invoice")
        app.until("Confirm work payment")
        app.choose("Record as", "Customer account invoice")
        app.confirm()
        app.until("Customer invoice recorded")
        val invoice = app.activity.store.records("account_invoices").getJSONObject(0)
        assertEquals(170_000L, invoice.getLong("total_cents"))
        // The customer on the posted invoice must be the folio's guest.
        assertEquals(folio.getString("guest"), app.activity.store.record("customers", invoice.getString("customer_id"))!!.getString("name"))
    }

    @Test
    fun workspaceTablesAreSearched() {
        // Both rooms are checked in today, so two rows are listed.
        val app = hotel("12" to 0, "14" to 0)
        assertTrue(app.sees("2 records"))
        // Searching for 14 must keep room 14's row and hide room 12's.
        app.type("Search loaded records", "14")
        assertTrue(app.sees("Room: 14"))
        assertFalse(app.sees("Room: 12"))
    }

    @Test
    fun nightAuditRunsWhenTheAppReturnsToTheForeground() {
        val app = hotel("12" to 2, automatic = true, open = false)
        // Pausing and resuming the activity triggers the automatic audit, which charges two nights
        // on the one folio.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(app.activity); callActivityOnResume(app.activity) }
        // Polls the latest toast, because that is where this audit's message appears.
        app.until("the audit's message") { ShadowToast.getTextOfLatestToast() == "Night audit charged 2 room nights on 1 folio." }
    }
}
