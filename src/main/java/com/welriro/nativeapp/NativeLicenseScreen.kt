/*
 * Runs an Android licence settings screen that shows the stored licence status and activation
 * request. It installs a pasted or chosen signed licence, starts a one-time trial, or signs in to
 * a cloud account to pull an organisation-supplied licence. Button callbacks run on the main
 * looper, and slow calls go through work(), which runs them on the executor and posts results back
 * through the handler. A posted result is applied only while its generation ticket still matches.
 * Closing or backgrounding bumps that generation, wipes secret fields, cancels the renewal timer
 * and locks both cloud clients. A successful organisation acquisition schedules a delayed renewal
 * that re-runs acquisition while the screen stays foreground and signed in.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executor
import kotlin.text.Charsets
import org.json.JSONObject

internal class NativeLicenseScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val repository: NativeLicenseRepository,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
    private val selectLicense: (((String) -> Unit) -> Unit)? = null,
    cloudClient: NativeCloudClient? = null,
    organizationTransport: NativeOrganizationLicenseTransport = NativeOrganizationLicenseHttp()
) {
    /**
     * Captured once at construction; session() compares each later store session against this
     * owner before using it.
     */
    private val scope = NativeExportScope.owner(store.session())
    /**
     * Main-looper handler that carries executor results, and the renewal timer, back to the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Built only when no client is injected, because the default transport below is its only user;
     * close() and setForeground() touch it only when present.
     */
    private val cloudHttp = if (cloudClient == null) NativeCloudHttp() else null
    private val cloud =
        cloudClient ?: NativeCloudClient(
            transport = NativeCloudTransport { route, method, token, body, headers ->
                authorizeNetwork()
                cloudHttp!!.request(route, method, token, body, headers)
            },
            journal = NativeCloudDiskJournal(ui.context)
        )
    /**
     * Construction needs a session in the store, since the scope is taken with !! here.
     */
    private val organization =
        NativeOrganizationLicenseClient(
            cloud = cloud,
            transport = organizationTransport,
            authorize = ::authorizeNetwork,
            scope = NativeRecurringProtocol.scope(store.session()!!),
            installation = repository.installationId(),
            install = { token -> synchronized(store) { authorizeNetwork(); repository.importLicense(session(), token) } }
        )

    /**
     * Volatile because authorizeNetwork() reads it on executor threads as well as the main thread.
     */
    @Volatile private var closed = false
    // Bumped on every state change so stale background results are ignored.
    private var generation = 0
    /**
     * Allows one background operation at a time; set in work() and cleared only by that
     * operation's own posted callback or by backgrounding.
     */
    private var working = false
    /**
     * Kept so clear() can wipe the field's text whenever the screen is rebuilt or hidden.
     */
    private var input: EditText? = null
    private var password: EditText? = null
    /**
     * Password array of an in-flight sign-in; clear() zeroes it from the main thread even while
     * the worker still holds it.
     */
    @Volatile private var pendingSecret: CharArray? = null
    private var renewal: Runnable? = null
    /**
     * Last organisation acquisition result, shown by open(); dropped on lock or backgrounding.
     */
    private var supplied: JSONObject? = null
    @Volatile private var foreground = true

    private fun clear() {
        input?.text?.clear()
        input = null
        password?.text?.clear()
        password = null
        // Zeroes the characters in place before dropping the reference, so the shared array the
        // worker holds is wiped too.
        pendingSecret?.fill('\u0000')
        pendingSecret = null
    }

    private fun cancelRenewal() {
        renewal?.let(handler::removeCallbacks)
        renewal = null
    }

    fun close() {
        // Generation is bumped before the clients are released, so any result already queued on
        // the handler fails current() and is discarded.
        closed = true
        generation++
        clear()
        cancelRenewal()
        organization.close()
        cloud.close()
        cloudHttp?.close()
    }

    fun setForeground(value: Boolean) {
        // Repeated calls with the same value do nothing.
        if (foreground == value) return
        foreground = value
        if (!value) {
            generation++
            working = false
            clear()
            cancelRenewal()
            organization.lock()
            cloud.lock()
            cloudHttp?.cancelActive()
            supplied = null
        } else if (!closed && isCurrent()) {
            open()
        }
    }

    private fun session(): JSONObject {
        // Checks the store's present session against the owner captured in scope, then returns it;
        // the !! throws when the store holds no session.
        scope.requireCurrentOwner(store.session())
        return store.session()!!
    }

    private fun authorizeNetwork() {
        // Throws IllegalStateException with this message when the screen is closed, backgrounded
        // or no longer current; it is called before every network step.
        check(!closed && foreground && isCurrent()) { "Reopen organisation licence settings." }
        synchronized(store) {
            session()
            store.requireRealBusiness("Organisation licence access")
        }
    }

    /**
     * True only when nothing has bumped the generation since the ticket was taken and the screen
     * is still open, foreground and current.
     */
    private fun current(ticket: Int): Boolean = !closed && foreground && isCurrent() && ticket == generation

    /**
     * Example: with generation at 4, a call takes ticket 5; if the app is backgrounded meanwhile,
     * generation becomes 6 and the posted result for ticket 5 is dropped. A call made while busy
     * or hidden returns silently.
     */
    private fun <T> work(operation: () -> T, success: (T) -> Unit) {
        if (working || closed || !foreground || !isCurrent()) return
        val ticket = ++generation
        working = true
        executor.execute {
            try {
                // Re-checks the session on the worker thread before the operation runs.
                session()
                val value = operation()
                handler.post {
                    if (!current(ticket)) return@post
                    working = false
                    // Failures inside success, including a changed session, rebuild the screen
                    // with the error text instead of escaping the handler.
                    try {
                        session()
                        success(value)
                    } catch (error: Exception) {
                        open(error.message)
                    }
                }
            } catch (error: Exception) {
                handler.post {
                    if (!current(ticket)) return@post
                    working = false
                    open(error.message)
                }
            }
        }
    }

    /**
     * Rebuilds the entire screen each call; a non-null message is shown as an error-styled notice
     * below the status.
     */
    fun open(message: String? = null) {
        if (closed || !foreground || !isCurrent()) return
        clear()
        val box = ui.column(18)
        ui.clearDraft()
        // Back is ignored while an operation runs, so a pending result cannot land after leaving.
        box.addView(ui.button("Back") { if (!working) { close(); onBack() } })
        box.addView(ui.heading("Subscription licence"))
        try {
            val activeSession = session()
            // Status failure is caught here, not by the outer catch, so the rest of the screen
            // still renders and the else branch shows the failure message.
            val status = runCatching { repository.status(activeSession) }
            val plan = (status.getOrNull()?.optString("plan") ?: "solo")
                .replaceFirstChar { character -> character.uppercase() }
            box.addView(ui.text("Plan: $plan", 20f, bold = true))
            // Verified is checked before trial, so a verified status never shows trial wording.
            when {
                status.getOrNull()?.optBoolean("verified") == true -> {
                    val suppliedOnly = status.getOrThrow().optString("license_mode") == "COMPLIMENTARY"
                    ui.notice(
                        box,
                        (if (suppliedOnly) "Organisation-supplied licence · no payment recorded." else "Server-verified licence.") +
                            " Valid on this device until ${status.getOrThrow().getString("expires_at")}. " +
                            "Licensed features pause if the lease expires or the clock moves backwards; existing records remain available."
                    )
                }
                status.getOrNull()?.optBoolean("trial") == true -> ui.notice(
                    box,
                    "Your five-day local Medium trial ends ${status.getOrThrow().getString("trial_expires_at")}. " +
                        "This is a free evaluation, not a paid licence. Provider collections still require an actual signed subscription. " +
                        "No charge or automatic renewal is created."
                )
                else -> ui.notice(
                    box,
                    status.exceptionOrNull()?.message ?:
                        "Solo local tools are available. Paid tools require an IVB server-signed licence for this business and this Android installation."
                )
            }
            if (message != null) ui.notice(box, message, true)
            box.addView(ui.heading("Organisation-supplied licence"))
            ui.notice(
                box,
                "If your organisation has already supplied access, sign in with its existing IVB cloud account to activate or renew this exact business and Android installation. " +
                    "This does not buy a subscription, start a trial, create an account or record payment. Join the organisation’s synced business first; restoring a backup creates a different business ID."
            )
            if (cloud.identity() == null) {
                box.addView(ui.button("Sign in for supplied licence") { organizationSignIn() })
            } else {
                ui.notice(box, "Signed in: ${cloud.identity()}")
                supplied?.let { result ->
                    ui.notice(
                        box,
                        "${result.getString("organization")} · ${result.getString("plan")}\n" +
                            "Organisation access ends ${result.getString("organization_expires_at")}. " +
                            "Hosted collections on this supplied account are Sandbox only. No real money is collected."
                    )
                }
                box.addView(ui.button("Refresh supplied licence", true) { acquireOrganization() })
                // The renewal timer is cancelled before locking so it cannot start an acquisition
                // against the locked session.
                box.addView(ui.button("Lock organisation account") {
                    cancelRenewal()
                    organization.lock()
                    cloud.lock()
                    supplied = null
                    open()
                })
            }
            ui.notice(
                box,
                "Signed leases last at most 24 hours. While this screen stays open and signed in, renewal is requested at the server’s refresh time. " +
                    "Backgrounding or leaving locks the cloud session; sign in here again to renew. Revocation can take up to 24 hours for an already-issued offline lease, while hosted access is checked immediately."
            )
            // The trial button appears only when status reports it available, and the work starts
            // only after the dialog is confirmed.
            if (status.getOrNull()?.optBoolean("trial_available") == true) {
                box.addView(ui.button("Start free five-day Medium trial") {
                    AlertDialog.Builder(ui.context)
                        .setTitle("Start the five-day trial?")
                        .setMessage(
                            "Enable local Medium tools for this business on this installation for five days. No card, charge or automatic renewal. " +
                                "The trial can be started once; existing records remain available afterward. Hosted collections still require a signed paid subscription."
                        )
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Start five days") { _, _ ->
                            work({ repository.startTrial(session()) }) {
                                open("Your five-day local trial has started.")
                            }
                        }
                        .show()
                })
            }
            // Unlike status, a failure here falls to the outer catch, which appends the error
            // notice below the views already added.
            val activation = repository.activationRequest(activeSession)
            ui.notice(
                box,
                "Business ID: ${activation.getString("tenant_id")}\nDevice ID: ${activation.getString("installation_id")}"
            )
            ui.notice(
                box,
                "Give this activation request to the administrator supplying your existing licence. " +
                    "A licence from a different web business or device cannot be imported here; its business ID must match."
            )
            box.addView(ui.button("Copy activation request") {
                session()
                // Prefix plus URL-safe Base64 without padding of the request JSON's UTF-8 bytes.
                val encoded = "IVREQ1." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(activation.toString().toByteArray(Charsets.UTF_8))
                ui.context.getSystemService(Context.CLIPBOARD_SERVICE)
                    .let { it as ClipboardManager }
                    .setPrimaryClip(ClipData.newPlainText("IVB activation request", encoded))
                Toast.makeText(ui.context, "Activation request copied", Toast.LENGTH_SHORT).show()
            })
            ui.notice(
                box,
                "Paste the signed licence token or the complete .ivlicense.json file contents. Plan names, receipts, screenshots and backup settings are not licence proof."
            )
            val licenseValue = ui.input(box, "Signed licence", multiline = true).also { field ->
                field.isSaveEnabled = false
                input = field
                // Caps pasted content at 32,768 characters.
                field.filters = arrayOf(InputFilter.LengthFilter(32_768))
            }
            box.addView(ui.button("Verify and install licence", true) {
                val submitted = licenseValue.text.toString()
                // The field is emptied before install starts, so the licence text does not stay on
                // screen.
                licenseValue.text.clear()
                install(submitted)
            })
            selectLicense?.let { select ->
                box.addView(ui.button("Choose licence file") {
                    session()
                    // The selection callback arrives later, so closed and current are re-checked
                    // before installing.
                    select { selected -> if (!closed && isCurrent()) install(selected) }
                })
            }
            ui.notice(
                box,
                "This screen does not take payment or generate licences. Only the production billing signature can enable a paid plan. Native installation IDs and licence time guards are not copied through business backups."
            )
        } catch (error: Exception) {
            ui.notice(box, error.message ?: "Reopen subscription settings after signing in as owner.", true)
        }
        show(ui.scroll(box))
    }

    private fun install(content: String) {
        // Import runs on the executor; success rebuilds the screen with the installed plan name.
        work({ repository.importLicense(session(), content) }) {
            open("Verified ${it.getString("plan")} licence installed for this business and device.")
        }
    }

    private fun organizationSignIn() {
        // Runs on the main thread and throws straight to the click handler if the screen is no
        // longer usable.
        authorizeNetwork()
        clear()
        cancelRenewal()
        val box = ui.column(18)
        box.addView(ui.button("Back to licence settings") { if (!working) open() })
        box.addView(ui.heading("Organisation cloud sign-in"))
        ui.notice(
            box,
            "Use an existing cloud account with administrator-supplied access. " +
                "Passwords and cloud session keys stay in memory and clear when the app goes into the background. No card details or payment are requested."
        )
        val emailField = ui.input(box, "Organisation cloud email", type = "email")
        // Stored so clear() wipes the password text on backgrounding or rebuild.
        val passwordField = ui.input(box, "Organisation cloud password", type = "password").also { password = it }
        box.addView(ui.button("Sign in and activate supplied licence", true) {
            val email = emailField.text.toString()
            val secret = passwordField.text.toString().toCharArray()
            passwordField.text.clear()
            // Mirrors work()'s guard, so pendingSecret is set only when the operation will
            // actually start.
            if (working || closed || !foreground || !isCurrent()) {
                secret.fill('\u0000')
                return@button
            }
            pendingSecret = secret
            work({
                try {
                    // Checked again between sign-in and acquisition, because the app may be
                    // backgrounded during the sign-in request.
                    authorizeNetwork()
                    cloud.signIn(email, secret)
                    authorizeNetwork()
                    organization.acquire()
                } finally {
                    secret.fill('\u0000')
                    if (pendingSecret === secret) pendingSecret = null
                }
            }, ::activated)
        })
        show(ui.scroll(box))
    }

    private fun acquireOrganization() {
        authorizeNetwork()
        // Cancels any pending timer; a successful result schedules a fresh one through
        // activated().
        cancelRenewal()
        work({ organization.acquire() }, ::activated)
    }

    private fun activated(result: JSONObject) {
        supplied = result
        // The screen is rebuilt before the timer is set; if scheduling throws, work()'s catch
        // reopens with the error while supplied stays set.
        open("Organisation licence verified and installed. No payment was made.")
        scheduleRenewal(result)
    }

    private fun scheduleRenewal(result: JSONObject) {
        cancelRenewal()
        // Parses an ISO-8601 instant; a malformed value throws here.
        val refreshAt = Instant.parse(result.getString("refresh_after")).toEpochMilli()
        // Example: a refresh time 10 seconds away or already past gives 30,000 ms; one two hours
        // away gives 3,600,000 ms.
        val delay = (refreshAt - System.currentTimeMillis()).coerceIn(30_000L, 3_600_000L)
        renewal = Runnable {
            renewal = null
            // Acts only while the screen is open, foreground, current and signed in; otherwise the
            // timer simply ends.
            if (!closed && foreground && isCurrent() && cloud.identity() != null) {
                // When another operation is running, the timer re-arms with the same result, which
                // recomputes the delay, often to the 30-second floor.
                if (working) scheduleRenewal(result) else acquireOrganization()
            }
        }.also { handler.postDelayed(it, delay) }
    }
}
