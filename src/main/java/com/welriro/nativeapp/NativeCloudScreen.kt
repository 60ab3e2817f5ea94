/*
 * Runs the cloud backup screen: sign-in, the archive list, owner-confirmed upload, pending-upload
 * reconciliation, review and restore, and account deletion. Each network or store action goes
 * through job, which marks the screen busy, takes a generation ticket, runs the work on the
 * executor and posts the result to the main thread. The result is applied only if that ticket is
 * still current; otherwise it goes to discard. close and going to the background both advance the
 * generation, reset the busy flag, wipe password fields and dialogs and lock the domain vault.
 * authorize is checked before the work, again when its result arrives, and within some client
 * calls.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.concurrent.Executor

/**
 * isCurrent is checked before any action starts and again when a result arrives; show receives
 * every rebuilt screen, because each step builds a new view tree instead of updating the old one.
 */
internal class NativeCloudScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
    private val onRestored: (JSONObject) -> Unit,
    /** Opens the sync flow with the signed-in cloud client; null hides the sync buttons. */
    private val onSync: ((NativeCloudClient, () -> Unit) -> Unit)? = null,
) {
    /**
     * Background results are posted through this main-thread handler, so the state fields below
     * are only read and written on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each screen instance owns its own client: close() closes it, while going to the background
     * only locks it so it can be reused on return.
     */
    private val client = NativeCloudClient(NativeCloudHttp(), NativeCloudDiskJournal(ui.context))
    /**
     * Captured once from the session that exists at construction. authorize compares later
     * sessions against it, so a change of local login stops further actions. When it is null, the
     * upload, pending-upload and sync-this-business buttons are not shown.
     */
    private val ownerScope = store.session()?.let(NativeExportScope::owner)
    private var closed = false
    private var foreground = true
    /**
     * Advanced by every job start, by close and by going to the background. A job's result is
     * applied only while its ticket still equals this value.
     */
    private var generation = 0L
    /**
     * Set in job before dispatch and cleared on the main thread when an active result or failure
     * lands. close and going to the background also clear it, so open can run again even if a
     * stale job is still running.
     */
    private var working = false
    /**
     * Held so the decrypted review can be closed when the screen clears, is replaced or is
     * cancelled.
     */
    private var reviewed: NativeCloudReview? = null
    private val passwordFields = mutableListOf<EditText>()
    private var consentDialog: AlertDialog? = null

    /** True while a cloud request is in flight on a background thread. */
    val isBusy: Boolean get() = working

    /**
     * Final shutdown. Advancing the generation makes any job still running hand its value to
     * discard instead of showing it.
     */
    fun close() {
        closed = true
        generation++
        working = false
        clearSensitiveViews()
        store.lockDomainVault()
        client.close()
    }

    /**
     * Ignores repeated values. Going to the background does the same cleanup as close but keeps
     * the screen reusable. Returning to the foreground rebuilds from open, but only if the screen
     * is not closed and is still current.
     */
    fun setForeground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        if (!value) {
            generation++
            working = false
            clearSensitiveViews()
            store.lockDomainVault()
            client.lock()
        } else if (!closed && isCurrent()) {
            open()
        }
    }

    /**
     * Empties each registered password input before dropping the references, then dismisses any
     * open consent dialog and closes any held review.
     */
    private fun clearSensitiveViews() {
        passwordFields.forEach { it.text?.clear() }
        passwordFields.clear()
        consentDialog?.dismiss()
        consentDialog = null
        reviewed?.close()
        reviewed = null
    }

    /**
     * Example: job A takes ticket 5, the app goes to the background (6), then returns and job B
     * takes ticket 7. When A finishes, 5 != 7, so its value goes to discard.
     */
    private fun active(ticket: Long): Boolean =
        !closed && foreground && isCurrent() && generation == ticket

    /**
     * Throws when the screen is no longer live. When ownerScope is null, the run block requires
     * that there is still no session, so a login made after the screen opened is rejected.
     */
    private fun authorize() {
        check(!closed && foreground && isCurrent()) { "The cloud screen closed. Reopen it before continuing." }
        ownerScope?.requireCurrentOwner(store.session()) ?: run {
            require(store.session() == null) { "The local login changed. Reopen Cloud backups." }
        }
    }

    // The owner check before an action: a failure shows the failure screen and gives false.
    private fun authorized(): Boolean = try { authorize(); true } catch (error: Exception) { failure(error); false }

    /**
     * Every screen starts here. Back is ignored while a job is running, so the screen cannot be
     * closed mid-request from this button.
     */
    private fun base(title: String): LinearLayout = ui.column(18).also {
        ui.clearDraft()
        it.addView(ui.button("Back") {
            if (!working) ui.navigate { close(); onBack() }
        })
        it.addView(ui.heading(title))
    }

    /**
     * Messages are cut to 600 characters. A null message falls back to the generic text.
     */
    private fun errorText(error: Exception): String = error.message?.take(600)
        ?: "Cloud could not confirm this action. Keep your local backup and any pending reference."

    /**
     * Does nothing if a job is already running or the screen is not live. The work runs off the
     * main thread after authorize. Its value is passed to success only if the ticket is still
     * active and authorize passes again. working is cleared before success runs, so success can
     * start a follow-up job. If success or that second check throws, discard receives the value
     * before the failure screen is shown.
     */
    private fun <T> job(
        work: () -> T,
        discard: (T) -> Unit = {},
        success: (T) -> Unit,
    ) {
        if (working || closed || !foreground || !isCurrent()) return
        working = true
        val ticket = ++generation
        executor.execute {
            try {
                authorize()
                val value = work()
                handler.post {
                    if (active(ticket)) {
                        working = false
                        try { authorize(); success(value) } catch (error: Exception) {
                            discard(value); failure(error)
                        }
                    } else discard(value)
                }
            } catch (error: Exception) {
                // An error from a stale job is dropped silently, because whatever advanced the
                // generation has already reset the screen.
                handler.post { if (active(ticket)) { working = false; failure(error) } }
            }
        }
    }

    /**
     * Sensitive fields are wiped and the vault is locked before the error screen is drawn. Its
     * return button re-enters through open, which checks again.
     */
    private fun failure(error: Exception) {
        clearSensitiveViews()
        store.lockDomainVault()
        base("Cloud backup needs attention").also {
            ui.notice(it, errorText(error), danger = true)
            ui.notice(it, "Your local business remains on this device. An upload timeout can mean the server saved it; any pending reference is retained for recovery.")
            ui.notice(it, "For account closure or an unresolved cloud reference, contact support@orbis.example. Include the app name and cloud email; do not send passwords or unredacted customer records.")
            it.addView(ui.button("Return to cloud backups") { open() })
        }.also { show(ui.scroll(it)) }
    }

    /**
     * Main entry point. It does nothing while a job is running, and the client's identity decides
     * between the sign-in form and the list.
     */
    fun open() {
        if (closed || !foreground || !isCurrent() || working) return
        clearSensitiveViews()
        if (!authorized()) return
        if (client.identity() == null) signInForm() else loadList()
    }

    private fun signInForm() {
        val screen = base("Cloud backups")
        ui.notice(
            screen,
            "Optional encrypted backups on your existing Orbis hosting. Offline work does not need a cloud account. This restores a separate native business copy; it does not merge or overwrite another device’s business.",
        )
        ui.notice(
            screen,
            "Destination: https://orbis.example/api/cloud-backup\n" +
                "Your cloud password unlocks the archive. It is not sent or saved on this phone. Keep it safely; it cannot be recovered from the encrypted archive.",
        )
        val email = ui.input(screen, "Cloud account email", type = "email")
        val password = ui.input(screen, "Cloud password", type = "password")
        passwordFields += password
        val activation = ui.input(screen, "Activation invitation (first sign-in only)", type = "password")
        passwordFields += activation
        screen.addView(ui.button("Sign in to cloud", true) {
            val emailValue = email.text.toString()
            // The password is copied to a char array and both secret fields are cleared before the
            // job runs. The array is zero-filled in finally whether sign-in succeeds or fails.
            val passwordChars = password.text.toString().toCharArray()
            val activationValue = activation.text.toString()
            password.text.clear()
            activation.text.clear()
            job({
                try {
                    client.signIn(emailValue, passwordChars, activationValue)
                } finally {
                    passwordChars.fill('\u0000')
                }
            }) { loadList() }
        })
        ui.notice(
            screen,
            "First activation requires your private invitation. Existing web cloud accounts use the same email and cloud password. Native and web archives are kept separately; a web archive cannot yet be restored here.",
        )
        show(ui.scroll(screen))
    }

    /**
     * The placeholder screen is shown at once. The list screen replaces it only when an active
     * result arrives.
     */
    private fun loadList() {
        if (working) return
        base("Cloud backups").also {
            ui.notice(it, "Reading your private archive list…")
            show(ui.scroll(it))
        }
        job({ client.list() }) { rows ->
            val screen = base("Cloud backups")
            screen.addView(ui.text("Signed in: ${client.identity()}", 14f, false, ui.muted))
            ui.notice(screen, "Only encrypted native archives for this account are listed. Web backups remain available in the web app.")
            ownerScope?.let { scope ->
                val localState = client.localState(scope.profile)
                // A stored pending upload blocks new uploads. The user must either check it or
                // retry it.
                if (localState.has("pending")) {
                    val pending = localState.getJSONObject("pending")
                    ui.notice(
                        screen,
                        "Unconfirmed upload ${pending.getString("id")} · expected revision ${pending.getLong("expectedVersion")}. Resolve this before starting a new backup.",
                        danger = true,
                    )
                    screen.addView(ui.button("Check pending upload") {
                        // Check-only reconciliation, with retryExactUpload false. The authorize
                        // callback is passed so the client can repeat the owner check during its
                        // work.
                        job({ client.reconcile(scope.profile, retryExactUpload = false, authorize = ::authorize) }) { saved(it) }
                    })
                    screen.addView(ui.button("Retry saved upload") {
                        ownerConfirmation(
                            "Retry the original encrypted upload",
                            "This sends exactly the saved ciphertext and original revision. It cannot replace a different newer cloud backup.",
                        ) {
                            // Runs after ownerConfirmation has unlocked the vault. finally locks
                            // it again whether reconcile succeeds or throws.
                            job({
                                try { client.reconcile(scope.profile, retryExactUpload = true, authorize = ::authorize) }
                                finally { store.lockDomainVault() }
                            }) { saved(it) }
                        }
                    })
                } else {
                    // A state with restoredFromId but no id of its own is a restored copy that has
                    // not been uploaded, so the label says it gets a separate backup.
                    screen.addView(ui.button(
                        if (localState.has("restoredFromId") && !localState.has("id")) "Back up this restored copy separately" else "Upload this business",
                        true,
                    ) { uploadConfirmation() })
                }
                onSync?.let { sync ->
                    screen.addView(ui.button("Sync this business") {
                        // A failed owner check shows the failure screen. The client is shared with
                        // the sync flow, which reopens this screen when it finishes.
                        if (!working && authorized()) sync(client, { open() })
                    })
                }
            }
            // Joining is offered only when no local owner was signed in when this screen was built
            // and a sync flow was supplied.
            if (ownerScope == null && onSync != null) {
                screen.addView(ui.button("Join a synced business") {
                    if (!working && authorized()) onSync.invoke(client, { open() })
                })
            }
            if (rows.length() == 0) ui.notice(screen, "No native cloud backups yet.")
            // Each card shows the first 8 characters of the id. Sizes use integer division, so
            // 1536 bytes show as 1 KiB and anything under 1024 bytes shows as 0 KiB.
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                ui.card(screen, "Backup ${row.getString("id").take(8)}",
                    "Revision ${row.getLong("version")} · ${row.getString("updatedAt")} · ${row.getLong("bytes") / 1024} KiB")
                    .addView(ui.button("Review and restore") {
                        // A review that arrives after the screen has moved on is closed through
                        // discard instead of being kept.
                        job({ client.review(row) }, discard = { it.close() }) { review(it) }
                    })
            }
            screen.addView(ui.button("Refresh backups") { loadList() })
            screen.addView(ui.button("Sign out of cloud") {
                job({ client.signOut() }) { signInForm() }
            })
            screen.addView(ui.button("Delete cloud account and cloud copies") {
                deleteConfirmation()
            })
            ui.notice(screen, "Cloud backup is not live device synchronization. Nothing is uploaded just by opening this screen. Automatic backup is not enabled by this manual workflow.")
            show(ui.scroll(screen))
        }
    }

    /**
     * Requires a local owner scope. A password dialog unlocks the domain vault in a job, and the
     * vault stays unlocked only for action, which runs on the main thread after working is
     * cleared.
     */
    private fun ownerConfirmation(title: String, message: String, action: () -> Unit) {
        if (ownerScope == null) throw IllegalArgumentException(
            "Sign in as the local owner before uploading.",
        )
        if (!authorized()) return
        val form = ui.column(20)
        form.addView(ui.text(message, 14f))
        val password = ui.input(form, "Local owner password", type = "password")
        passwordFields += password
        // lateinit lets the show listener refer to the dialog it belongs to.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(ui.context)
            .setTitle(title)
            .setView(ui.scroll(form))
            .setNegativeButton("Cancel") { _, _ -> password.text.clear() }
            .setPositiveButton("Continue", null)
            .create()
        consentDialog = dialog
        // The positive button is wired after show, replacing the builder's null listener. This way
        // a click while busy leaves the dialog open, and the click controls when the dialog is
        // dismissed.
        dialog.setOnShowListener { _ ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { _ ->
                if (working) return@setOnClickListener
                val value = password.text.toString().toCharArray()
                password.text.clear()
                dialog.dismiss()
                consentDialog = null
                job({
                    try {
                        // A false or missing ok flag counts as a failed check. The catch locks the
                        // vault before rethrowing, and discard locks it if the result is stale.
                        require(store.unlockDomainVault(value).optBoolean("ok")) {
                            "Local owner verification failed."
                        }
                        authorize()
                    } catch (error: Exception) {
                        store.lockDomainVault()
                        throw error
                    } finally {
                        value.fill('\u0000')
                    }
                }, discard = { store.lockDomainVault() }) { action() }
            }
        }
        dialog.show()
    }

    /**
     * Does nothing if the owner check fails or there is no signed-in cloud identity.
     */
    private fun deleteConfirmation() {
        if (!authorized()) return
        val identity = client.identity() ?: return
        val form = ui.column(20)
        ui.notice(
            form,
            "Permanently delete $identity and ALL its web backups, native backups and synced businesses. Every device loses access to those cloud copies. Local businesses on your devices remain. Any unconfirmed local upload reference remains for inspection; it cannot restore deleted cloud data.",
            danger = true,
        )
        val password = ui.input(form, "Cloud password again", type = "password")
        passwordFields += password
        val confirmation = ui.input(form, "Type DELETE ALL CLOUD DATA")
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(ui.context)
            .setTitle("Delete this cloud account?")
            .setView(ui.scroll(form))
            .setNegativeButton("Cancel") { _, _ -> password.text.clear() }
            .setPositiveButton("Delete permanently", null)
            .create()
        consentDialog = dialog
        dialog.setOnShowListener { _ ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { _ ->
                if (working) return@setOnClickListener
                // The phrase must match exactly, including case. On a mismatch the field shows an
                // error and the dialog stays open.
                if (confirmation.text.toString() != "DELETE ALL CLOUD DATA") {
                    confirmation.error = "Type the full confirmation phrase"
                    return@setOnClickListener
                }
                val value = password.text.toString().toCharArray()
                password.text.clear()
                dialog.dismiss()
                consentDialog = null
                job({
                    try { client.deleteAccount(value, authorize = ::authorize) } finally { value.fill('\u0000') }
                }) { deleted(it) }
            }
        }
        dialog.show()
    }

    /**
     * Each cleanup flag adds a warning only when it is present and true.
     */
    private fun deleted(result: JSONObject) {
        val screen = base("Cloud account deleted")
        ui.notice(screen, "The cloud account and its backup/sync records were deleted. Your local businesses remain on their devices.")
        if (result.optBoolean("file_cleanup_pending")) ui.notice(
            screen,
            "Some encrypted files are awaiting server cleanup. Access has been revoked; contact support to confirm cleanup completion.",
            danger = true,
        )
        if (result.optBoolean("organization_cleanup_pending")) ui.notice(
            screen,
            "The organisation grant was revoked, but some organisation access records are awaiting server cleanup. No new licence can be issued through this deleted cloud account. Contact support to confirm cleanup; an already-issued offline lease can remain valid for up to 24 hours.",
            danger = true,
        )
        screen.addView(ui.button("Back to local business", true) { close(); onBack() })
        show(ui.scroll(screen))
    }

    private fun uploadConfirmation() {
        ownerConfirmation(
            "Upload encrypted business backup",
            "Your business records, staff password verifiers and history will be encrypted on this phone, then sent to https://orbis.example/api/cloud-backup. A restored copy receives its own new cloud archive; the original device’s archive is preserved.",
        ) {
            // The export runs with the vault unlocked, and the vault is locked in finally straight
            // after export, before the network upload starts. authorize is repeated between the
            // two steps.
            val scope = ownerScope ?: return@ownerConfirmation
            job({
                val snapshot = try {
                    authorize(); store.exportBusiness()
                } finally {
                    store.lockDomainVault()
                }
                authorize()
                try {
                    client.upload(scope.profile, snapshot, authorize = ::authorize)
                } finally {
                    // Clear the exported snapshot from memory once the upload ends.
                    snapshot.keys().asSequence().toList().forEach(snapshot::remove)
                }
            }) { saved(it) }
        }
    }

    /**
     * A noPending result comes from reconciliation finding nothing to resolve. Otherwise it must
     * carry version and id, or getLong and getString throw.
     */
    private fun saved(result: JSONObject) {
        val screen = base("Cloud backup confirmed")
        ui.notice(
            screen,
            if (result.optBoolean("noPending")) "No pending upload remains."
            else "Revision ${result.getLong("version")} is confirmed for backup ${result.getString("id")}.",
        )
        screen.addView(ui.button("View cloud backups", true) { loadList() })
        show(ui.scroll(screen))
    }

    /**
     * Any earlier review is closed before the new one is held. Missing branch or record arrays are
     * counted as 0.
     */
    private fun review(value: NativeCloudReview) {
        reviewed?.close()
        reviewed = value
        val snapshot = value.snapshot
        val profile = snapshot.getJSONObject("profile")
        val screen = base("Review cloud restore")
        ui.notice(
            screen,
            "Business: ${profile.optString("name", "Unnamed business")}\n" +
                "Industry: ${profile.optString("industry")}\n" +
                "Branches: ${snapshot.optJSONArray("branches")?.length() ?: 0}\n" +
                "Records: ${snapshot.optJSONArray("records")?.length() ?: 0}\n" +
                "Cloud revision: ${value.metadata.getLong("version")}",
        )
        ui.notice(screen, "Restore creates a new isolated local business. It preserves your existing businesses and does not start synchronization. Sign in afterward with a username and password from this backup. Reconnect printers separately.")
        screen.addView(ui.button("Restore as a new local business", true) {
            AlertDialog.Builder(ui.context)
                .setTitle("Restore a separate business?")
                .setMessage("This downloads no further data and does not replace existing local records. The archive will be fully validated before import.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore") { _, _ ->
                    val copy = JSONObject(value.snapshot.toString())
                    job({
                        try {
                            authorize()
                            // The review is validated again right before import, inside the same
                            // job.
                            client.validateReview(value)
                            val result = store.importBusiness(copy)
                            // A failed mark does not undo the import.
                            runCatching { client.markRestored(result.getString("id"), value) }
                            result
                        } finally {
                            copy.keys().asSequence().toList().forEach(copy::remove)
                        }
                    }) { result -> value.close(); reviewed = null; close(); onRestored(result) }
                }
                .show()
        })
        // Cancelling releases the decrypted review before returning to the list.
        screen.addView(ui.button("Cancel restore") { reviewed?.close(); reviewed = null; loadList() })
        show(ui.scroll(screen))
    }
}
