/*
 * Gives every screen one palette chosen from the night-mode flag, plus small factories for text,
 * buttons, cards, notices, inputs and spinners that share the same spacing and rounded box.
 * Buttons and navigation both run their actions through guarded, which turns a thrown exception
 * into an alert dialog. A screen calls protectDraft after building its form, may call
 * markDraftChanged for edits the views do not show, and clearDraft when it saves. navigate then
 * compares against that baseline and asks before leaving unsaved work.
 */
package com.welriro.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.math.BigDecimal
import kotlin.math.roundToInt

/**
 * Builds the plain programmatic views every screen uses. One instance per Activity, so it also
 * holds the single unsaved-draft guard. heading, label, text, button and column return unattached
 * views; card, notice, input and select append themselves to parent.
 */
class NativeUi(val context: Activity) {
    /**
     * The mode is read once when the instance is made, so every colour below stays fixed for its
     * lifetime.
     */
    val dark: Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val ink: Int = if (dark) 0xFFECEFF1.toInt() else 0xFF1C1F23.toInt()
    val muted: Int = if (dark) 0xFFA7B0B8.toInt() else 0xFF5C6670.toInt()
    val error: Int = if (dark) 0xFFFF8A80.toInt() else 0xFFB3261E.toInt()
    val green: Int = if (dark) 0xFF81C995.toInt() else 0xFF1E7A3C.toInt()
    val background: Int = if (dark) 0xFF121417.toInt() else 0xFFF6F7F9.toInt()
    private val surface = if (dark) 0xFF1E2227.toInt() else Color.WHITE
    private val outline = if (dark) 0xFF3A4148.toInt() else 0xFFD5DAE0.toInt()
    private val accent = if (dark) 0xFF4F8CC9.toInt() else 0xFF1F5FA0.toInt()

    /**
     * Null when no form is protected; navigate then looks only at manual.
     */
    private var guard: NativeDraftGuard? = null
    /**
     * Set by markDraftChanged for edits the guard's view snapshot cannot see.
     */
    private var manual = false

    /**
     * Converts dp to pixels with rounding, for example 16 at density 2.75 gives 44.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    fun column(padding: Int = 0): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun heading(text: String): TextView = this.text(text, 24f, true).apply {
        setPadding(0, dp(8), 0, dp(8))
    }

    fun label(text: String): TextView = this.text(text, 13f, false, muted)

    fun text(value: String, size: Float = 16f, bold: Boolean = false, color: Int = ink): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(2), 0, dp(2))
    }

    /**
     * An exception thrown by action is shown to the user instead of closing the app.
     */
    fun button(label: String, primary: Boolean = false, action: () -> Unit): Button = Button(context).apply {
        text = label
        isAllCaps = false
        minHeight = dp(48)
        if (primary) {
            backgroundTintList = ColorStateList.valueOf(accent)
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
        }
        // A match-parent width with a 6dp top margin makes buttons stack full width down a column.
        layoutParams = spaced(6)
        // Clicks go through guarded, so a failing action shows a dialog instead of crashing.
        setOnClickListener { guarded(action) }
    }

    /**
     * The title view is left out when title is blank.
     */
    fun card(parent: ViewGroup, title: String = "", body: String? = null): LinearLayout = column(14).apply {
        background = box(surface, outline)
        layoutParams = spaced(10)
        if (title.isNotBlank()) addView(text(title, 18f, true))
        if (body != null) addView(text(body, 15f, false, muted))
        parent.addView(this)
    }

    fun notice(parent: ViewGroup, text: String, danger: Boolean = false): View =
        this.text(text, 15f, false, if (danger) error else ink).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // The danger fill is the error colour at low alpha, so it reads on both palettes. Inside
            // apply, error is the TextView's own property, hence the qualified name.
            val alert = this@NativeUi.error
            // The mask keeps the colour's RGB and sets alpha to 0x1F, about 12 percent: the light
            // error 0xFFB3261E becomes the fill 0x1FB3261E, with a fully opaque stroke.
            background = if (danger) box(alert and 0x00FFFFFF or 0x1F000000, alert) else box(surface, outline)
            layoutParams = spaced(8)
            parent.addView(this)
        }

    /**
     * type is text, password, email, number, money, quantity, phone, textarea, date, time,
     * datetime-local or url; any other value gives plain text.
     */
    fun input(parent: ViewGroup, label: String, value: String = "", type: String = "text", multiline: Boolean = false): EditText {
        parent.addView(text(label, 14f, false, muted).apply { setPadding(0, dp(8), 0, 0) })
        return EditText(context).apply {
            setText(value)
            setTextColor(ink)
            minHeight = dp(48)
            // date, time, datetime-local and textarea fall through to plain text here; textarea
            // gains multi-line below.
            inputType = when (type) {
                "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                "number" -> InputType.TYPE_CLASS_NUMBER
                "money", "quantity" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                "phone" -> InputType.TYPE_CLASS_PHONE
                "url" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                else -> InputType.TYPE_CLASS_TEXT
            }
            // A typed password is never written into the saved instance state.
            if (type == "password") isSaveEnabled = false
            if (multiline || type == "textarea") {
                // OR keeps the class chosen above, so a multiline number field stays numeric.
                inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 3
            }
            parent.addView(this)
        }
    }

    /**
     * Options are shown in order and the first one starts selected.
     */
    fun select(parent: ViewGroup, label: String, options: List<String>): Spinner {
        parent.addView(text(label, 14f, false, muted).apply { setPadding(0, dp(8), 0, 0) })
        return Spinner(context).apply {
            // With an empty options list the spinner has nothing selected.
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, options).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            minimumHeight = dp(48)
            parent.addView(this)
        }
    }

    fun scroll(content: View): ScrollView = ScrollView(context).apply {
        // The content is stretched to at least the viewport height, so short pages still fill the
        // screen.
        isFillViewport = true
        addView(content)
    }

    /**
     * Same text as NativeReceipt for ZAR, for example 12345 gives "R 123.45" and -5 gives "R -0.05".
     */
    fun money(cents: Long): String = "R ${BigDecimal.valueOf(cents, 2).toPlainString()}"

    /**
     * Reads typed rand such as "15", "15.5" or "0.00" as cents. Signs, exponents, more than two
     * decimals and amounts above DomainRules.MAX_MONEY are refused with a readable message.
     */
    fun cents(text: String): Long {
        val value = text.trim()
        require(value.isNotEmpty()) { "Enter an amount." }
        // Digits are required before any point, so ".5", "5.", "1,5", "-1" and "1e3" are all
        // refused.
        require(Regex("[0-9]+(\\.[0-9]{1,2})?").matches(value)) {
            "Enter the amount in rand with at most two decimal places, for example 15.50."
        }
        // With at most two decimals, moving the point two places always yields a whole number, so
        // longValueExact never fails on a fraction: "15.5" becomes 1550 and "0.00" becomes 0.
        val cents = BigDecimal(value).movePointRight(2)
        // The check runs on the BigDecimal, so a huge typed number gets this message rather than
        // overflowing Long.
        require(cents <= BigDecimal.valueOf(DomainRules.MAX_MONEY)) { "The amount exceeds the supported maximum." }
        return cents.longValueExact()
    }

    /**
     * Runs action at once when there is no unsaved draft; otherwise only after the user chooses
     * Discard. The draft is cleared before action runs.
     */
    fun navigate(action: () -> Unit) {
        // A null guard counts as unchanged, while manual forces the dialog even when the views
        // look untouched.
        if (!manual && guard?.changed() != true) {
            clearDraft()
            guarded(action)
            return
        }
        // Keep editing has no listener, so that choice only closes the dialog and the draft and
        // its guard stay in place.
        AlertDialog.Builder(context)
            .setTitle("Discard unsaved changes?")
            .setMessage("Your changes on this page have not been saved.")
            .setNegativeButton("Keep editing", null)
            .setPositiveButton("Discard") { _, _ ->
                clearDraft()
                // The draft is already cleared here, so an action that itself calls navigate is
                // not asked again.
                guarded(action)
            }
            .show()
    }

    /**
     * The baseline is the state of root at this call.
     */
    fun protectDraft(root: View) {
        // Setting a new guard also resets manual, so marks made on an earlier form do not carry
        // over.
        guard = NativeDraftGuard(root)
        manual = false
    }

    fun markDraftChanged() {
        manual = true
    }

    fun clearDraft() {
        guard = null
        manual = false
    }

    private fun guarded(action: () -> Unit) {
        try {
            action()
        } catch (exception: Exception) {
            // When the Activity is closing the error is dropped rather than shown on a window that
            // is going away.
            if (context.isFinishing || context.isDestroyed) return
            AlertDialog.Builder(context)
                .setMessage(exception.message ?: "This action could not be completed.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private fun spaced(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(top) }

    /**
     * All cards and notices share this shape: a 12dp corner radius and a 1dp outline.
     */
    private fun box(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill)
        setStroke(dp(1), stroke)
        cornerRadius = dp(12).toFloat()
    }
}
