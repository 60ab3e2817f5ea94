/*
 * Lists and edits the signed-in business's service catalogue. Store reads and saves run on the
 * executor through job. Their results are applied on the main thread only while the screen is open
 * and current and the job is still the latest generation. authorize runs before each store call
 * and again before each result is shown. Any failure in either step replaces the screen with an
 * error view.
 */
package com.welriro.nativeapp

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import org.json.JSONObject
import java.math.BigDecimal
import java.util.concurrent.Executor

class NativeServiceCatalogueScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Captured once at construction and required to exist then. authorize compares every later
     * session against it.
     */
    private val binding = store.session() ?: error("Sign in first")
    private var busy = false
    private var closed = false
    private var generation = 0L

    val isBusy: Boolean get() = busy

    /**
     * Increasing generation makes any pending result fail its token check, so nothing is shown
     * after closing.
     */
    fun close() {
        closed = true
        generation++
    }

    private fun authorize() {
        if (closed || !isCurrent()) error("Check failed.")
        val current = store.session() ?: error("Sign in again")
        for (key in listOf("profile_id", "branch_id", "user_id", "credential_version", "role")) {
            // get throws if a key is absent. Any change to business, branch, user, credential
            // version or role since construction rejects the action.
            require(current.get(key).toString() == binding.get(key).toString()) { "Business or permissions changed. Reopen services" }
        }
        DomainRules.requirePermission(current.getString("role"), "inventory")
    }

    private fun body(title: String): LinearLayout {
        val root = ui.column(18)
        ui.clearDraft()
        // Ignored while a job runs. Otherwise the screen closes before onBack, so late results are
        // discarded.
        root.addView(ui.button("Back") { if (!busy) ui.navigate { close(); onBack() } })
        root.addView(ui.heading(title))
        return root
    }

    /**
     * Example: open takes token 1; if close runs before the post executes, generation becomes 2
     * and the result is dropped.
     */
    private fun <T> job(action: () -> T, success: (T) -> Unit) {
        if (busy || closed) return
        busy = true
        val token = ++generation
        executor.execute {
            // Failures from the check or the store call are captured here, not thrown on the
            // executor thread.
            val result = runCatching { authorize(); action() }
            handler.post {
                if (closed || !isCurrent() || token != generation) return@post
                // busy is cleared before success runs, so a success that starts another job, such
                // as open after a save, is not blocked.
                busy = false
                result.fold({
                    // Checked again on the main thread because the session may have changed while
                    // the action ran. Exceptions from success also reach the error view.
                    runCatching { authorize(); success(it) }.onFailure { error(it) }
                }, ::error)
            }
        }
    }

    private fun error(failure: Throwable) {
        val root = body("Services need attention")
        ui.notice(root, failure.message ?: "The service was not saved", true)
        root.addView(ui.button("Reload services") { open() })
        show(ui.scroll(root))
    }

    fun open() {
        job({ store.records("services") }) { services ->
            val root = body("Service catalogue")
            ui.notice(root, "Set the real fees and labour rates used by jobs, hotel folios and other specialist work. Services do not hold or deduct stock.")
            root.addView(ui.button("Add service", true) { edit(null) })
            if (services.length() == 0) ui.notice(root, "Add your first service before preparing service work for payment.")
            for (index in 0 until services.length()) {
                val service = services.getJSONObject(index)
                // Formats price_cents with two decimals, so 12550 prints as R125.50. Pricing shows
                // FIXED when the field is absent.
                ui.card(root, service.getString("name"), "${service.getString("code")} · R${BigDecimal.valueOf(service.getLong("price_cents"), 2).toPlainString()} · ${service.optString("pricing", "FIXED")}" + (if (!service.getBoolean("active")) " · Inactive" else ""))
                    .addView(ui.button("Edit service") { edit(service) })
            }
            show(ui.scroll(root))
        }
    }

    private fun edit(existing: JSONObject?) {
        // Runs directly on the main thread because building the form does no background work.
        authorize()
        val root = body(if (existing == null) "Add service" else "Edit service")
        val name = ui.input(root, "Service name", existing?.optString("name").orEmpty())
        val code = ui.input(root, "Unique code", existing?.optString("code").orEmpty())
        val price = ui.input(root, "Price including VAT (R)", existing?.let { BigDecimal.valueOf(it.getLong("price_cents"), 2).toPlainString() }.orEmpty(), "number")
        val kinds = listOf("FEE", "LABOUR", "DELIVERY")
        val kind = ui.select(root, "Service kind", kinds)
        // indexOf returns -1 for an unknown stored value, which is coerced to 0 so the first
        // option is selected. The same applies to pricing and tax below.
        kind.setSelection(kinds.indexOf(existing?.optString("kind", "FEE") ?: "FEE").coerceAtLeast(0))
        val pricings = listOf("FIXED", "HOURLY")
        // Labels map to codes by position: index 0 is FIXED and 1 is HOURLY.
        val pricing = ui.select(root, "Pricing basis", listOf("Fixed quantity", "Hours / decimal quantity"))
        pricing.setSelection(pricings.indexOf(existing?.optString("pricing", "FIXED") ?: "FIXED").coerceAtLeast(0))
        val taxCodes = listOf("STANDARD", "ZERO", "EXEMPT")
        val tax = ui.select(root, "VAT category", listOf("Standard rated", "Zero rated", "Exempt"))
        tax.setSelection(taxCodes.indexOf(existing?.optString("tax_code", "STANDARD") ?: "STANDARD").coerceAtLeast(0))
        val active = CheckBox(ui.context).apply {
            text = "Available for new work"
            isChecked = existing?.optBoolean("active", true) ?: true
            setTextColor(ui.ink)
            // Stops Android from restoring a saved checked state over the value set here.
            isSaveEnabled = false
        }
        root.addView(active)
        val error = ui.text("", 14f, false, ui.error)
        root.addView(error)
        root.addView(ui.button("Save service", true) {
            // Parse errors, such as those from decimalCents, appear in the inline error text and
            // no job is started.
            val saved = try {
                JSONObject()
                    .put("name", name.text.toString())
                    .put("code", code.text.toString().trim().uppercase())
                    .put("price_cents", NativeLocalDomainRules.decimalCents(price.text.toString()))
                    .put("kind", kinds[kind.selectedItemPosition])
                    .put("pricing", pricings[pricing.selectedItemPosition])
                    .put("tax_code", taxCodes[tax.selectedItemPosition])
                    .put("active", active.isChecked).apply {
                        // Only an edit of an existing record carries its id and version. A new
                        // service carries neither.
                        existing?.let { put("id", it.getString("id")); put("version", it.getLong("version")) }
                    }
            } catch (failure: Exception) {
                error.text = failure.message
                return@button
            }
            // A successful save reopens the list, which reloads it in a new job.
            job({ store.saveService(saved) }) { open() }
        })
        show(ui.scroll(root))
    }
}
