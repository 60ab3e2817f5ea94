/*
 * Drives the app's trading, stock, services, customer-account and report screens through the
 * Driver against a real store, and checks both what the screens show and the records and journal
 * entries they leave behind. Every test starts from business(), which creates the owner and one
 * product and then opens the menu. Steps that queue background work go through go() or confirm(),
 * which call settle() so the pool and the main looper are both drained before the next assertion.
 * Some tests skip the UI and call store methods directly: sell() and invoice() wrap
 * store.domainCommand, and refund, beginShift and receivePurchase are called as plain store
 * methods, to set up or probe state the screens would build.
 */
package com.welriro.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Trading, stock, services, customer accounts, reconciliation and reports, driven from the workspace menu. */
@RunWith(RobolectricTestRunner::class)
class TradingTest {
    /**
     * The Driver owns the activity; store is read through a getter, so each use sees the
     * activity's store at that moment.
     */
    private val app = Driver()
    private val store get() = app.activity.store
    /**
     * Used both to create the business and to sign in again after a signOut() in the tests below.
     */
    private val password = "Correct-Horse-42"

    /**
     * Waits for the screens' background work and runs what it posts back, until nothing is left.
     * Idle workers end at once, so a pool without threads has no task queued or running.
     */
    private fun settle() {
        // The cast throws if the activity's executor is not a ThreadPoolExecutor, so settle()
        // relies on that executor type.
        val pool = app.activity.executor as ThreadPoolExecutor
        pool.setKeepAliveTime(1, TimeUnit.MILLISECONDS)
        // At most 2000 rounds of about 5 ms, roughly ten seconds, after which settle() returns
        // whether or not work remains.
        repeat(2000) {
            app.idle()
            // The pool is checked twice around a second idle() because running posted callbacks
            // can start new background tasks; settle() returns only when the pool is still empty
            // after that second pass.
            if (pool.poolSize == 0) app.idle().also { if (pool.poolSize == 0) return }
            Thread.sleep(5)
        }
    }

    /**
     * Taps and then waits, so the next assertion sees the screen after any background work has
     * finished.
     */
    private fun go(label: String) { app.tap(label); settle() }

    /**
     * Runs pending looper tasks first so the confirmation dialog exists before its positive button
     * is clicked.
     */
    private fun confirm() {
        app.idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Clicks the first checkbox whose label starts with the text, so a short prefix is enough; it
     * throws NoSuchElementException when no checkbox matches.
     */
    private fun tick(text: String) = app.views().filterIsInstance<CheckBox>().first { it.text.startsWith(text) }.performClick()

    /** A signed-in owner with Bread: 10 each in stock worth R 60.00, selling at R 10.00. Returns the product id. */
    private fun business(unit: String = "each", stock: String = "10", cost: Long = 600, price: Long = 1000): String {
        // Takes the first industry option only so that createBusiness gets a valid value.
        store.createBusiness("Corner Shop", NativeIndustries.options.first().value, "thandi", password.toCharArray())
        // cost_cents and price_cents are per unit, so the defaults give 10 × R 6.00 = R 60.00 of
        // stock; stock goes in as a string so fractional quantities such as "0.6" kg pass through
        // unchanged.
        val id = store.saveRecord("inventory_items", JSONObject().put("name", "Bread").put("sku", "BR1").put("price_cents", price)
            .put("cost_cents", cost).put("stock_quantity", stock).put("unit", unit)).getString("id")
        // menu() redraws the workspace so the new business and product appear before the tests tap
        // anything.
        app.activity.menu()
        return id
    }

    /** A cash sale through the store's own sale path, as the restaurant checkout makes one. */
    private fun sell(itemId: String, quantity: String, tendered: Long = 100_000): JSONObject =
        store.domainCommand("till", UUID.randomUUID().toString(), JSONObject(), null, "checkout") { state, _, effects ->
            val sale = JSONObject().put("operationId", "${UUID.randomUUID()}-SALE").put("paymentMethod", "CASH").put("tenderedCents", tendered)
                .put("lines", JSONArray().put(JSONObject().put("itemId", itemId).put("quantity", quantity)))
            // The domainCommand lambda returns its state unchanged and puts the sale under
            // "result", which sell() then unwraps; a fresh operation id per call keeps repeated
            // sales from counting as a retry.
            JSONObject().put("state", state).put("result", effects.cashSale(sale))
        }.getJSONObject("result")

    /** An account invoice as the specialist handoff posts one. */
    private fun invoice(itemId: String, customerId: String, quantity: Int) =
        store.domainCommand("jobs", UUID.randomUUID().toString(), JSONObject(), null, "checkout") { state, _, effects ->
            val review = JSONObject().put("reference", "specialist:jobs:J1").put("total_cents", 1000L * quantity).put("lines", JSONArray()
                .put(JSONObject().put("item_id", itemId).put("quantity", "$quantity").put("unit_price_cents", 1000).put("tax_code", "STANDARD")))
            // total_cents is 1000 × quantity to match one line at R 10.00 a unit, so invoice(…, 2)
            // owes R 20.00.
            JSONObject().put("state", state).put("result", effects.specialistInvoice(JSONObject(), review, customerId))
        }.getJSONObject("result")

    /**
     * Opening R 100.00 plus a two-loaf sale at R 10.00 gives an expected R 120.00; counting R
     * 119.50 leaves a variance of 119.50 − 120.00 = −0.50. The first input, "1oo", has letters in
     * it, and the dialog mentions "rand".
     */
    @Test
    fun cashShiftIsOpenedCountedAndClosed() {
        val bread = business()
        go("Cash shifts")
        // "1oo" is not a number, so the shift must not open and a dialog is shown instead.
        app.type("Opening cash (R)", "1oo")
        app.tap("Open cash shift")
        assertTrue(app.dialog()!!.contains("rand"))
        app.type("Opening cash (R)", "100")
        app.tap("Open cash shift")
        confirm()
        assertTrue(app.sees("Cash shift opened with R 100.00."))
        // The sale runs outside the screen, so go("Acknowledge saved result") is needed before the
        // screen shows the new expected total.
        sell(bread, "2")
        go("Acknowledge saved result")
        assertTrue(app.texts().toString(), app.sees("Expected R 120.00"))
        app.type("Cash counted (R)", "119.50")
        app.tap("Count and close shift")
        confirm()
        assertTrue(app.sees("Expected R 120.00; counted R 119.50; variance R -0.50."))
        assertEquals("CLOSED", store.shifts().getJSONObject(0).getString("status"))
        // A screen closed while its action ran opens again once the action has ended.
        val held = mutableListOf<Runnable>()
        // The executor lambda holds each task in held instead of running it, so the test can close
        // the screen while an action is still pending.
        val trading = NativeTradingScreen(app.activity.ui, store, { held += it }, { true }, app.activity::show) {}
        // Running the held task after close() finishes the action; the next open() then queues
        // exactly one new task, which shows the screen can open again.
        trading.open("shifts"); trading.close(); held.removeAt(0).run(); app.idle()
        trading.open("shifts")
        assertEquals(1, held.size)
    }

    /**
     * Five loaves at R 6.50 add R 32.50: stock 10 + 5 = 15 and value 6000 + 3250 = 9250 cents,
     * with the same R 32.50 credited to accounts payable because the purchase is on credit.
     */
    @Test
    fun creditPurchaseNeedsASupplierAndAddsStockAndAPayable() {
        val bread = business()
        store.saveRecord("suppliers", JSONObject().put("name", "Mill Co"))
        go("Receive a purchase")
        app.type("Quantity received", "5")
        app.type("Unit cost including supplier tax (R)", "6.50")
        app.tap("Add or replace selected product")
        app.choose("Payment", "CREDIT · amount owed to supplier")
        app.type("Supplier invoice or receipt reference", "INV-77")
        // The first attempt has no supplier chosen, so the screen refuses it before any
        // confirmation dialog.
        app.tap("Receive this delivery")
        assertEquals("Choose a supplier for a credit purchase", app.dialog())
        app.choose("Supplier", "Mill Co")
        app.tap("Receive this delivery")
        confirm()
        assertTrue(app.sees("Purchase received: R 32.50."))
        val item = store.record("inventory_items", bread)!!
        assertEquals("15", item.getString("stock_quantity"))
        assertEquals(9250, item.getLong("stock_value_cents"))
        val entries = store.records("journal_entries").getJSONObject(0).getJSONArray("entries")
        // Entry index 1 is the credit side of the purchase journal.
        assertEquals("2100_ACCOUNTS_PAYABLE", entries.getJSONObject(1).getString("account"))
        assertEquals(3250, entries.getJSONObject(1).getLong("credit_cents"))
    }

    /**
     * Three loaves are sold and one comes back fit for sale, so stock goes 10 − 3 + 1 = 8, the
     * refund costs 1 × 600 cents and R 10.00 leaves the cash account; "bad" is refused for being
     * shorter than five characters.
     */
    @Test
    fun cashRefundNeedsAReasonAndPutsFitGoodsBackInStock() {
        val bread = business()
        val sale = sell(bread, "3")
        go("Return items / refund")
        // The sale's button label is its order number followed by its R 30.00 total, 3 × R 10.00.
        go("${sale.getString("order_number")} · R 30.00")
        app.type("Bread · returnable 3 each", "1")
        app.type("Reason for the return", "bad")
        app.tap("Review cash refund")
        assertEquals("Describe the return in at least five characters", app.dialog())
        app.type("Reason for the return", "Stale loaf")
        // Without this tick the goods would not be restocked, and stock would stay at 7.
        tick("Returned goods are fit for sale")
        app.tap("Review cash refund")
        confirm()
        assertTrue(app.sees("Cash return recorded: R 10.00."))
        go("Acknowledge saved result")
        assertEquals("8", store.record("inventory_items", bread)!!.getString("stock_quantity"))
        val refund = store.records("refunds").getJSONObject(0)
        assertEquals(600, refund.getLong("cost_cents"))
        val cash = store.records("journal_entries").getJSONObject(0).getJSONArray("entries").getJSONObject(0)
        assertEquals("1000_CASH", cash.getString("account"))
        assertEquals(1000, cash.getLong("credit_cents"))
    }

    /**
     * The test rewrites the stored business file while signed out, turning the sale into an EFT
     * sale outside any shift, because the local till takes cash only. It then saves a confirmed
     * bank refund as pending, so the screen finds it on its next open without any refund record.
     */
    @Test
    fun confirmedEftRefundLeftUnrecordedIsKeptAndReconciledByTheOwner() {
        val bread = business()
        val sale = sell(bread, "2")
        // An EFT sale as a synced shop host records it: the local till itself takes cash only.
        val session = store.session()!!
        store.signOut()
        // The file path is built from the signed-in profile id, which is read before signOut() so
        // the file can still be found.
        val file = File(app.activity.filesDir, "native-business-v1/business-${session.getString("profile_id")}.json")
        val doc = JSONObject(file.readText())
        (0 until doc.getJSONArray("records").length()).map { doc.getJSONArray("records").getJSONObject(it) }
            .filter { it.getString("type") == "orders" }
            .forEach { it.getJSONObject("data").put("payment_method", "EFT").put("external_reference", "EFT-SALE-0001").put("shift_id", JSONObject.NULL) }
        // Writing happens while signed out, and signing in again reloads the document with the
        // edited orders.
        file.writeText(doc.toString())
        store.signIn(session.getString("profile_id"), "thandi", password.toCharArray())
        // The refund was paid by bank and confirmed, but the app stopped before recording it.
        val command = JSONObject().put("operationId", UUID.randomUUID().toString()).put("orderId", sale.getString("id"))
            .put("reason", "Customer returned bread").put("lines", JSONArray().put(JSONObject()
                .put("lineId", sale.getJSONArray("lines").getJSONObject(0).getString("id")).put("quantity", "1")))
            .put("restock", false).put("expectedTotalCents", 1000).put("paymentReference", "EFT-REFUND-0042").put("paymentConfirmed", true)
        // The pending entry is keyed profile:branch:user in the "native_trading_pending"
        // preferences; the refund screen shows its reference under that key.
        NativePendingReference(app.activity.getSharedPreferences("native_trading_pending", Context.MODE_PRIVATE))
            .save(listOf("profile_id", "branch_id", "user_id").joinToString(":") { session.getString(it) }, "REFUND", command)
        app.activity.menu()
        go("Return items / refund")
        assertTrue(app.sees("External refund reference EFT-REFUND-0042 is retained."))
        app.tap("Keep refund evidence for owner reconciliation")
        app.type("What happened and what needs checking?", "Bank refund paid; app closed before the return saved")
        app.tap("Save evidence for the owner")
        assertTrue(app.sees("Confirm that this is an unmatched payment before saving."))
        tick("I understand")
        go("Save evidence for the owner")
        assertTrue(app.dialog()!!.startsWith("The external refund evidence is saved"))
        // Keeping the evidence does not create a refund record; the payment shows up under payment
        // reconciliation instead.
        assertEquals(0, store.records("refunds").length())
        go("‹ Back")
        go("Payment reconciliation")
        assertTrue(app.sees("EFT · R 10.00"))
        app.tap("Record an external reversal")
        app.type("Separate reversal / refund transaction reference", "EFT-REVERSAL-77")
        // "short" has only five characters against the required eight, so the first save is
        // refused and the whole reversal form is filled in again.
        app.type("Owner reconciliation note", "short")
        tick("I checked the external reversal")
        go("Save owner reconciliation")
        assertTrue(app.sees("Explain the reconciliation in at least eight characters"))
        go("Back to review")
        go("Payment reconciliation")
        app.tap("Record an external reversal")
        app.type("Separate reversal / refund transaction reference", "EFT-REVERSAL-77")
        app.type("Owner reconciliation note", "Bank reversed the duplicate refund")
        tick("I checked the external reversal")
        go("Save owner reconciliation")
        assertTrue(app.sees("External reversal reported by owner"))
    }

    /**
     * A count of 8 against 10 books a change of −2 to stock loss. Moving 3 to North then leaves 5
     * at 600 cents = 3000 at the source, and 3 at the same unit cost, 1800, at the destination.
     */
    @Test
    fun stockIsCountedThenTransferredToAnotherBranch() {
        val bread = business()
        // createBranch happens after business(), so menu() is called again before the stock
        // screens are used.
        val north = store.createBranch("North").getString("id")
        app.activity.menu()
        go("Count stock")
        // "Jan" is shorter than five characters, so the first review is refused with the dialog
        // checked below.
        app.type("Stocktake name / reason", "Jan")
        app.type("Counted quantity · Bread", "8")
        app.tap("Review stock count")
        assertEquals("Give the stocktake a name or reason of at least 5 characters", app.dialog())
        app.type("Stocktake name / reason", "January count")
        app.tap("Review stock count")
        confirm()
        assertTrue(app.sees("Counted 8 each · previous 10 · change -2"))
        go("Acknowledge saved result")
        assertTrue(app.sees("Previous finalised counts"))
        assertEquals("5100_STOCK_LOSS", store.records("journal_entries").getJSONObject(0).getJSONArray("entries").getJSONObject(0).getString("account"))
        go("‹ Back")
        go("Transfer stock")
        go("Choose transfer product")
        app.type("Quantity to transfer", "3")
        app.tap("Review stock transfer")
        confirm()
        assertTrue(app.sees("Source balance: 5\nDestination balance: 3"))
        assertEquals(3000, store.record("inventory_items", bread)!!.getLong("stock_value_cents"))
        val arrived = store.stockBranchProducts(north).getJSONObject(0)
        assertEquals("3", arrived.getString("stock_quantity"))
        assertEquals(1800, arrived.getLong("stock_value_cents"))
        // A screen closed while its action ran opens again once the action has ended.
        val held = mutableListOf<Runnable>()
        // This repeats the held-task check from the cash-shift test, this time for the stock
        // screen's stocktake and transfer views.
        val stock = NativeStockScreen(app.activity.ui, store, { held += it }, { true }, app.activity::show) {}
        stock.open("stocktake"); stock.close(); held.removeAt(0).run(); app.idle()
        stock.open("transfer")
        assertEquals(1, held.size)
    }

    /**
     * A save without a name shows the error inline, and the screen must be reloaded before adding
     * again. A code typed in lower case is shown upper-cased. Editing the price once raises the
     * record's version from 1 to 2.
     */
    @Test
    fun serviceNeedsANameAndIsThenAddedAndEdited() {
        business()
        go("Services")
        app.tap("Add service")
        app.type("Unique code", "fit")
        app.type("Price including VAT (R)", "250")
        go("Save service")
        assertTrue(app.sees("Service name is required"))
        go("Reload services")
        app.tap("Add service")
        app.type("Service name", "Fitting")
        app.type("Unique code", "fit")
        app.type("Price including VAT (R)", "250")
        go("Save service")
        assertTrue(app.sees("FIT · R250.00 · FIXED"))
        app.tap("Edit service")
        app.type("Price including VAT (R)", "300")
        go("Save service")
        assertTrue(app.sees("FIT · R300.00 · FIXED"))
        assertEquals(2, store.records("services").getJSONObject(0).getLong("version"))
    }

    /**
     * An invoice of 2 × R 10.00 = R 20.00, less a R 5.00 receipt, leaves R 15.00; crediting one
     * loaf at R 10.00 leaves R 5.00, and 500 cents is what receivables report.
     */
    @Test
    fun accountInvoiceIsPrintedPaidInPartAndCredited() {
        val bread = business()
        val customer = store.saveRecord("customers", JSONObject().put("name", "Lerato")).getString("id")
        invoice(bread, customer, 2)
        go("Customer accounts")
        assertTrue(app.sees("Lerato · R 20.00\nOutstanding R 20.00"))
        app.tap("Review invoice")
        app.tap("Print invoice or save PDF")
        // Printing must not raise an error dialog; app.dialog() returns null when none is shown.
        assertEquals(null, app.dialog())
        app.tap("Back to accounts")
        settle()
        app.tap("Record payment received")
        app.type("Amount received (R)", "5.00")
        app.type("Cash receipt or bank reference", "Till slip 12")
        app.tap("Record receipt")
        // The first receipt attempt is refused until the money is confirmed by ticking the box.
        assertTrue(app.sees("Confirm the money has been received before recording it."))
        tick("I have confirmed")
        go("Record receipt")
        assertTrue(app.sees("Saved financial record"))
        go("Acknowledge and return to accounts")
        assertTrue(app.sees("Outstanding R 15.00"))
        app.tap("Create credit note")
        app.type("Bread · up to 2", "1")
        app.type("Reason for credit", "One loaf returned")
        go("Post credit note")
        go("Acknowledge and return to accounts")
        assertTrue(app.sees("Outstanding R 5.00"))
        assertEquals(500, store.receivables().getLong("total_outstanding_cents"))
        // A login change since the list was drawn shows the failure screen.
        val profile = store.session()!!.getString("profile_id")
        // Each action is tapped while signed out, so the session no longer matches the one the
        // list was drawn for; after signing in, the pending-action review brings the accounts list
        // back for the next action.
        listOf("Record payment received", "Create credit note").forEach { action ->
            store.signOut()
            app.tap(action)
            assertTrue(app.sees("Customer accounts need attention"))
            store.signIn(profile, "thandi", password.toCharArray())
            go("Review accounts and pending action")
        }
    }

    /**
     * One two-loaf sale gives R 20.00 of sales credit. A start date of tomorrow is later than the
     * default end and is refused, "This month" resets the range, and the saved CSV contains the
     * order number S-000001.
     */
    @Test
    fun salesReportCoversThePeriodSavesCsvAndOpensLedgers() {
        val bread = business()
        sell(bread, "2")
        go("Reports")
        assertTrue(app.sees("1 sales · 0 refunds"))
        app.tap("From: ${LocalDate.now().withDayOfMonth(1)}")
        val tomorrow = LocalDate.now().plusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { shadowOf(it).onDateSetListenerCallback.onDateSet(it.datePicker, tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth) }
        settle()
        assertTrue(app.sees("The start date must be before the end date."))
        go("This month")
        go("Save this report as CSV")
        val uri = Uri.parse("content://documents/report.csv")
        val saved = ByteArrayOutputStream()
        // The content resolver returns this buffer for the uri, so the CSV bytes can be read after
        // the save.
        shadowOf(app.activity.contentResolver).registerOutputStream(uri, saved)
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        // The save request is answered as if the user picked the uri, which lets the screen write
        // the file.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(saved.toString(), saved.toString().contains("S-000001"))
        go("Journal entries")
        assertTrue(app.sees("4000_SALES · debit R 0.00 · credit R 20.00"))
        go("‹ Back")
        assertTrue(app.sees("1 sales · 0 refunds"))
    }

    /**
     * Sale 0.3 kg at 3333 cents/kg ≈ 1000 cents, refunded in thirds as 333 + 334 + 333 = 1000,
     * never more. Restocking everything brings stock value back to 0.6 × 3333 ≈ 2000. Reusing an
     * operation id with the same request returns the earlier refund, reusing it with a different
     * total is refused, and even 0.001 kg more than was sold is refused, so three refunds remain.
     */
    @Test
    fun partialReturnsAddUpToTheSaleExactlyAndNeverExceedIt() {
        // 0.3 kg of 0.6 kg sells for R 10.00 at a cost of R 10.00, so thirds of it do not divide evenly.
        val flour = business(unit = "kg", stock = "0.6", cost = 3333, price = 3333)
        // A string quantity keeps 0.3 exact.
        val sale = sell(flour, "0.3")
        val line = sale.getJSONArray("lines").getJSONObject(0).getString("id")
        fun refund(quantity: String, total: Long, id: String = UUID.randomUUID().toString()) = store.refund(JSONObject()
            .put("operationId", id).put("orderId", sale.getString("id")).put("reason", "Returned flour").put("restock", true)
            .put("lines", JSONArray().put(JSONObject().put("lineId", line).put("quantity", quantity))).put("expectedTotalCents", total))
        // The first refund's id is kept so it can be sent again below.
        val first = UUID.randomUUID().toString()
        val totals = listOf(refund("0.1", 333, first), refund("0.1", 334), refund("0.1", 333))
        assertEquals(listOf(333L, 334L, 333L), totals.map { it.getLong("cost_cents") })
        assertEquals(2000, store.record("inventory_items", flour)!!.getLong("stock_value_cents"))
        assertEquals(totals[0].getString("id"), refund("0.1", 333, first).getString("id"))
        assertEquals("This operation reference was already used for a different action", runCatching { refund("0.1", 334, first) }.exceptionOrNull()?.message)
        assertEquals("Return exceeds the original sale quantity", runCatching { refund("0.001", 1) }.exceptionOrNull()?.message)
        assertEquals(3, store.records("refunds").length())
    }

    /**
     * Only shift cash counts: 10 000 opening + 2000 sales − 1000 refund − 650 cash purchase + 500
     * cash account receipt = 10 850 cents. The EFT receipt and the invoice itself add nothing to
     * the drawer.
     */
    @Test
    fun expectedCashCountsOnlyTheCashMovementsOfTheShift() {
        val bread = business()
        val customer = store.saveRecord("customers", JSONObject().put("name", "Lerato")).getString("id")
        val invoice = invoice(bread, customer, 2)
        // The invoice is made before the shift opens; the sale, refund, purchase and receipts come
        // after it.
        val shift = store.beginShift(JSONObject().put("operationId", UUID.randomUUID().toString()).put("openingCents", 10_000)).getString("id")
        val sale = sell(bread, "2")
        store.refund(JSONObject().put("operationId", UUID.randomUUID().toString()).put("orderId", sale.getString("id")).put("reason", "Returned one")
            .put("lines", JSONArray().put(JSONObject().put("lineId", sale.getJSONArray("lines").getJSONObject(0).getString("id")).put("quantity", "1")))
            .put("restock", false).put("expectedTotalCents", 1000))
        store.receivePurchase(JSONObject().put("operationId", UUID.randomUUID().toString()).put("supplierId", JSONObject.NULL).put("paymentMethod", "CASH")
            .put("reference", "Till slip").put("lines", JSONArray().put(JSONObject().put("itemId", bread).put("quantity", "1").put("unitCostCents", 650))))
        listOf("CASH" to "Counter slip 4", "EFT" to "BANK-REF-000123").forEach { (method, evidence) ->
            store.receiveAccountPayment(JSONObject().put("operationId", UUID.randomUUID().toString()).put("customerId", customer).put("paymentMethod", method)
                .put("amountCents", 500).put("evidence", evidence).put("allocations", JSONArray().put(JSONObject().put("invoiceId", invoice.getString("id")).put("amountCents", 500))))
        }
        val drawer = store.expectedCash(shift)
        assertEquals(listOf(2000L, 1000L, 650L, 500L, 10_850L), listOf("cash_sales_cents", "cash_refunds_cents", "cash_purchase_cents", "domain_cash_cents", "expected_cents").map(drawer::getLong))
    }
}
