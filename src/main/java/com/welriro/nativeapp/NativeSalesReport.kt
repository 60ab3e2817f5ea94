/*
 * Builds a sales report for an inclusive date range from a JSON snapshot of posted orders and
 * refunds, and exports the report's entries as CSV. calculate checks the snapshot's scope and
 * currency, then runs the local rows function over orders first and refunds second. Both passes
 * share the running totals, the seen-id set, the entry list and the per-item product map. The
 * entries are then grouped into days and sorted into a NativeReportResult. csv turns that result
 * into one UTF-8 row per entry, with refund amounts made negative.
 */
package com.welriro.nativeapp

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal object NativeSalesReport {
    fun calculate(snapshot: JSONObject, from: LocalDate, to: LocalDate, zone: ZoneId): NativeReportResult {
        // Equal dates are allowed, so a one-day report has from == to.
        require(!from.isAfter(to)) { "The start date must be before the end date." }
        require(ChronoUnit.DAYS.between(from, to) <= 3660) { "Choose a period of ten years or less." }
        require(snapshot.getString("report_scope") == "CURRENT_BRANCH") { "Report scope is unavailable." }
        require(snapshot.getString("currency") == "ZAR") { "This local report requires ZAR records." }
        val entries = mutableListOf<NativeReportEntry>()
        // Keys carry a kind prefix, so an order and a refund may share an id, but a repeated id
        // within one kind fails. Ids are added before the date filter, so duplicates outside the
        // period are rejected too.
        val seen = mutableSetOf<String>()
        // gross and refunds are both summed as positive amounts, while vat and cost are net
        // figures, with refunds subtracted.
        var gross = 0L
        var refunds = 0L
        var vat = 0L
        var cost = 0L
        val products = linkedMapOf<String, NativeReportProduct>()
        // Accumulates one array of posted records; refunds count negatively towards VAT, cost and product revenue.
        fun rows(array: JSONArray, refund: Boolean) {
            // The limit applies to each array separately, so one snapshot may hold 20,000 orders
            // and 20,000 refunds.
            require(array.length() <= 20_000) { "Report snapshot is too large." }
            for (i in 0 until array.length()) {
                val posted = array.getJSONObject(i)
                require(
                    posted.getString("status") == "COMPLETED" &&
                        posted.getString("currency") == "ZAR"
                ) { "A posted record needs review." }
                val id = posted.getString("id")
                require(id.isNotBlank() && seen.add("${if (refund) "refund:" else "sale:"}$id")) {
                    "Duplicate posted record in report."
                }
                val date = Instant.parse(posted.getString("created_at")).atZone(zone).toLocalDate()
                // Records outside the period are skipped only after their status, currency and id
                // checks, so the totals and lines checks below apply only to in-range records.
                if (date.isBefore(from) || date.isAfter(to)) continue
                val total = posted.getLong("total_cents")
                val tax = posted.getLong("vat_cents")
                val cogs = posted.getLong("cost_cents")
                // For example, total 11500 and tax 1500 require net_cents to be exactly 10000.
                require(
                    total > 0 && tax in 0..total && cogs >= 0 &&
                        posted.getLong("net_cents") == total - tax
                ) { "A posted record has inconsistent totals." }
                val sign = if (refund) -1L else 1L
                // A refund with total 11500 and tax 1500 adds 11500 to refunds and subtracts 1500
                // from vat. Exact arithmetic throws on overflow instead of wrapping.
                if (refund) refunds = Math.addExact(refunds, total) else gross = Math.addExact(gross, total)
                vat = Math.addExact(vat, Math.multiplyExact(tax, sign))
                cost = Math.addExact(cost, Math.multiplyExact(cogs, sign))
                val kind = if (refund) "Refund" else "Sale"
                entries += NativeReportEntry(
                    kind, posted.getString(if (refund) "refund_number" else "order_number"),
                    date, total, tax, cogs
                )
                val lines = posted.getJSONArray("lines")
                require(lines.length() in 1..200) { "A posted record has no supported line details." }
                var lineTotal = 0L
                for (index in 0 until lines.length()) {
                    val line = lines.getJSONObject(index)
                    val itemId = line.getString("item_id")
                    val quantity = DomainRules.quantity(line.get("quantity"), false)
                    val reportedTotal = line.getLong("line_total_cents")
                    require(reportedTotal > 0)
                    lineTotal = Math.addExact(lineTotal, reportedTotal)
                    // The product name comes from the first line seen for an item id, and later
                    // names for that id are ignored.
                    val previous = products[itemId] ?: NativeReportProduct(
                        line.getString("name"), BigDecimal.ZERO, BigDecimal.ZERO, 0
                    )
                    // sold and returned are kept apart, while received is signed, so refunded line
                    // totals lower an item's revenue.
                    products[itemId] = previous.copy(
                        sold = if (refund) previous.sold else previous.sold + quantity,
                        returned = if (refund) previous.returned + quantity else previous.returned,
                        received = Math.addExact(
                            previous.received, Math.multiplyExact(reportedTotal, sign)
                        )
                    )
                }
                // Lines of 5000 and 6500 must add up to a record total of 11500.
                require(lineTotal == total) { "A posted record's lines do not match its total." }
            }
        }
        rows(snapshot.getJSONArray("orders"), false)
        rows(snapshot.getJSONArray("refunds"), true)
        // Days come out in date order, and each day's sale and refund sums are both positive.
        val days = entries.groupBy { it.date }.toSortedMap().map { (date, rows) ->
            NativeReportDay(
                date,
                rows.filter { it.kind == "Sale" }.fold(0L) { sum, entry -> Math.addExact(sum, entry.gross) },
                rows.filter { it.kind == "Refund" }.fold(0L) { sum, entry -> Math.addExact(sum, entry.gross) }
            )
        }
        // Entries are sorted by date, then by reference. Products are sorted by signed revenue,
        // highest first.
        return NativeReportResult(
            from, to, zone.id, entries.sortedWith(compareBy<NativeReportEntry>({ it.date }, { it.reference })),
            days, products.values.sortedByDescending { it.received }, gross, refunds, vat, cost,
            snapshot.getJSONObject("business").getString("business_name"),
            snapshot.getString("profile_id"), snapshot.getString("branch_name"),
            snapshot.getString("branch_id")
        )
    }

    // Quotes a CSV cell and prefixes an apostrophe to values a spreadsheet could read as a formula.
    private fun csvCell(value: String): String {
        val safe = value.replace('\u0000', ' ')
        // Formula characters are checked after leading whitespace, but tab, CR and LF only as the
        // very first character. For example, " -5" becomes "' -5".
        val guarded =
            if (safe.trimStart().firstOrNull() in listOf('=', '+', '-', '@') ||
                safe.firstOrNull() in listOf('\t', '\r', '\n')) "'" + safe else safe
        // Inner quotes are doubled, so a"b becomes "a""b".
        return "\"${guarded.replace("\"", "\"\"")}\""
    }

    /**
     * Turns cents into two decimals: 11500 gives 115.00 and -1500 gives -15.00.
     */
    private fun csvAmount(value: Long) = BigDecimal.valueOf(value, 2).toPlainString()

    fun csv(report: NativeReportResult): ByteArray {
        val output = StringBuilder(
            "Business,Business ID,Branch,Branch ID,Period start,Period end,Timezone,Type,Reference," +
                "Date,Currency,Gross,VAT,Net excluding VAT,Cost of goods\r\n"
        )
        // These seven cells repeat unchanged at the start of every row, matching the first seven
        // header columns.
        val prefix = listOf(
            report.businessName, report.businessId, report.branchName, report.branchId,
            report.from.toString(), report.to.toString(), report.zone
        ).map(::csvCell)
        report.entries.forEach { entry ->
            val sign = if (entry.kind == "Refund") -1L else 1L
            val row = prefix + listOf(
                csvCell(entry.kind), csvCell(entry.reference), csvCell(entry.date.toString()),
                "ZAR", csvAmount(entry.gross * sign), csvAmount(entry.vat * sign),
                csvAmount(entry.net * sign), csvAmount(entry.cost * sign)
            )
            output.append(row.joinToString(",")).append("\r\n")
        }
        val bytes = output.toString().toByteArray(Charsets.UTF_8)
        // The size limit is checked on the encoded bytes, after the whole text has been built.
        require(bytes.size <= 4 * 1024 * 1024) { "Report exceeds the export limit." }
        return bytes
    }
}
