/*
 * Runs the Android screen for syncing a business between devices. It shows either the sync view
 * for the signed-in business or the flow for joining a synced business, and runs engine calls on
 * the executor through job. NativeSyncEngine reaches the local store only through an adapter, and
 * each adapter method first calls authorize. authorize checks that the screen is open and current,
 * that the cloud generation matches the one captured at construction, and that the local login
 * matches the captured owner. Results are posted back to the main looper and dropped after close
 * or when a newer job starts, so leaving the screen must go through close.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.Executor
import org.json.JSONObject

class NativeSyncScreen(
    private val ui: NativeUi,
    private val store: NativeStore,
    private val cloud: NativeCloudClient,
    private val executor: Executor,
    private val isCurrent: () -> Boolean,
    private val show: (View) -> Unit,
    private val onBack: () -> Unit,
    private val onJoined: (JSONObject) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Captured once: null means no local session, which selects the join flow in open and makes
     * capture and apply refuse. Non-null selects the sync view and makes requireJoinAvailable and
     * join refuse.
     */
    private val owner = store.session()?.let { NativeExportScope.owner(it) }
    /**
     * Cloud session generation at construction, passed to cloud.requireGeneration on every
     * authorize so work started under one cloud session is checked against the current one.
     */
    private val epoch = cloud.sessionGeneration()
    private var busy: Boolean = false
    private var closed: Boolean = false
    /**
     * Raised by each job start and by close. A posted result runs only if its jobId still equals
     * this, so job 3 finishing after close has set it to 4 is discarded.
     */
    private var generation: Long = 0L
    private var dialog: AlertDialog? = null
    private var passwordField: EditText? = null
    /**
     * Every store call the engine makes re-runs authorize, so a sync that outlives the screen or
     * the login fails inside the engine rather than touching data.
     */
    private val engine =
        NativeSyncEngine(
            cloud = cloud,
            journal = NativeSyncDiskJournal(ui.context),
            store = object : NativeSyncBusinessStore {
                override fun authorize() = this@NativeSyncScreen.authorize()

                override fun capture(): JSONObject {
                    authorize()
                    require(owner != null)
                    return store.exportBusiness()
                }

                override fun validate(snapshot: JSONObject) {
                    authorize()
                    store.validateSyncSnapshot(snapshot)
                }

                override fun apply(snapshot: JSONObject, expectedFingerprint: String) {
                    authorize()
                    require(owner != null)
                    store.applySyncSnapshot(snapshot, expectedFingerprint)
                }

                override fun requireJoinAvailable(snapshot: JSONObject) {
                    authorize()
                    // A joining snapshot is rejected if its profile id matches any local profile,
                    // so join cannot overwrite a business already on this device.
                    require(owner == null)
                    val profile = snapshot.getJSONObject("profile")
                    val id = profile.getString("id")
                    val local = store.profiles()
                    for (index in 0 until local.length()) {
                        require(local.getJSONObject(index).getString("id") != id) {
                            "This business already exists on this device. Sign in locally and sync it instead."
                        }
                    }
                }

                override fun join(snapshot: JSONObject): JSONObject {
                    authorize()
                    require(owner == null)
                    return store.joinSyncSnapshot(snapshot)
                }
            },
        )

    fun isBusy(): Boolean = busy

    /**
     * Called before and after background work and in every adapter method. With no captured owner
     * there must still be no session; otherwise the owner checks the current session through
     * requireCurrentOwner.
     */
    private fun authorize() {
        check(!closed && isCurrent()) { "Reopen sync before continuing." }
        cloud.requireGeneration(epoch)
        if (owner == null) require(store.session() == null) { "The local login changed." }
        else owner.requireCurrentOwner(store.session())
    }

    // Invalidates pending jobs, wipes the password field, dismisses the dialog and relocks the vault.
    fun close() {
        closed = true
        generation += 1
        passwordField?.text?.clear()
        passwordField = null
        dialog?.dismiss()
        dialog = null
        store.lockDomainVault()
    }

    private fun body(title: String): LinearLayout {
        val root = ui.column(18)
        ui.clearDraft()
        root.addView(
            ui.button("Back to cloud backups") {
                // Back is ignored while a job runs, so this button cannot close the screen
                // mid-job.
                if (!busy) {
                    close()
                    onBack()
                }
            },
        )
        root.addView(ui.heading(title))
        return root
    }

    private fun fail(error: Throwable) {
        val root = body("Sync needs attention")
        ui.notice(
            root,
            error.message?.take(1200)
                ?: "Sync could not be confirmed. Keep the saved recovery reference.",
            danger = true,
        )
        // Retrying goes through open, which re-runs authorize before rebuilding the view.
        root.addView(ui.button("Review sync again") { open() })
        show(ui.scroll(root))
    }

    /**
     * Refuses silently when busy, closed or not current, so a second tap cannot start parallel
     * work. authorize runs on the worker before work and again on the main thread before complete.
     * A throw from either step, or from complete, ends in fail.
     */
    private fun <T> job(work: () -> T, complete: (T) -> Unit) {
        if (busy || closed || !isCurrent()) return
        busy = true
        generation += 1
        val jobId = generation
        executor.execute {
            try {
                authorize()
                val value = work()
                handler.post {
                    // Stale results are dropped without touching busy or the UI.
                    if (closed || !isCurrent() || jobId != generation) return@post
                    busy = false
                    runCatching {
                        authorize()
                        complete(value)
                    }.onFailure(::fail)
                }
            } catch (error: Throwable) {
                // Catches failures from authorize or work on the worker thread and reports them on
                // the main thread under the same staleness check.
                handler.post {
                    if (closed || !isCurrent() || jobId != generation) return@post
                    busy = false
                    fail(error)
                }
            }
        }
    }

    fun open() {
        if (busy || closed) return
        // If authorization fails, the failure page is shown instead and open returns.
        runCatching { authorize() }.onFailure { fail(it); return }
        val root = body("Sync between Android devices")
        ui.notice(
            root,
            "Each device keeps a local business and works offline. Use Sync now to exchange changes with your encrypted cloud copy. This does not continuously upload in the background.",
        )
        ui.notice(
            root,
            "Changes to different records can merge. When two devices change the same stock item, order or workspace, sync stops for reconciliation. No device wins by timestamp. Web businesses use a different data format and are not joined by this native sync.",
        )
        val account = owner
        if (account != null) {
            // engine.state runs synchronously on the main thread, not through job. A throw shows
            // the failure page.
            val state = runCatching { engine.state(account.profile) }.getOrElse { fail(it); return }
            // A pending entry means an earlier sync request was saved. Its operation is shown and
            // the button switches to recovery.
            if (state.has("pending")) {
                ui.notice(
                    root,
                    "Saved sync reference: ${state.getJSONObject("pending").getString("operation")}. The next sync checks this original request first.",
                    danger = true,
                )
            }
            if (state.has("joining")) {
                ui.notice(
                    root,
                    "This business was downloaded before its join confirmation completed. Sync now will recover its original encrypted baseline.",
                )
            }
            // Without a version the card shows revision 0; without updatedAt it shows "No sync
            // confirmed".
            ui.card(
                root,
                if (state.has("base")) "Linked business" else "Not linked yet",
                "Last confirmed revision: ${state.optLong(
                    "version",
                    0,
                )}\n${state.optString("updatedAt", "No sync confirmed")}",
            )
            root.addView(
                ui.button(
                    if (state.has("pending")) "Recover saved sync" else "Sync now",
                    primary = true,
                ) { confirmSync() },
            )
        } else {
            ui.notice(
                root,
                "Join a synced business to use it offline on this device. You will then sign in using that business’s owner or staff login. Its stable identity and records are retained.",
            )
            root.addView(
                ui.button("Find my synced businesses", primary = true) {
                    // An empty list still shows the page, with a hint instead of cards.
                    job({ engine.list() }) { profiles ->
                        val page = body("Choose a synced business")
                        if (profiles.length() == 0)
                            ui.notice(
                                page,
                                "No synced businesses yet. Sign in as owner on your first device, open Cloud backups, then Sync this business.",
                            )
                        for (index in 0 until profiles.length()) {
                            val profile = profiles.getJSONObject(index)
                            val id = profile.getString("id")
                            val card =
                                ui.card(
                                    page,
                                    "Business ${id.take(8)}",
                                    "Revision ${profile.getLong("version")} · ${profile.getString("updatedAt")}",
                                )
                            card.addView(
                                ui.button("Join this business") {
                                    // Kept in dialog so close can dismiss it.
                                    dialog = AlertDialog.Builder(ui.context)
                                        .setTitle("Join this encrypted business?")
                                        .setMessage(
                                            "Download its records and staff password verifiers to this device. Existing local businesses are kept; an existing business with this identity cannot be replaced.",
                                        )
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton("Join") { _, _ ->
                                            job({ engine.join(profile) }) { joined ->
                                                close()
                                                // The screen is closed before the joined result is
                                                // handed on, so later callbacks from this screen are
                                                // ignored.
                                                onJoined(joined)
                                            }
                                        }
                                        .show()
                                },
                            )
                        }
                        show(ui.scroll(page))
                    }
                },
            )
        }
        show(ui.scroll(root))
    }

    /**
     * The positive button gets its listener in the show listener, replacing the default
     * auto-dismiss. A click while busy is then ignored and leaves the dialog open.
     */
    private fun confirmSync() {
        if (busy) return
        val root = ui.column(20)
        ui.notice(
            root,
            "Sync exchanges the whole business, including staff credentials and branch records, encrypted for your signed-in cloud account.",
        )
        val password = ui.input(root, "Local owner password", type = "password")
        // Stored so close can clear the field if the screen is torn down while the dialog is up.
        passwordField = password
        val alert =
            AlertDialog.Builder(ui.context)
                .setTitle("Confirm business sync")
                .setView(ui.scroll(root))
                .setNegativeButton("Cancel") { _, _ -> password.text.clear() }
                .setPositiveButton("Sync", null)
                .create()
        dialog = alert
        alert.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (busy) return@setOnClickListener
                // The password is copied to a char array and the field cleared at once. The array
                // is the only copy carried into the job.
                val typed = password.text.toString().toCharArray()
                password.text.clear()
                alert.dismiss()
                dialog = null
                job({
                    try {
                        // Unlock must return ok=true or require throws and the job fails.
                        // authorize is rechecked after unlocking and before engine.sync.
                        require(store.unlockDomainVault(typed).optBoolean("ok"))
                        authorize()
                        engine.sync()
                    } finally {
                        // Wipe the typed password and relock whatever the outcome.
                        typed.fill('\u0000')
                        store.lockDomainVault()
                    }
                }) { result ->
                    val page = body("Sync confirmed")
                    ui.notice(
                        page,
                        "Cloud revision ${result.getLong("version")} was confirmed. Local changes made afterward stay on this device until the next sync.",
                    )
                    page.addView(ui.button("Review sync") { open() })
                    show(ui.scroll(page))
                }
            }
        }
        alert.show()
    }
}
