/*
 * Runs the specialist workspace scripts through the local business client without the screen. open
 * fetches a module's descriptor with serviceRead and validates it as the screen does. act builds
 * an execute command from a fresh revision and operation id. Small JSON helpers pick actions,
 * fields, options and table rows by id or title. Each test checks stored bookkeeping: hotel audits
 * and invoicing, deposit refund limits and the liability balance, stock waste and conversion
 * values, trust ledger rules with the restore checks, and catalogue sensitive flags matching the
 * scripts.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The specialist workspace scripts, run by the local business through the native engine as the workspace screen runs them. */
@RunWith(RobolectricTestRunner::class)
class SpecialistWorkspacesTest {
    /** A sample business, once the app's own first night audit run has finished. */
    private fun sample(label: String) = Driver().apply {
        tap("Explore $label")
        // Busy-waits on the executor, without idling the looper, until no task is active.
        while ((activity.executor as java.util.concurrent.ThreadPoolExecutor).activeCount > 0) Thread.sleep(10)
    }

    /** The descriptor the screen shows, checked as the screen checks it. */
    private fun NativeLocalBusinessClient.open(module: String): JSONObject =
        NativeSpecialistProtocol.validateLocal(serviceRead("IVSpecialist", "describe", JSONArray().put(module)).getJSONObject("result"), module, this)

    /** Submits an action form of the open workspace, as its submit button does. */
    private fun NativeLocalBusinessClient.act(module: String, action: String, input: JSONObject): JSONObject {
        val operation = NativeLanClient.newOperationId("SPECIALIST")
        // The revision comes from a freshly fetched and validated descriptor, so a command never
        // reuses an older one.
        val command = NativeSpecialistProtocol.command(module, action, input, operation, open(module).getLong("revision"))
        return serviceCall(operation, "IVSpecialist", "execute", command).getJSONObject("result")
    }

    /**
     * Returns the option values in descriptor order.
     */
    private fun JSONObject.options(action: String, key: String): List<String> = field(action, key).getJSONArray("options").let { options ->
        (0 until options.length()).map { options.getJSONObject(it).getString("value") }
    }

    private fun JSONObject.field(action: String, key: String): JSONObject {
        // single throws unless exactly one action has the id and exactly one of its fields has the
        // key.
        val fields = rows("actions").single { it.getString("id") == action }.getJSONArray("fields")
        return (0 until fields.length()).map(fields::getJSONObject).single { it.getString("key") == key }
    }

    private fun JSONObject.rows(key: String) = getJSONArray(key).let { rows -> (0 until rows.length()).map(rows::getJSONObject) }

    private fun JSONObject.table(title: String) = rows("tables").single { it.getString("title") == title }.rows("rows")

    /**
     * Returns null when the block succeeds and the thrown message otherwise, so tests can compare
     * refusal texts directly.
     */
    private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun hotelFolioIsAuditedEachNightAndInvoicedToTheGuestAccount() {
        val app = sample("Hotel / guesthouse")
        val client = app.activity.localClient!!
        val desk = client.open("hotel_folios")
        // single asserts that the sample has exactly one guest to choose.
        val guest = desk.options("open", "guest_id").single()
        val today = LocalDate.now(ZoneId.of("Africa/Johannesburg"))
        // Opens an automatic folio at rate 850, checked in two days ago.
        client.act("hotel_folios", "open", JSONObject().put("guest_id", guest).put("room", "12")
            .put("service_id", desk.field("open", "service_id").getString("defaultValue")).put("rate", "850")
            .put("check_in", today.minusDays(2).toString()).put("automatic", true))
        val audits = mutableListOf<JSONObject>()
        // The audit runs tasks inline, gets the live local client, collects each result, and fails
        // the test on any reported error.
        val audit = NativeHotelNightAudit({ it.run() }, { app.activity.localClient }, { audits += it }, { throw AssertionError(it) })
        audit.start()
        // Idling between start and stop lets the audit's queued work run.
        app.idle()
        audit.stop()
        // Two days since check-in are charged as two nights in one run. Afterwards
        // automaticNightAudit returns null for the session, because nothing is left due.
        assertEquals(2, audits.single().getJSONObject("result").getInt("count"))
        assertNull(client.specialist.automaticNightAudit(app.activity.store.session()!!))

        val folio = client.open("hotel_folios").options("invoice", "folio_id").single()
        // Checking out through the invoice action yields a handoff whose reference drives both the
        // preview and the posting.
        val reference = client.act("hotel_folios", "invoice", JSONObject().put("folio_id", folio).put("check_out", true))
            .getJSONObject("handoff").getString("reference")
        val review = client.specialist.previewHandoff(reference)
        // 2 nights × 850 = 1,700, which is 170,000 cents, billed to the guest chosen at check-in.
        assertEquals(170_000, review.getLong("total_cents"))
        assertEquals(guest, review.getString("customer_id"))
        client.specialist.invoiceHandoff(reference, review, guest, NativeLanClient.newOperationId("WORK_SALE"))
        assertEquals("POSTED", client.open("hotel_folios").table("Invoice batches").single().getString("status"))
        // Once posted, the same reference can no longer be previewed.
        assertEquals("Saved work is no longer ready to bill", refusal { client.specialist.previewHandoff(reference) })
    }

    @Test
    fun depositRefundIsLimitedToWhatIsHeldAndPostsToTheLiability() {
        val app = sample("Equipment / vehicle rentals")
        val client = app.activity.localClient!!
        val deposit = JSONObject().put("reference", "Trailer hire, J Smith").put("method", "CASH").put("amount", "500").put("evidence", "RCPT-1")
        client.act("security_deposits", "receive", deposit)
        // The copy goes through its JSON text, so changing the refund leaves the deposit as it
        // was. 500.01 is one cent more than the 500 held.
        val refund = JSONObject(deposit.toString()).put("method", "EFT").put("amount", "500.01").put("evidence", "EFT-7")
        assertTrue(refusal { client.act("security_deposits", "refund", refund) }!!.contains("more than the R500.00 held"))
        // put returns the same object, so this sets the refund to 200 and leaves 300 held.
        client.act("security_deposits", "refund", refund.put("amount", "200"))
        assertEquals("R300.00", client.open("security_deposits").table("Deposits held").single().getString("held"))
        val ledger = app.activity.store.domainRead("security_deposits").getJSONObject("context").rows("ledger")
        // Credits count as positive and debits as negative on account 2400, so 500 received less
        // 200 refunded nets to 300.
        val liability = ledger.filter { it.getString("account_code") == "2400" }
            .sumOf { BigDecimal(it.get("amount").toString()).let { amount -> if (it.getString("side") == "CREDIT") amount else amount.negate() } }
        // compareTo ignores scale, so 300 and 300.00 compare equal where equals would not.
        assertEquals(0, BigDecimal("300").compareTo(liability))
    }

    @Test
    fun wasteAndConversionMoveStockAtItsCarryingValue() {
        val app = sample("Butchery")
        val client = app.activity.localClient!!
        val store = app.activity.store
        // Resolves each sample SKU to its item id, giving the source item and the product it is
        // converted into.
        val (used, made) = listOf("SAMPLE-001", "SAMPLE-002").map { sku ->
            (0 until store.records("inventory_items").length()).map(store.records("inventory_items")::getJSONObject).single { it.getString("sku") == sku }.getString("id")
        }
        // Wasting 2 and converting 3 use 5 units, leaving 15 at 18,750 cents, or 12.50 each; the 3
        // converted therefore carry 37.50.
        client.act("production", "waste", JSONObject().put("item_id", used).put("quantity", "2").put("reason", "Spoiled"))
        client.act("production", "convert", JSONObject().put("from_item", used).put("from_quantity", "3")
            .put("to_item", made).put("to_quantity", "2").put("reason", "Repacked"))
        val from = store.record("inventory_items", used)!!
        val to = store.record("inventory_items", made)!!
        assertEquals("15" to 18_750L, from.getString("stock_quantity") to from.getLong("stock_value_cents"))
        // 20 made at 7.50 each, plus the 37.50 carried over from the 3 used.
        assertEquals("22" to 18_750L, to.getString("stock_quantity") to to.getLong("stock_value_cents"))
    }

    @Test
    fun trustLedgerKeepsClientMoneyAndPassesTheRestoreChecks() {
        // A fresh legal business is created and put on the five-day trial; the positive button
        // confirms the trial, and the loop waits up to 200 passes for its message.
        val app = Driver()
        app.createBusiness("Smith Attorneys", industry = "Professional / legal services")
        app.tap("Subscription licence")
        app.tap("Start free five-day Medium trial")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run { repeat(200) { app.idle(); if (app.sees("Your five-day local trial has started.")) return@run; Thread.sleep(25) } }
        val store = app.activity.store
        val client = app.activity.localClient!!
        // The debtor is saved straight into the store for use on the matter.
        val client3 = store.saveRecord("customers", JSONObject().put("name", "Client Three")).getString("id")
        // The private module refuses to open until the vault is unlocked.
        assertTrue(refusal { client.open("legal_trust") }!!.contains("Privacy Vault"))
        client.unlockPrivacyVault("Correct-Horse-42".toCharArray())
        client.act("legal_trust", "configure", JSONObject().put("firm", "Smith Attorneys").put("registration", "2020/1").put("practitioner", "A Smith")
            .put("certificate", "FF123").put("review", "Audit Co").put("business_bank_code", "1010").put("control_code", "2500")
            .put("fund_code", "2510").put("acknowledged", true))
        client.act("legal_trust", "matter", JSONObject().put("name", "Transfer of Erf 12").put("debtor_id", client3))
        val matter = client.open("legal_trust").options("receipt", "matter_id").single()
        client.act("legal_trust", "bank", JSONObject().put("name", "Investment Erf 12").put("account_code", "1021").put("type", "86(4)").put("matter_id", matter))
        val bank = client.open("legal_trust").options("receipt", "bank_id").single()
        val today = LocalDate.now(ZoneId.of("Africa/Johannesburg")).toString()
        // Each entry shares the bank and today's date, and its evidence is the statement
        // reference.
        fun entry(amount: String, evidence: String) = JSONObject().put("bank_id", bank).put("date", today).put("amount", amount)
            .put("evidence", evidence).put("confirmed", true)
        client.act("legal_trust", "receipt", entry("1000", "STMT-1").put("matter_id", matter))
        // Interest on a section 86(4) investment: 5% (0.617 rounded to 0.62) to the Fund, the rest to the client.
        client.act("legal_trust", "interest", entry("12.34", "STMT-2"))
        // The matter holds 1000 plus the 11.72 interest share, 1011.72 in all, so 1011.73 would
        // overdraw it by one cent.
        assertTrue(refusal { client.act("legal_trust", "disburse", entry("1011.73", "STMT-3").put("matter_id", matter)) }!!.contains("overdraw"))
        // STMT-2 was already used by the interest entry, and the lower-case form is refused too.
        assertEquals("This bank statement reference is already recorded", refusal { client.act("legal_trust", "disburse", entry("1", "stmt-2").put("matter_id", matter)) })
        client.act("legal_trust", "disburse", entry("11.72", "STMT-3").put("matter_id", matter))
        val ledger = client.open("legal_trust")
        // After the 11.72 share is paid out the matter holds R1000.00, while R0.62 stays with the
        // Fund on the bank account.
        assertEquals("R1000.00", ledger.table("Matters").single().getString("held"))
        assertEquals("R0.62", ledger.table("Trust bank accounts").single().getString("fund"))
        // Throws if the exported business fails the checks a restore applies.
        store.validateSyncSnapshot(store.exportBusiness())
    }

    @Test
    fun catalogueMarksTheSamePrivateWorkspacesAsTheScripts() {
        val app = sample("Hotel / guesthouse")
        // Core tables come first in the module list, so dropping them leaves only the specialist
        // modules.
        val specialist = NativeCatalogue.modules(app.activity).drop(NativeCatalogue.coreTables.size)
        assertTrue(specialist.any { it.sensitive })
        // The module id is the assertion message, so a failure names the module whose flag
        // differs.
        specialist.forEach { assertEquals(it.id, it.sensitive, app.activity.localClient!!.specialist.metadata(it.id).getBoolean("sensitive")) }
    }
}
