/*
 * Drives a native Android screen for specialist workspaces. On the executor it loads either a list
 * of workspaces or one workspace descriptor from the business client, then builds lists, action
 * forms, record tables, result screens and payment reviews on the main thread. Each background job
 * takes a ticket from the generation counter and posts its UI work through postUi, which drops the
 * work if a newer job started, the screen closed or isCurrent turned false. The working flag
 * blocks a second job while one runs. expectedScope, stored after a successful open, is compared
 * with the live pairing and session before actions or handoff reviews run. Forms and handoff
 * confirmations pass their commands to perform, which rechecks pending operations so that
 * unconfirmed actions are offered for checking before new ones.
 */
package com.welriro.nativeapp

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

/**
 * isCurrent reports whether this screen still owns the display, and show replaces the displayed
 * view. Back hands close and onBack to ui.navigate, but only while no job is working.
 */
internal class NativeSpecialistScreen(
    private val ui: NativeUi,
    private val client: NativeBusinessClient,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
) {
    /**
     * Main-looper handler. postUi posts through it, so executor results touch views only on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by close and never cleared here. After that, open and perform refuse to start, and
     * postUi drops every callback.
     */
    private var closed = false
    /**
     * True from the start of a background job until its posted callback runs. Buttons and Back
     * check it so that jobs do not overlap.
     */
    private var working = false
    /**
     * Ticket counter. Each job increments it and keeps the value, and active accepts a callback
     * only if no later increment happened. For example, if open gets ticket 5 and the user then
     * submits an action (ticket 6), open's late result is ignored.
     */
    private var generation = 0L
    /**
     * Scope recorded by the last successful open. perform refuses to run while it is null or
     * differs from the live scope, and reviewHandoff compares against it too.
     */
    private var expectedScope: String? = null
    /**
     * Module id of the workspace on screen, or null for the list. Retry and reload buttons reopen
     * it, and table uses it to recognise hotel folio batches.
     */
    private var currentId: String? = null
    /**
     * Last validated workspace descriptor. It is cleared when loading starts, when it fails and
     * when the screen closes.
     */
    private var descriptor: JSONObject? = null

    /**
     * Lets the owner of this screen see whether a background job is still running.
     */
    val isBusy get() = working

    fun close() {
        // Bumping generation invalidates every ticket already handed out, so results that arrive
        // after close are dropped. The local client also gets lockPrivacyVault.
        closed = true
        generation += 1
        descriptor = null
        (client as? NativeLocalBusinessClient)?.lockPrivacyVault()
    }

    /**
     * Loads the workspace list when moduleId is null, otherwise one descriptor, on the executor.
     * Either the result or the failure is rendered through postUi with this call's ticket.
     */
    fun open(moduleId: String? = null) {
        if (closed || !isCurrent()) return
        currentId = moduleId
        descriptor = null
        val ticket = ++generation
        working = true
        val body = base(if (client.isLocal) "Business workspaces" else "Shared workspaces")
        ui.notice(body, "Loading current shop records…")
        show(ui.scroll(body))
        executor.execute {
            try {
                // The scope is read before loading and compared again afterwards. If the pairing
                // or session changes during the reads, the load ends in a failure instead of
                // showing another shop's records.
                val scope = NativeSpecialistProtocol.scope(client.pairing(), client.session())
                client.status()
                // A list is validated as an array. A single module is validated against the local
                // client when there is one, or otherwise against the remote pairing and session,
                // which must both be non-null here.
                val loaded = if (moduleId == null) {
                    NativeSpecialistProtocol.validateList(client.serviceRead("IVSpecialist", "list", JSONArray()).getJSONArray("result"))
                } else {
                    val loadedDescriptor = client.serviceRead("IVSpecialist", "describe", JSONArray().put(moduleId))
                        .getJSONObject("result")
                    val local = client as? NativeLocalBusinessClient
                    if (local != null) {
                        NativeSpecialistProtocol.validateLocal(loadedDescriptor, moduleId, local)
                    } else {
                        NativeSpecialistProtocol.validate(loadedDescriptor, moduleId, client.pairing()!!, client.session()!!)
                    }
                }
                check(NativeSpecialistProtocol.scope(client.pairing(), client.session()) == scope) {
                    "The shop or login changed. Reopen this workspace."
                }
                // Pending operations are fetched together with the load, so the recovery card and
                // the action-form gating use the same snapshot.
                val pending = client.pendingOperations()
                postUi(ticket) {
                    working = false
                    expectedScope = scope
                    // The runtime type decides the screen: an array shows the list, and anything
                    // else is cast to the descriptor and kept in descriptor.
                    if (loaded is JSONArray) renderList(loaded, pending) else renderWorkspace((loaded as JSONObject).also { descriptor = it }, pending)
                }
            } catch (error: Exception) {
                postUi(ticket) {
                    working = false
                    renderFailure(error)
                }
            }
        }
    }

    /**
     * Starts every screen by clearing the draft through ui, then adds Back, the title and a line
     * naming the client kind.
     */
    private fun base(title: String): LinearLayout {
        ui.clearDraft()
        return ui.column(18).also {
            it.addView(ui.button("Back") { if (!working) ui.navigate { close(); onBack() } })
            it.addView(ui.heading(title))
            it.addView(ui.text(if (client is NativeLocalBusinessClient) "On this device • Works offline" else "Connected shop • Native Android controls", 13f, false, ui.muted))
        }
    }

    /**
     * Runs action on the main thread only while the ticket is active. If rendering throws, a
     * failure view is shown whose advice depends on recoveryReference: with a reference, the user
     * is told the operation may already be recorded and must not be repeated.
     */
    private fun postUi(ticket: Long, recoveryReference: String? = null, action: () -> Unit) {
        handler.post {
            if (active(ticket)) try {
                action()
            } catch (error: Exception) {
                working = false
                descriptor = null
                val advice = if (recoveryReference == null) "Refresh the workspace to check its saved records." else
                    "Operation $recoveryReference may already be recorded. Check its saved host record; do not repeat the action."
                // runCatching keeps an exception thrown by renderFailure itself from escaping the
                // handler callback.
                runCatching { renderFailure(IllegalArgumentException("The host result could not be displayed. $advice", error)) }
            }
        }
    }

    /**
     * Builds the failure view. Messages containing "Unsupported host action" are replaced with the
     * descriptor-update text, and a null message becomes a generic one.
     */
    private fun renderFailure(error: Exception) {
        descriptor = null
        val body = base("Workspace unavailable")
        val message = error.message?.let {
            if (it.contains("Unsupported host action"))
                "This shop host needs the native Android descriptor update. Its existing web workspace has not been changed."
            else it
        } ?: "The shop could not confirm this request."
        ui.notice(body, message, danger = true)
        // The unlock button appears only when three things hold: the client is local, the message
        // mentions Privacy Vault in any letter case, and the session role is owner.
        if (client is NativeLocalBusinessClient &&
            message.contains("Privacy Vault", ignoreCase = true) &&
            client.session()?.optString("role") == "owner") {
            body.addView(ui.button("Unlock private records") { unlockPrivate(currentId) })
        }
        body.addView(ui.button("Try loading again") { open(currentId) })
        show(ui.scroll(body))
    }

    /**
     * Each listed id is looked up in the catalogue, and modules flagged sensitive never get an
     * Open button. On the local client an owner gets an unlock button instead, and remotely only a
     * notice is shown. Ids missing from the catalogue count as not sensitive.
     */
    private fun renderList(items: JSONArray, pending: JSONArray) {
        val body = base(if (client.isLocal) "Your business workspaces" else "Your shared workspaces")
        recovery(body, pending)
        ui.notice(
            body,
            if (client is NativeLocalBusinessClient)
                "These records are encrypted on this device for the selected business and branch. Back up or sync from the business menu."
            else "These records belong to the paired shop. Keep its host open and connected while working.",
        )
        if (items.length() == 0) ui.notice(body, "No specialist workspace is available for this industry and login.")
        val catalogue = NativeCatalogue.modules(ui.context).associateBy { it.id }
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            val id = item.getString("id")
            val card = ui.card(body, item.getString("title"), item.optString("description"))
            val module = catalogue[id]
            if (module?.sensitive == true && client is NativeLocalBusinessClient) {
                ui.notice(card, "Private records require the owner’s password and are encrypted on this device.")
                if (client.session()?.optString("role") == "owner") card.addView(ui.button("Unlock private workspace") { unlockPrivate(id) })
            } else if (module?.sensitive == true) {
                ui.notice(card, "Protected records remain on the private host workstation.")
            } else card.addView(ui.button("Open workspace") { open(id) })
        }
        show(ui.scroll(body))
    }

    /**
     * Works only for the local client; any other client returns without changing the screen. On
     * success the requested module, or the list when moduleId is null, is reopened. On failure the
     * message appears under the field.
     */
    private fun unlockPrivate(moduleId: String?) {
        val local = client as? NativeLocalBusinessClient ?: return
        val body = base("Unlock Privacy Vault")
        ui.notice(body, "Enter the owner’s password for this business. Private records lock when you leave this workspace.")
        val passwordInput = ui.input(body, "Owner password", type = "password").apply {
            // With isSaveEnabled false, the view does not write its text into saved instance
            // state.
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val error = ui.text("", 14f, false, ui.error)
        body.addView(error)
        body.addView(ui.button("Unlock", primary = true) {
            if (working) return@button
            // The password is copied into a char array and the field is emptied before the
            // background call. In finally, the array is overwritten with zero characters whether
            // the unlock returned or threw.
            val password = passwordInput.text.toString().toCharArray()
            passwordInput.setText("")
            working = true
            val ticket = ++generation
            executor.execute {
                try {
                    local.unlockPrivacyVault(password)
                    postUi(ticket) { working = false; open(moduleId) }
                } catch (exception: Exception) {
                    postUi(ticket) { working = false; error.text = exception.message ?: "Could not unlock this business" }
                } finally {
                    password.fill('\u0000')
                }
            }
        })
        show(ui.scroll(body))
    }

    /**
     * Renders one validated descriptor: a tenant summary, a refresh button, the recovery card, an
     * action form, one card per table and any notes. A missing required key throws a
     * JSONException, which postUi turns into a failure view.
     */
    private fun renderWorkspace(value: JSONObject, pending: JSONArray) {
        val body = base(value.getString("title"))
        body.addView(ui.text(value.optString("description"), 15f, false, ui.muted))
        val tenantScope = value.getJSONObject("context")
        val tenant = tenantScope.getJSONObject("tenant")
        val actor = tenantScope.getJSONObject("actor")
        // The name falls back from business_name to name to tenant_id, and the actor from display
        // to username. The fallback arguments are evaluated eagerly, so tenant_id and username
        // must exist even when they are not shown.
        ui.notice(body, "${tenant.optString("business_name", tenant.optString("name", tenant.getString("tenant_id")))} · Branch ${tenant.getString("branch_id")}\nSigned in as ${actor.optString("display", actor.getString("username"))} · Revision ${value.getLong("revision")}")
        body.addView(ui.button("Refresh shop records") { ui.navigate { open(value.getString("id")) } })
        recovery(body, pending)

        val actions = value.getJSONArray("actions")
        // A missing canWrite counts as false.
        if (!value.optBoolean("canWrite")) {
            ui.notice(body, "Records are readable. This shop’s plan does not currently allow new actions.")
        }
        // The form appears only when there are actions and nothing is pending. An unconfirmed
        // action therefore has to be checked before another one is offered.
        if (actions.length() > 0 && pending.length() == 0) {
            val formCard = ui.card(body, "Choose an action")
            val actionSpinner = ui.select(formCard, "Action", List(actions.length()) { actions.getJSONObject(it).getString("label") })
            val formHost = ui.column()
            formCard.addView(formHost)
            // Rebuilding for the chosen action follows the same order as the initial build: clear
            // the draft, empty the host, build the form, then protect the new draft.
            formCard.addView(ui.button("Open selected action") {
                ui.navigate {
                    val selected = actionSpinner.selectedItemPosition
                    ui.clearDraft()
                    formHost.removeAllViews()
                    buildForm(formHost, value, actions.getJSONObject(selected))
                    ui.protectDraft(formHost)
                }
            })
            // The first action's form is built immediately, so the card never opens empty.
            ui.clearDraft()
            formHost.removeAllViews()
            buildForm(formHost, value, actions.getJSONObject(0))
            ui.protectDraft(formHost)
        }

        val tables = value.getJSONArray("tables")
        for (index in 0 until tables.length()) table(body, tables.getJSONObject(index))
        val notes = value.optJSONArray("notes") ?: JSONArray()
        if (notes.length() > 0) {
            val noteCard = ui.card(body, "How this workspace works")
            for (index in 0 until notes.length()) noteCard.addView(ui.text("• ${notes.getString(index)}", 14f, false, ui.muted))
        }
        show(ui.scroll(body))
    }

    /**
     * Adds nothing when no operation is pending. Each pending entry must carry operation_id. Its
     * button hands queryIntent with that reference to perform, so the check gets the same busy,
     * scope and pending-list handling as a new action.
     */
    private fun recovery(body: LinearLayout, pending: JSONArray) {
        if (pending.length() == 0) return
        val card = ui.card(body, "Check previous shop actions")
        ui.notice(card, "A previous action has no confirmed result. New specialist actions stay unavailable until its result is checked. Checking will not send the action again.", danger = true)
        for (index in 0 until pending.length()) {
            val reference = pending.getJSONObject(index).getString("operation_id")
            card.addView(ui.text(reference, 12f, false, ui.muted))
            card.addView(ui.button("Check this result") {
                perform("Checking the saved result…") { client.queryIntent(reference) }
            })
        }
    }

    /**
     * Turns the action's field specs into widgets and records, for each spec, a supplier that
     * reads the widget's value at submit time. LinkedHashMap keeps the submit order equal to the
     * field order.
     */
    private fun buildForm(host: LinearLayout, value: JSONObject, action: JSONObject) {
        val specs = NativeCatalogue.parseFields(action.getJSONArray("fields"))
        val inputs = LinkedHashMap<NativeField, () -> Any?>()
        specs.forEach { spec ->
            val label = spec.label + if (spec.required) " *" else ""
            val defaultValue = spec.defaultValue
            if (spec.type == "checkbox") {
                host.addView(CheckBox(ui.context).apply {
                    text = label; textSize = 16f; setTextColor(ui.ink)
                    // Only a Boolean true default ticks the box; a string such as "true" leaves it
                    // unticked.
                    isChecked = defaultValue == true
                    isEnabled = !spec.readOnly
                    isSaveEnabled = false
                    minHeight = ui.dp(48)
                }.also { checkbox -> inputs[spec] = { checkbox.isChecked } })
            } else if (spec.type == "select") {
                // A placeholder option with an empty value is put first, so an untouched select
                // submits an empty value. For example, with options a and b and default b, the
                // match is at index 2. When nothing matches, the placeholder stays selected.
                val options = listOf(NativeOption("", "Choose…")) + spec.options
                val spinner = ui.select(host, label, options.map { it.label })
                spinner.isEnabled = !spec.readOnly
                spinner.isSaveEnabled = false
                options.indexOfFirst { it.value == defaultValue?.toString() }.takeIf { it >= 0 }?.let(spinner::setSelection)
                // coerceIn maps a selectedItemPosition of -1, meaning no selection, to the
                // placeholder.
                inputs[spec] = { options[spinner.selectedItemPosition.coerceIn(0, options.lastIndex)].value }
            } else {
                // Every other type becomes a text input. tel is passed to ui as phone, and
                // textarea sets the multi-line flag.
                val edit = ui.input(host, label, defaultValue?.toString().orEmpty(), if (spec.type == "tel") "phone" else spec.type, spec.type == "textarea")
                edit.isEnabled = !spec.readOnly
                edit.isSaveEnabled = false
                // A maxLength outside 1 to 100000 is ignored, and no length filter is set.
                spec.maxLength?.takeIf { it in 1..100_000 }?.let { maximum ->
                    edit.filters = arrayOf(InputFilter.LengthFilter(maximum))
                }
                if (spec.type == "number") edit.inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                if (spec.type == "url") edit.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_URI
                // Editable date and time fields become picker launchers. Typing is disabled by
                // removing the key listener and the soft keyboard, and clicks open the dialogs
                // instead. Read-only ones stay plain disabled inputs.
                if (spec.type in setOf("date", "datetime-local", "time") && !spec.readOnly) {
                    edit.isFocusable = true
                    edit.isFocusableInTouchMode = true
                    edit.keyListener = null
                    edit.showSoftInputOnFocus = false
                    edit.isClickable = true
                    edit.contentDescription = "$label. Choose a date or time."
                    // Enter, centre and Space open the picker on key release without inserting text.
                    edit.setOnKeyListener { _, keyCode, event ->
                        if (keyCode !in setOf(
                                KeyEvent.KEYCODE_ENTER,
                                KeyEvent.KEYCODE_DPAD_CENTER,
                                KeyEvent.KEYCODE_SPACE,
                            )
                        ) return@setOnKeyListener false
                        // These keys are consumed on both press and release, but only the release
                        // clicks, so one key press opens one picker.
                        if (event.action == KeyEvent.ACTION_UP) edit.performClick()
                        true
                    }
                    edit.setOnClickListener {
                        val now = LocalDateTime.now()
                        // Text that fails LocalDateTime.parse falls back to now. A plain date
                        // still seeds the date picker, because the first 10 characters are parsed
                        // separately below.
                        val current = runCatching { LocalDateTime.parse(edit.text.toString()) }.getOrDefault(now)
                        if (spec.type == "time") pickTime(current, edit, null) else {
                            val today = current.toLocalDate()
                            val currentDate = runCatching {
                                LocalDate.parse(edit.text.toString().take(10))
                            }.getOrDefault(today)
                            // DatePickerDialog months are zero-based, hence month + 1 when reading
                            // and monthValue - 1 when seeding. Date fields store the ISO date,
                            // while datetime-local goes on to the time picker with the chosen
                            // date.
                            DatePickerDialog(ui.context, { _, year, month, day ->
                                val selected = LocalDate.of(year, month + 1, day)
                                if (spec.type == "date") edit.setText(selected.toString())
                                else pickTime(current, edit, selected)
                            }, currentDate.year, currentDate.monthValue - 1, currentDate.dayOfMonth).show()
                        }
                    }
                    // Because typing is disabled, this Clear button is the only way to empty an
                    // optional picker field.
                    if (!spec.required) host.addView(ui.button("Clear ${spec.label.lowercase()}") {
                        edit.setText("")
                    })
                }
                // Text fields submit the raw string, so an empty input sends an empty string
                // rather than null.
                inputs[spec] = { edit.text.toString() }
            }
            // Blank help text is skipped.
            spec.help?.takeIf { it.isNotBlank() }?.let { host.addView(ui.text(it, 13f, false, ui.muted)) }
        }
        val error = ui.text("", 14f, false, ui.error)
        host.addView(error)
        // Reads every supplier and keeps only the first validation message, but still fills the
        // payload with all values. If a message was found, it stops before any host call.
        val submit = ui.button(action.getString("label"), true) {
            if (working) return@button
            val payload = JSONObject()
            var validationError: String? = null
            for ((field, supplier) in inputs) {
                val supplied = supplier()
                if (validationError == null) validationError = NativeCatalogue.validate(field, supplied)
                payload.put(field.key, supplied)
            }
            if (validationError != null) { error.text = validationError; return@button }
            // A fresh operation id is made for each accepted click. Inside perform, sending is
            // refused while the client still lists a pending operation, and the command carries
            // the descriptor revision the form was built from.
            val operation = NativeLanClient.newOperationId("SPECIALIST")
            perform("Waiting for the shop to confirm this action…") {
                check(client.pendingOperations().length() == 0) {
                    "Check the previous shop action before entering another."
                }
                val command = NativeSpecialistProtocol.command(
                    value.getString("id"),
                    action.getString("id"),
                    payload,
                    operation,
                    value.getLong("revision"),
                )
                client.serviceCall(operation, "IVSpecialist", "execute", command)
            }
        }
        // Submit stays disabled when canWrite is false or missing, even though the form is still
        // shown.
        submit.isEnabled = value.optBoolean("canWrite")
        host.addView(submit)
    }

    /**
     * Seeds the 24-hour time picker from the field's own time text, falling back to the time part
     * of current. The result is HH:mm, so hour 9 and minute 5 become 09:05, prefixed with the date
     * and T when a date was picked.
     */
    private fun pickTime(
        current: LocalDateTime,
        edit: EditText,
        date: LocalDate?,
    ) {
        val existingTime = runCatching {
            LocalTime.parse(edit.text.toString())
        }.getOrDefault(current.toLocalTime())
        TimePickerDialog(
            ui.context,
            { _, hour, minute ->
                val selected = LocalTime.of(hour, minute)
                    .format(DateTimeFormatter.ofPattern("HH:mm"))
                edit.setText(
                    date?.let { "${it}T$selected" } ?: selected,
                )
            },
            existingTime.hour,
            existingTime.minute,
            true,
        ).show()
    }

    /**
     * Runs one host operation on the executor and always ends on a result screen. It is ignored
     * while busy, closed or not current. The captured scope must still match and status is called
     * before the operation runs. Pending operations are queried afterwards whether or not the
     * operation succeeded.
     */
    private fun perform(message: String, operation: () -> JSONObject) {
        if (working || closed || !isCurrent()) return
        working = true
        val ticket = ++generation
        val captured = expectedScope
        val body = base("Shop action")
        ui.notice(body, message)
        show(ui.scroll(body))
        executor.execute {
            var result: JSONObject? = null
            var failure: Exception? = null
            try {
                check(captured != null && captured == NativeSpecialistProtocol.scope(client.pairing(), client.session())) {
                    "The shop or login changed. Reload before acting."
                }
                client.status()
                result = operation()
            } catch (error: Exception) {
                failure = error
            }
            // If the pending query fails, its error becomes the failure only when the operation
            // had not already failed. The message warns when a saved result exists, and the empty
            // array that follows hides the recovery card.
            val pending = try {
                client.pendingOperations()
            } catch (queryError: Exception) {
                failure = failure ?: IllegalStateException(
                    (if (result != null) "The action returned a saved result, but the pending-work list could not be checked. Review the saved record before repeating it. " else "Pending work could not be checked. ") +
                        (queryError.message ?: "Reconnect and reload this workspace"),
                    queryError,
                )
                JSONArray()
            }
            val capturedResult = result
            // The reference prefers operation_id and falls back to intent_id, with blank strings
            // counting as missing. postUi uses it if drawing this result screen throws.
            val recoveryReference = capturedResult?.optString("operation_id")?.takeIf(String::isNotBlank)
                ?: capturedResult?.optString("intent_id")?.takeIf(String::isNotBlank)
            postUi(ticket, recoveryReference) {
                working = false
                val resultBody = base(if (failure == null) "Action confirmed" else "Check shop action")
                // The text shown is the failure message first, else result.message, else the
                // default confirmation.
                ui.notice(
                    resultBody,
                    failure?.message ?: capturedResult?.optJSONObject("result")?.optString("message", "The host confirmed the result.")
                        ?: "The host confirmed the result.",
                    danger = failure != null,
                )
                // Both exist only when the pending query failed after a saved result. In that case
                // the saved operation_id is shown so the user can look it up.
                if (failure != null && capturedResult != null) {
                    (capturedResult.optString("operation_id").takeIf { it.isNotBlank() })
                        ?.let { ui.notice(resultBody, "Saved operation reference: $it") }
                }
                // A handoff object in the result gets a review button only on the local client;
                // remote clients are told to finish the work on the shop host.
                capturedResult?.optJSONObject("result")?.optJSONObject("handoff")?.let { handoff ->
                    ui.notice(
                        resultBody,
                        "Work record saved. Reference: ${handoff.optString("reference", "Check the saved workspace record")}. Review its basket before taking payment.",
                    )
                    if (client is NativeLocalBusinessClient) {
                        resultBody.addView(ui.button("Review work for payment", primary = true) {
                            reviewHandoff(handoff.getString("reference"))
                        })
                    } else {
                        ui.notice(
                            resultBody,
                            "Open this prepared work on the shop host to review its current till basket and record payment.",
                        )
                    }
                }
                recovery(resultBody, pending)
                resultBody.addView(ui.button("Reload workspace") { open(currentId) })
                show(ui.scroll(resultBody))
            }
        }
    }

    /**
     * Works only for the local client. After the scope check and a status call, it loads the
     * preview, the customers linked to the reference and whether account sales are available, then
     * renders renderHandoff or a failure.
     */
    private fun reviewHandoff(reference: String) {
        val local = client as? NativeLocalBusinessClient ?: return
        if (working || closed) return
        working = true; val ticket = ++generation; val captured = expectedScope
        val body = base("Review work payment")
        ui.notice(body, "Checking the saved work, current catalogue and stock…")
        show(ui.scroll(body))
        executor.execute {
            try {
                check(NativeSpecialistProtocol.scope(local.pairing(), local.session()) == captured) { "Business changed" }
                local.status()
                val review = local.specialist.previewHandoff(reference)
                val customers = local.specialist.handoffCustomers(reference)
                val accounts = local.specialist.accountSalesAvailable()
                postUi(ticket) { working = false; renderHandoff(review, customers, accounts) }
            } catch (exception: Exception) {
                postUi(ticket) { working = false; renderFailure(exception) }
            }
        }
    }

    private fun renderHandoff(
        review: JSONObject,
        customers: JSONArray,
        accounts: Boolean,
    ) {
        val local = client as? NativeLocalBusinessClient ?: return
        val body = base("Confirm work payment")
        ui.notice(body, "Reference: ${review.getString("reference")}\nCheck the items, amounts and settlement choice with the customer before saving.")
        val lines = review.getJSONArray("lines")
        for (index in 0 until lines.length()) {
            val line = lines.getJSONObject(index)
            // Amounts are integer cents shown with two decimals, so a unit_price_cents of 12345
            // prints as R123.45.
            ui.card(body, line.getString("name"), "${line.getString("qty")} × R${BigDecimal.valueOf(line.getLong("unit_price_cents"), 2).toPlainString()} = R${BigDecimal.valueOf(line.getLong("line_total_cents"), 2).toPlainString()} · ${line.getString("tax_code")}")
        }
        val total = review.getLong("total_cents")
        body.addView(ui.text("Total R${BigDecimal.valueOf(total, 2).toPlainString()}", 22f, true, ui.ink))
        val settlement = ui.select(
            body,
            "Record as",
            if (accounts) listOf("Cash payment", "Customer account invoice")
            else listOf("Cash payment"),
        )
        if (!accounts) ui.notice(body, "Customer account invoices are available with a verified plan that includes customer accounts.")
        val cashSection = ui.column()
        body.addView(cashSection)
        val cashInput = ui.input(cashSection, "Cash received (R)", type = "number")
        val accountSection = ui.column()
        body.addView(accountSection)
        val customerList = (0 until customers.length()).map { customers.getJSONObject(it) }
        val customer = ui.select(accountSection, "Invoice customer", listOf("Choose a customer…") + customerList.map { it.getString("name") })
        // A preview with customer_id fixes the invoice customer: its list index plus one (for the
        // placeholder) is selected and the spinner is locked. An id that is not in the list leaves
        // the placeholder selected, and the spinner is still locked.
        review.optString("customer_id").takeIf(String::isNotBlank)?.let { fixed ->
            customerList.indexOfFirst { it.getString("id") == fixed }.takeIf { it >= 0 }?.let { customer.setSelection(it + 1) }
            customer.isEnabled = false
        }
        // The account section starts hidden, and the listener shows it only for the account
        // option.
        accountSection.visibility = View.GONE
        val confirmation = CheckBox(ui.context).apply {
            text = "I have received this cash from the customer"; setTextColor(ui.ink); isSaveEnabled = false
        }
        body.addView(confirmation)
        settlement.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val useAccount = accounts && position == 1
                cashSection.visibility = if (useAccount) View.GONE else View.VISIBLE
                accountSection.visibility = if (useAccount) View.VISIBLE else View.GONE
                // Changing the settlement choice unticks the confirmation, so a tick given for
                // cash cannot carry over to an invoice, or the other way round.
                confirmation.isChecked = false
                confirmation.text = if (useAccount) "I confirm this invoice is owed by the selected customer"
                else "I have received this cash from the customer"
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val error = ui.text("", 14f, false, ui.error)
        body.addView(error)
        // Made once per rendering, so repeated Confirm clicks on this screen send the same id.
        // Refresh prices and stock renders the screen again and makes a new id.
        val operationId = NativeLanClient.newOperationId("WORK_SALE")
        body.addView(ui.button("Confirm and save", primary = true) {
            if (working) return@button
            // Account path: the box must be ticked and a real customer chosen. The position minus
            // one indexes customerList past the placeholder.
            if (accounts && settlement.selectedItemPosition == 1) {
                val accountId = try {
                    check(confirmation.isChecked) { "Confirm the customer account invoice" }
                    require(customer.selectedItemPosition > 0) { "Choose an active customer account" }
                    customerList[customer.selectedItemPosition - 1].getString("id")
                } catch (exception: Exception) { error.text = exception.message; return@button }
                perform("Saving the customer invoice and linked work together…") { local.specialist.invoiceHandoff(review.getString("reference"), review, accountId, operationId) }
                return@button
            }
            // Cash path: the box must be ticked, and the decimalCents result must be at least
            // total_cents. For example, with a total of 12345, a result of 12000 is rejected.
            val received = try {
                check(confirmation.isChecked) { "Confirm that the cash was received" }
                NativeLocalDomainRules.decimalCents(cashInput.text.toString()).also {
                    require(it >= total) { "Cash received is less than the total" }
                }
            } catch (exception: Exception) { error.text = exception.message; return@button }
            perform("Saving the sale, payment and linked work together…") {
                local.specialist.completeHandoff(review.getString("reference"), review, received, operationId)
            }
        })
        body.addView(ui.button("Refresh prices and stock") { reviewHandoff(review.getString("reference")) })
        show(ui.scroll(body))
    }

    /**
     * Renders one table card with a search box over the rows already loaded. display rebuilds the
     * row list from scratch whenever the query or page size changes.
     */
    private fun table(body: LinearLayout, table: JSONObject) {
        val card = ui.card(body, table.getString("title"))
        val rows = table.getJSONArray("rows")
        val columns = table.getJSONArray("columns")
        // totalCount falls back to the loaded row count, and the truncation note appears only when
        // truncated is true.
        card.addView(ui.text("${table.optInt("totalCount", rows.length())} records${if (table.optBoolean("truncated")) " · latest 500 loaded" else ""}", 13f, false, ui.muted))
        val search = ui.input(card, "Search loaded records").apply { isSaveEnabled = false }
        val rowsHost = ui.column()
        card.addView(rowsHost)
        // Page size starts at 40 rows, grows by 40 with each Show more, and resets to 40 whenever
        // the query changes.
        var shown = 40
        fun display() {
            rowsHost.removeAllViews()
            val query = search.text.toString().trim().lowercase(Locale.ROOT)
            // Rows are shown in reverse array order, so with 3 rows the last one comes first. A
            // row matches when any column value contains the lowercased query. Even with an empty
            // query, rows whose column values are all null or missing drop out.
            val matching = List(rows.length()) { rows.getJSONObject(rows.length() - 1 - it) }.filter { row ->
                (0 until columns.length()).any { columnIndex ->
                    val column = columns.getJSONObject(columnIndex)
                    row.opt(column.getString("key")).let { value ->
                        value != null && value != JSONObject.NULL && value.toString().lowercase(Locale.ROOT).contains(query)
                    }
                }
            }
            if (matching.isEmpty()) rowsHost.addView(ui.text(if (rows.length() == 0) "No records yet." else "No matching loaded records.", 14f, false, ui.muted))
            matching.take(shown).forEach { row ->
                val rowCard = ui.card(rowsHost)
                for (columnIndex in 0 until columns.length()) {
                    val column = columns.getJSONObject(columnIndex)
                    val value = row.opt(column.getString("key"))
                    val display = when {
                        // Null or missing values show as a dash, and booleans show as Yes or No.
                        value == null || value == JSONObject.NULL -> "—"
                        value == true -> "Yes"; value == false -> "No"; else -> value.toString()
                    }
                    rowCard.addView(ui.text("${column.getString("label")}: $display", 14f, columnIndex == 0))
                }
                // Prepared hotel folio invoice batches on the local client get a review button.
                // The id must consist of letters, digits, underscores or hyphens before it is
                // placed into the specialist:hotel_folios: reference.
                if (client is NativeLocalBusinessClient &&
                    currentId == "hotel_folios" &&
                    table.getString("title") == "Invoice batches" &&
                    row.optString("status") == "PREPARED"
                ) {
                    val identifier = row.optString("id")
                    if (identifier.matches(Regex("[A-Za-z0-9_-]+"))) {
                        rowCard.addView(ui.button("Review and post this invoice") {
                            reviewHandoff("specialist:hotel_folios:${row.getString("id")}")
                        })
                    }
                }
            }
            // Show more appears only while the matches exceed the current page size.
            if (matching.size > shown) {
                rowsHost.addView(ui.button("Show more records") { shown += 40; display() })
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { shown = 40; display() }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        display()
    }

    /**
     * A ticket is active only while the screen is open and still current, and no later job has
     * taken a new ticket.
     */
    private fun active(ticket: Long) = !closed && ticket == generation && isCurrent()
}
