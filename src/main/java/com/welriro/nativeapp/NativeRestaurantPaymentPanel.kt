/*
 * Builds a cash-payment form for an order: one pre-checked box per unpaid line, a cash-received
 * field, a confirmation box and a record button. A local refresh recomputes the selected amount
 * due and the change or shortfall from the checked line ids and the parsed cash, and it enables or
 * disables the button. Changing the selection or the cash unchecks the confirmation, so the button
 * can only be used after confirming again. The button passes the protocol's payment array to
 * submit and shows any thrown message in the error label.
 */
package com.welriro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class NativeRestaurantPaymentPanel(
    private val ui: NativeUi,
    private val order: JSONObject,
    private val money: (Long) -> String,
    private val submit: (JSONArray) -> Unit
) {
    fun render(body: LinearLayout) {
        val protocol = NativeRestaurantProtocol
        val unpaid = protocol.objects(order.getJSONArray("lines"))
            .filter { protocol.unpaid(it) }
        // Pairs each line id with its checkbox, so the selection can later be read back as a list
        // of ids.
        val lineChecks = unpaid.map { line ->
            CheckBox(ui.context).apply {
                text = "${line.getInt("qty")} × ${line.getString("name")} · ${money(protocol.lineTotal(line))}"
                isChecked = true
                minHeight = ui.dp(48)
                body.addView(this)
            }.let { line.getString("id") to it }
        }
        val selectedLabel = ui.text("", 24f, true)
        selectedLabel.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        body.addView(selectedLabel)
        val received = ui.input(body, "Cash received", "", "money")
        val changeLabel = ui.text("", 19f, true)
        changeLabel.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        body.addView(changeLabel)
        val confirmed = CheckBox(ui.context).apply { text = "I have received this cash and checked the selected items."; minHeight = ui.dp(48) }
        body.addView(confirmed)
        val error = ui.text("", 14f, false, ui.error)
        error.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        body.addView(error)
        // Declared before refresh so that closure can reach it, but assigned only after the button
        // exists, hence the nullable type.
        var button: Button? = null
        fun refresh() {
            val selected = lineChecks.filter { it.second.isChecked }.map { it.first }
            val due = protocol.selectedTotal(order, selected)
            // If parsing throws, paid becomes null and counts as nothing entered, not as an error.
            val paid = runCatching { ui.cents(received.text.toString()) }.getOrNull()
            selectedLabel.text = "Selected amount due: ${money(due)}"
            // For example, with 1250 cents due, 2000 received shows change of 750 cents, and 1000
            // received shows 250 cents still due.
            changeLabel.text = when {
                selected.isEmpty() -> "Select unpaid items to continue."
                paid == null -> "Enter the cash received to see the change."
                paid < due -> "Still due: ${money(due - paid)}"
                else -> "Change: ${money(paid - due)}"
            }
            // The button is enabled only when something is due, parsed cash covers it, and the
            // confirmation box is ticked.
            button?.isEnabled = due > 0 && paid != null && paid >= due && confirmed.isChecked
        }
        ui.notice(body, "Enter the cash actually received. This records cash; it does not charge a card or print automatically.")
        button = ui.button("Record cash payment", true) {
            // Any exception, including a cash parse failure from ui.cents, ends up in the error
            // label, with a fallback text when it has no message.
            try {
                // Checked again here so a tap that arrives without confirmation is refused with a
                // message.
                if (!confirmed.isChecked) throw IllegalArgumentException("Confirm you received the cash first.")
                submit(protocol.payment(order, lineChecks.filter { it.second.isChecked }.map { it.first }, ui.cents(received.text.toString())))
            } catch (exception: Exception) { error.text = exception.message ?: "Check the selected bill and cash received." }
        }
        body.addView(button)
        // Any change to the selection or the amount requires confirming the cash again.
        lineChecks.forEach {
            it.second.setOnCheckedChangeListener { _, _ -> confirmed.isChecked = false; error.text = ""; refresh() }
        }
        received.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                confirmed.isChecked = false; error.text = ""; refresh()
            }
            override fun afterTextChanged(s: Editable) = Unit
        })
        // Toggling the confirmation only re-runs refresh and does not clear anything.
        confirmed.setOnCheckedChangeListener { _, _ -> refresh() }
        // The first refresh fills both labels and sets the button state once every view is in
        // place.
        refresh()
    }
}
