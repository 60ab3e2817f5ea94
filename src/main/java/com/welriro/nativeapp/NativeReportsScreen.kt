/*
 * Runs a sales report view: it loads posted records once on a background executor, keeps them as a
 * snapshot, recalculates totals for a chosen date range, and can export them as CSV. Each
 * background task captures the current generation number. Its result is dropped if the view has
 * closed, is no longer current, or a newer load or calculation has started. While a task runs,
 * busy blocks date changes, reloads and exports; a matching result or a shown failure clears it.
 * Totals appear only after open has stored a snapshot, and render is what starts each calculation.
 */
package com.welriro.nativeapp

import android.app.Activity
import android.app.DatePickerDialog
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import org.json.JSONObject

internal class NativeReportsScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val executor: ExecutorService,
    private val isCurrent: () -> Boolean,
    private val show: (LinearLayout) -> Unit,
    private val export: (ByteArray, String) -> Unit,
    private val ledger: (String) -> Unit,
) {
    /**
     * Set only by close, so once closed the view stays inactive for good.
     */
    private var closed = false
    private val zone = ZoneId.systemDefault()
    private var from = LocalDate.now(zone).withDayOfMonth(1)
    private var to = LocalDate.now(zone)
    /**
     * Raised by close, open and each calculation started in render; callbacks compare their
     * captured value with it to spot stale work.
     */
    private var generation = 0

    // Keep one full posted-record snapshot only while this view is open.
    private var salesSnapshot: JSONObject? = null
    /**
     * Blocks new loads, date changes and exports while a background task is running.
     */
    private var busy = false

    /**
     * Raising generation here makes every pending callback find a mismatch and exit.
     */
    fun close() {
        closed = true
        generation++
        salesSnapshot = null
    }

    private val active: Boolean get() = !closed && isCurrent()
    /**
     * Shows a spinner, then loads the snapshot on the executor; the token lets the UI-thread
     * callback tell whether a newer call or close happened since.
     */
    fun open() { if (!active || busy) return; busy = true; val token = ++generation; val body = ui.column(); body.addView(ProgressBar(ui.context)); show(body); executor.execute {
        val loaded = runCatching { store.salesReport() }
        (ui.context as Activity).runOnUiThread {
            // A stale or inactive result is dropped without touching the screen.
            if (!active || token != generation) return@runOnUiThread
            busy = false
            // A load error shows its own message, or a generic one if it has none.
            loaded.onFailure { reportError -> displayFailure(reportError.message ?: "Report could not be loaded.") }.onSuccess { snapshot ->
                salesSnapshot = snapshot
                // A rendering error falls back to displayFailure's default message.
                runCatching { render() }
                    .onFailure { displayFailure() }
            }
        }
    } }

    /**
     * DatePickerDialog counts months from zero, so choosing March gives month 2 and month + 1
     * turns it into 3. The callback checks again because the dialog can stay open while a task
     * starts.
     */
    private fun pick(start: Boolean) { if (!active || busy) return; val current = if (start) from else to; DatePickerDialog(ui.context, { _, year, month, day -> if (!active || busy) return@DatePickerDialog; val selected = LocalDate.of(year, month + 1, day); if (start) from = selected else to = selected; render() }, current.year, current.monthValue - 1, current.dayOfMonth).show() }

    /**
     * Rebuilds the whole view, so each date change replaces the old results.
     */
    private fun render() { if (!active || busy) return; val body = ui.column(); show(body)
        ui.card(body, "Report period", "Current branch · dates use ${zone.id}").apply {
            addView(ui.button("From: $from") { pick(true) })
            addView(ui.button("To: $to") { pick(false) })
            addView(ui.button("Today") { if (busy) return@button; from = LocalDate.now(zone); to = from; render() })
            // To becomes today and from the first day of that month.
            addView(ui.button("This month") { if (busy) return@button; to = LocalDate.now(zone); from = to.withDayOfMonth(1); render() })
        }
        // With no snapshot yet, only the period controls are shown.
        val snapshot = salesSnapshot ?: return
        val progress = ProgressBar(ui.context); body.addView(progress)
        // A new number makes any older calculation still running count as stale.
        val computeGeneration = ++generation
        busy = true
        // Copies the dates so that later changes cannot alter the inputs of this calculation.
        val queriedFrom = from
        val queriedTo = to
        executor.execute {
            val calculated = runCatching { NativeSalesReport.calculate(snapshot, queriedFrom, queriedTo, zone) }
            (ui.context as Activity).runOnUiThread {
                // Only the latest calculation for an active view may clear busy and draw results.
                if (!active || computeGeneration != generation) return@runOnUiThread
                busy = false
                body.removeView(progress)
                runCatching { renderResult(body, calculated) }.onFailure { displayFailure() }
            }
        }
    }

    /**
     * Draws the totals, or the error, under the period card, then adds navigation buttons in both
     * cases.
     */
    private fun renderResult(body: LinearLayout, calculated: Result<NativeReportResult>) {
        calculated
            .onFailure { error -> ui.notice(body, error.message ?: "Check this report's dates and posted records.", true) }
            .onSuccess { report ->
            ui.card(body, "Net receipts", "Sales minus refunds recorded during the selected dates.").apply {
                addView(ui.text(ui.money(report.received), 32f, true))
                addView(ui.text("${report.saleCount} sales · ${report.refundCount} refunds"))
                addView(ui.text("Sales including VAT: ${ui.money(report.sales)}\nRefunds including VAT: ${ui.money(report.refunds)}\nSales excluding VAT: ${ui.money(report.net)}\nVAT movement: ${ui.money(report.vat)}\nCost of goods: ${ui.money(report.cost)}\nGross profit: ${ui.money(report.grossProfit)}", 15f))
            }
            ui.notice(body, "Refunds appear on their own posting date, even when the original sale was earlier. Gross profit excludes overheads; this is not a tax return.")
            if (report.entries.isEmpty()) {
                ui.notice(body, "No sales or refunds were recorded in this period.")
            } else {
                body.addView(ui.button("Save this report as CSV") {
                    if (!active || busy) return@button
                    busy = true
                    // Export does not raise generation, so any later render or close makes this
                    // export stale.
                    val exportGeneration = generation
                    executor.execute {
                        val exported = runCatching { NativeSalesReport.csv(report) }
                        (ui.context as Activity).runOnUiThread {
                            // Bytes from a stale export are zeroed and never passed on.
                            if (!active || exportGeneration != generation) { exported.onSuccess { bytes -> bytes.fill(0) }; return@runOnUiThread }
                            busy = false
                            exported.onFailure { error -> displayFailure(error.message ?: "Export could not be prepared.") }
                                .onSuccess { csvBytes ->
                                    runCatching {
                                        // The file name takes at most the first 8 characters of
                                        // the branch id and ends with the queried range.
                                        export(csvBytes, "ivb-sales-${report.branchId.take(8)}-${report.from}-to-${report.to}.csv")
                                    }.onFailure {
                                        // If the export callback throws, the buffer is zeroed
                                        // before the failure is shown.
                                        csvBytes.fill(0)
                                        displayFailure("The report could not be exported.")
                                    }
                                }
                        }
                    }
                })
                // takeLast keeps the final 90 entries of the list; for example, 120 days show
                // entries 31 to 120.
                ui.card(body, "Daily activity").also { card ->
                    report.days.takeLast(90).forEach { day ->
                        card.addView(ui.text("${day.date}\nSales ${ui.money(day.sales)} · Refunds ${ui.money(day.refunds)}\nNet receipts ${ui.money(day.received)}", 15f))
                    }
                    if (report.days.size > 90) card.addView(ui.label("Latest 90 active dates shown. The CSV includes the full selected period."))
                }
                ui.card(body, "Products by net receipts").also { card ->
                    report.products.take(30).forEach { product ->
                        card.addView(ui.text(
                            "${product.name}\nSold ${product.sold.stripTrailingZeros().toPlainString()} · Returned ${product.returned.stripTrailingZeros().toPlainString()} · ${ui.money(product.received)}",
                            15f,
                        ))
                    }
                    if (report.products.size > 30) card.addView(ui.label("Top 30 products shown."))
                }
            }
        }
        // Fetches a fresh snapshot and starts the load-then-render cycle again.
        body.addView(ui.button("Refresh posted records") { open() })
        body.addView(ui.button("Journal entries") { if (active) ledger("journal_entries") })
        body.addView(ui.button("Stock movements") { if (active) ledger("stock_movements") })
        body.addView(ui.button("Audit trail") { if (active) ledger("audit_events") })
    }


    /**
     * Clears busy and replaces the view with a message and a retry button. Errors while building
     * it are swallowed, so the old view stays.
     */
    private fun displayFailure(
        message: String = "The report could not be displayed. Refresh its posted records to try again.",
    ) {
        if (!active) return
        busy = false
        runCatching {
            val body = ui.column()
            ui.notice(body, message, true)
            body.addView(ui.button("Try again") { open() })
            show(body)
        }
    }
}
