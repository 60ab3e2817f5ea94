/*
 * Builds a plain-text receipt or invoice from an order JSON object, then sends that text either to
 * a receipt printer as ESC/POS bytes or to the Android print framework as an A4 PDF. text is the
 * only place the layout is decided: escpos turns every non-ASCII character into '?' and adds
 * printer init and cut commands around the text, while printPdf wraps the same text and splits it
 * into pages. Orders flagged as sample, either at the top level or under business, are labelled
 * throughout the text, and printPdf shows a dialog for them instead of printing.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object NativeReceipt {
    const val SAMPLE_NOTICE = "SAMPLE - NO REAL PAYMENT"
    /**
     * Missing sample_mode keys count as false, so an order is a sample only if either object sets
     * the flag to true.
     */
    private fun sample(order: JSONObject) =
        order.optBoolean("sample_mode", false) || order.optJSONObject("business")?.optBoolean("sample_mode", false) == true

    /**
     * Values are in cents, and BigDecimal.valueOf(value, 2) puts the decimal point two digits from
     * the right: 12345 in ZAR gives "R 123.45" and -50 gives "R -0.50". For any other currency the
     * symbol is the first three uppercase ASCII letters of the code, so "usd" gives an empty
     * symbol and a leading space.
     */
    private fun money(value: Long, currency: String = "ZAR"): String {
        val symbol = if (currency == "ZAR") "R" else currency.filter { it in 'A'..'Z' }.take(3)
        return "$symbol ${BigDecimal.valueOf(value, 2).toPlainString()}"
    }

    // Drops control characters (keeping newlines) and caps the length.
    private fun clean(value: String): String = value.filter { it == '\n' || it.code >= 32 && it.code != 127 }.take(4_000)

    /**
     * Sections are written in a fixed order: sample banner, business header, title, document
     * number, time, cashier, items, totals, payment details and footer. total_cents, and
     * line_total_cents on every line, are read with getLong, so a missing one throws
     * JSONException.
     */
    fun text(order: JSONObject): String {
        val business = order.optJSONObject("business") ?: JSONObject()
        val currency = order.optString("currency", "ZAR")
        val out = StringBuilder()
        if (sample(order)) out.appendLine("$SAMPLE_NOTICE\nPractice data only. Not a tax invoice.").appendLine()
        out.appendLine(clean(business.optString("business_name", "Brightpath")))
        business.optString("business_address").takeIf { it.isNotBlank() }?.let { out.appendLine(clean(it)) }
        if (business.optBoolean("vat_registered")) out.appendLine("VAT: ${clean(business.optString("vat_number"))}")
        out.appendLine(
            when {
                sample(order) && order.optString("payment_method") == "ACCOUNT" -> "SAMPLE CUSTOMER INVOICE"
                sample(order) -> "SAMPLE RECEIPT"
                order.optString("document_type") == "REFUND_RECEIPT" -> "REFUND RECEIPT"
                order.optString("document_type") == "TAX_INVOICE" -> "TAX INVOICE"
                order.optString("payment_method") == "ACCOUNT" -> "CUSTOMER INVOICE"
                else -> "SALES RECEIPT"
            },
        )
        // Falls back from order_number to refund_number and then to id, using each one only when
        // the key before it is absent.
        out.appendLine(
            clean(
                order.optString(
                    "order_number",
                    order.optString("refund_number", order.optString("id")),
                ),
            ),
        )
        out.appendLine(clean(order.optString("created_at")))
        out.appendLine("Served by: ${clean(order.optString("actor_username"))}").appendLine()
        val lines = order.optJSONArray("lines") ?: JSONArray()
        for (i in 0 until lines.length()) {
            val line = lines.getJSONObject(i)
            out.appendLine(clean(line.optString("name")))
            // For quantity 2 and unit_price_cents 1500 with line_total_cents 3000, this prints "2
            // x R 15.00  R 30.00".
            if (line.has("unit_price_cents")) {
                out.appendLine(
                    "${line.optString("quantity")} x ${money(line.getLong("unit_price_cents"), currency)}  " +
                        money(line.getLong("line_total_cents"), currency),
                )
            } else {
                out.appendLine("Quantity ${line.optString("quantity")}  ${money(line.getLong("line_total_cents"), currency)}")
            }
        }
        out.appendLine()
        // optLong returns 0 for a missing key, so absent and zero amounts are both skipped, and
        // getLong then reads the value that is known to be there. The same applies to cash
        // rounding.
        if (order.optLong("discount_cents") != 0L) out.appendLine("Discount: ${money(order.getLong("discount_cents"), currency)}")
        if (order.optLong("cash_rounding_cents") != 0L) out.appendLine("Cash rounding: ${money(order.getLong("cash_rounding_cents"), currency)}")
        out.appendLine("TOTAL: ${money(order.getLong("total_cents"), currency)}")
        // VAT is printed whenever the key exists, even when its value is zero.
        if (order.has("vat_cents")) out.appendLine("VAT included: ${money(order.getLong("vat_cents"), currency)}")
        if (order.has("payment_method")) out.appendLine("Payment: ${clean(order.getString("payment_method"))}")
        if (order.optString("payment_method") == "CASH") {
            if (order.has("tendered_cents")) out.appendLine("Cash received: ${money(order.getLong("tendered_cents"), currency)}")
            if (order.has("change_cents")) out.appendLine("Change: ${money(order.getLong("change_cents"), currency)}")
        }
        if (order.optString("payment_method") == "ACCOUNT") {
            out.appendLine("Amount invoiced on account: ${money(order.getLong("total_cents"), currency)}")
        }
        if (order.has("external_reference")) {
            out.appendLine("Transaction reference: ${clean(order.getString("external_reference"))}")
                .appendLine("External payment recorded by operator.")
        }
        // The disclaimer appears on everything except a non-sample TAX_INVOICE.
        if (sample(order) || order.optString("document_type") != "TAX_INVOICE") {
            out.appendLine().appendLine("This receipt is not a tax invoice.")
        }
        out.appendLine().appendLine("Thank you for shopping with us.").appendLine("Powered by Brightpath | pos.example")
        if (sample(order)) out.appendLine(SAMPLE_NOTICE)
        return out.toString()
    }

    fun escpos(order: JSONObject): ByteArray {
        // Only newline and printable ASCII are kept, so the US_ASCII encoding below writes exactly
        // one byte per character.
        val content = text(order).map { ch ->
            when {
                ch == '\n' -> ch
                ch.code in 32..126 -> ch
                else -> '?'
            }
        }.joinToString(separator = "")
        return ByteArrayOutputStream().run {
            // ESC @: initialise printer
            write(byteArrayOf(0x1b, 0x40))
            write(content.toByteArray(Charsets.US_ASCII))
            // Feed three lines, then GS V 0: full cut
            write(byteArrayOf(10, 10, 10, 0x1d, 0x56, 0))
            toByteArray()
        }
    }

    fun printPdf(context: Context, order: JSONObject) {
        // Sample orders stop here, before PrintManager is reached, so no print job is created for
        // them.
        if (sample(order)) {
            AlertDialog.Builder(context)
                .setTitle("SAMPLE \u00b7 Practice data only")
                .setMessage("Sample receipts and invoices stay inside the sample. No printer connection or file export was started.")
                .setPositiveButton("OK", null).show()
            return
        }
        // Parsing a string copy gives the adapter, whose callbacks run later, a snapshot that
        // later changes to the caller's object cannot affect.
        val safeOrder = JSONObject(order.toString())
        val name = "IVB " + safeOrder.optString("order_number", "receipt")
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        manager.print(
            name,
            object : PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: PrintAttributes?,
                    newAttributes: PrintAttributes?,
                    cancellationSignal: CancellationSignal,
                    callback: LayoutResultCallback,
                    extras: Bundle?,
                ) {
                    // No pagination happens during layout: the page count is reported as unknown,
                    // and the true flag marks the layout as changed on every call, so onWrite
                    // builds the pages again each time.
                    if (cancellationSignal.isCanceled) callback.onLayoutCancelled() else callback.onLayoutFinished(
                        PrintDocumentInfo.Builder("$name.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(),
                        true,
                    )
                }

                override fun onWrite(
                    pages: Array<out PageRange>,
                    destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal,
                    callback: WriteResultCallback,
                ) {
                    val document = PdfDocument()
                    try {
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            textSize = 11f
                            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        }
                        // Wrap each line to the printable width, preferring to break at a space, then split into pages.
                        val rendered = buildList {
                            text(safeOrder).lines().forEach { original ->
                                var remaining = original
                                if (remaining.isEmpty()) add("")
                                while (remaining.isNotEmpty()) {
                                    // The 499-point width is the 595-point A4 page minus two
                                    // 48-point margins. coerceAtLeast(1) makes sure at least one
                                    // character is taken, even one too wide to fit, so the loop
                                    // always advances.
                                    var count = paint.breakText(remaining, true, 499f, null).coerceAtLeast(1)
                                    if (count < remaining.length) {
                                        // The break moves back to the last space at or before the
                                        // cut. A space at index 0 is ignored because take(0) would
                                        // not advance the loop. The trimStart below then drops the
                                        // space from the next row.
                                        val space = remaining.lastIndexOf(' ', count)
                                        if (space > 0) count = space
                                    }
                                    add(remaining.take(count))
                                    remaining = remaining.drop(count).trimStart()
                                }
                            }
                        }.chunked(45)
                        // Each page holds 45 rows. Baselines start at 58 and step by 16, so the
                        // last row sits at 762, above the page number at 804.
                        rendered.forEachIndexed { index, lines ->
                            if (cancellationSignal.isCanceled) return callback.onWriteCancelled()
                            // Page indexes are zero-based and checked against every requested
                            // range, so only pages in those ranges are drawn. The footer still
                            // counts all pages, including skipped ones.
                            if (pages.any { index in it.start..it.end }) {
                                val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, index).create())
                                lines.forEachIndexed { lineIndex, line ->
                                    page.canvas.drawText(line, 48f, 58f + lineIndex * 16f, paint)
                                }
                                page.canvas.drawText("${index + 1} / ${rendered.size}", 48f, 804f, paint)
                                document.finishPage(page)
                            }
                        }
                        // use closes the stream after the whole document is written, and the
                        // requested ranges are then reported as written.
                        FileOutputStream(destination.fileDescriptor).use(document::writeTo)
                        if (cancellationSignal.isCanceled) callback.onWriteCancelled() else callback.onWriteFinished(pages)
                    } catch (_: Exception) {
                        callback.onWriteFailed("The receipt PDF could not be written.")
                    } finally {
                        document.close()
                    }
                }
            },
            PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build(),
        )
    }
}
