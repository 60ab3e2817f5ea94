/*
 * Drives the whole app from one activity by swapping content views: the start page, sign-in and
 * creation forms, the workspace menu and the screens it opens. Whatever is on top is recorded in
 * current, and background work (host calls and each screen's isCurrent check) compares against it
 * by identity, so a late result for a page already left is dropped. Long-lived clients (local
 * business, shared shop, devices) are opened on first use and closed in onDestroy. Activity
 * results for the scanner, licence file and CSV are routed through one-shot fields that are set
 * before launch and cleared when the result arrives.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The start of the app: local sign-in, business creation and samples on the start page, then the
 * workspace menu that opens each screen.
 */
class MainActivity : AppCompatActivity() {
    lateinit var ui: NativeUi
    lateinit var store: NativeStore
    lateinit var licence: NativeLicenseRepository
    lateinit var entitlements: NativeSampleEntitlements
    /**
     * Shared by the audit, the screens and the host calls. shutdownNow in onDestroy interrupts
     * whatever is still running there.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * The page view or screen object now shown. It is compared with === and never with equals, so
     * only the very same instance counts as still current.
     */
    var current: Any? = null
    // The restaurant and specialist screens reach the signed-in local business through this.
    internal var localClient: NativeLocalBusinessClient? = null
    // The paired shared shop, open from its first use until the activity ends.
    internal var lanClient: NativeLanClient? = null
    // The hotel night audit runs while a local client is open and the app is in the foreground.
    private val audit = NativeHotelNightAudit(executor, { localClient }, {
        // The first callback toasts the message nested under result; the last one toasts a plain
        // string.
        Toast.makeText(this, it.getJSONObject("result").getString("message"), Toast.LENGTH_LONG).show()
    }) { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    private var licenceScreen: NativeLicenseScreen? = null
    // Stays open (not current) while its sync screen runs, which shares its cloud client.
    private var cloudScreen: NativeCloudScreen? = null
    /**
     * Set by the licence screen just before the file picker opens, and consumed once by
     * openLicence.
     */
    private var licenceFile: ((String) -> Unit)? = null
    // One printer connection for the app's life: the devices page and receipt printing share it.
    internal var devices: NativeDeviceScreen? = null
    /**
     * The field waiting for a scan. It is set by scanInto and consumed once by the scanner result.
     */
    private var scanTarget: EditText? = null
    // A scanned value fills the field that asked; a cancelled scan leaves it as it was.
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val field = scanTarget
        // Cleared first, so a result that arrives without a new scanInto can never write into an
        // older field.
        scanTarget = null
        if (result.resultCode == RESULT_OK) result.data?.getStringExtra(NativeBarcodeScannerActivity.EXTRA_VALUE)?.let { field?.setText(it) }
    }
    // The chosen licence file is read as UTF-8, at most NativeLicenseProtocol.MAX_INPUT characters. The result
    // arrives before onResume brings the licence screen back to the foreground, so its text is handed over after.
    private val openLicence = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val deliver = licenceFile
        // Cleared even on cancel, so a cancelled pick delivers nothing and the next pick needs a
        // fresh request.
        licenceFile = null
        if (uri != null && deliver != null) contentResolver.openInputStream(uri)!!.reader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(NativeLicenseProtocol.MAX_INPUT)
            var count = 0
            // Reader.read may return fewer characters than asked, so this loop keeps filling the
            // buffer until it is full or read returns -1. For example, reads of 3 and then -1
            // leave count at 3, and the text is those 3 characters. Characters past the buffer's
            // size are never read.
            while (count < buffer.size) reader.read(buffer, count, buffer.size - count).takeIf { it >= 0 }?.let { count += it } ?: break
            val text = String(buffer, 0, count)
            window.decorView.post { deliver(text) }
        }
    }
    /**
     * Holds the report bytes between launching the create-document dialog and its result.
     */
    private var csv: ByteArray? = null
    // The sales report's CSV goes to a document the user creates; the bytes are cleared once written.
    private val saveCsv = registerForActivityResult(object : ActivityResultContracts.CreateDocument() {
        override fun createIntent(context: android.content.Context, input: String) = super.createIntent(context, input).setType("text/csv")
    }) { uri ->
        val bytes = csv ?: return@registerForActivityResult
        csv = null
        // A null uri (dialog cancelled) writes nothing. Any failure to open or write shows the
        // toast instead of throwing.
        runCatching { if (uri != null) contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
            .onFailure { Toast.makeText(this, "The report could not be saved.", Toast.LENGTH_LONG).show() }
        // Zeroes the bytes whether they were saved, cancelled or failed, after csv has already
        // been dropped.
        bytes.fill(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = NativeUi(this)
        store = NativeStore(this)
        // The licence repository reads the session through a lambda, so it always sees the store's
        // current session rather than the one at creation.
        licence = NativeLicenseRepository(this, { store.session() }, store::isSampleProfile)
        entitlements = NativeSampleEntitlements(store, licence)
        start()
    }

    override fun onPause() {
        // Stops the audit and tells the licence, cloud and restaurant screens they are no longer
        // in the foreground. The restaurant screen is told only while it is current.
        audit.stop()
        licenceScreen?.setForeground(false)
        cloudScreen?.setForeground(false)
        (current as? NativeRestaurantScreen)?.setForeground(false)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the audit only while a local client is open, matching opened() and signOut().
        if (localClient != null) audit.start()
        licenceScreen?.setForeground(true)
        cloudScreen?.setForeground(true)
        (current as? NativeRestaurantScreen)?.setForeground(true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        devices?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Closes the shared clients and the open screens before the executor is shut down.
        devices?.close()
        localClient?.close()
        lanClient?.close()
        licenceScreen?.close()
        cloudScreen?.close()
        (current as? NativeRestaurantScreen)?.close()
        executor.shutdownNow()
        super.onDestroy()
    }

    fun show(view: View) {
        setContentView(view)
    }

    /**
     * Every page built here clears the previous draft and becomes current, so pending host results
     * for earlier pages no longer match. The Back button goes through ui.navigate.
     */
    private fun page(title: String, back: (() -> Unit)?): LinearLayout = ui.column(20).apply {
        setBackgroundColor(ui.background)
        ui.clearDraft()
        current = this
        if (back != null) addView(ui.button("‹ Back") { ui.navigate(back) })
        addView(ui.heading(title))
    }

    fun start() {
        // With a signed-in session the start page is skipped and the menu opens directly.
        if (store.session() != null) return menu()
        val root = page("Native business", null)
        // The sign-in button appears only when at least one non-sample business exists on the
        // device.
        if (store.profiles().objects().any { !store.isSampleProfile(it.getString("id")) }) root.addView(ui.button("Sign in to a business", true) { signInForm() })
        root.addView(ui.button("Create a business") { createForm() })
        root.addView(ui.button("Cloud backups") { cloud() })
        root.addView(ui.button("Connect to a shared shop") { shop() })
        root.addView(ui.heading("Explore a sample"))
        root.addView(NativeSampleScreen(ui).choices { industry -> openSample(industry) })
        show(ui.scroll(root))
    }

    private fun signInForm(profileId: String? = null) {
        val root = page("Sign in", ::start)
        val profiles = store.profiles().objects()
            .filter { !store.isSampleProfile(it.getString("id")) }
        val business = ui.select(root, "Business", profiles.map { it.getString("name") })
        // Preselects profileId, which the cloud restore and join paths pass in. A null or unknown
        // id leaves the spinner's default selection.
        profiles.indexOfFirst { it.getString("id") == profileId }.takeIf { it >= 0 }?.let(business::setSelection)
        val username = ui.input(root, "Username")
        val password = ui.input(root, "Password", type = "password")
        root.addView(ui.button("Sign in", true) {
            // getOrNull covers an empty list, where the spinner reports position -1
            // (AdapterView.INVALID_POSITION).
            val chosen = profiles.getOrNull(business.selectedItemPosition) ?: error("Choose a business")
            store.signIn(chosen.getString("id"), username.text.toString(), password.text.toString().toCharArray())
            opened()
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun createForm() {
        val root = page("Create a business", ::start)
        val name = ui.input(root, "Business name")
        // Duplicate values are listed once. The spinner position indexes this same deduplicated
        // list when the business is created.
        val industries = NativeIndustries.options.distinctBy { it.value }
        val industry = ui.select(root, "Industry", industries.map { it.label })
        val username = ui.input(root, "Owner username")
        val password = ui.input(root, "Owner password", type = "password")
        root.addView(ui.button("Create business", true) {
            store.createBusiness(name.text.toString(), industries[industry.selectedItemPosition].value, username.text.toString(), password.text.toString().toCharArray())
            opened()
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun openSample(industry: String) {
        // Each sample is named after its industry label and uses the fixed sample password, then
        // is seeded before opening. first throws NoSuchElementException when industry is not among
        // the sample industries.
        store.createBusiness("Sample ${NativeSampleData.industries.first { it.value == industry }.label}", industry, "owner", NativeSampleData.PASSWORD.toCharArray(), sample = true)
        NativeSampleData.seed(store, industry)
        opened()
    }

    private fun sampleControls() {
        val session = store.session() ?: return start()
        val industry = session.getString("industry")
        // Built here for the controls screen: the owner password and one entry per sample role of
        // this industry.
        val status = JSONObject().put("owner_password", NativeSampleData.PASSWORD)
            .put("roles", JSONArray(NativeSampleData.roles(industry).map { JSONObject().put("role", it) }))
        val root = page("Sample controls", ::menu)
        // In order, the callbacks: sign out and show the sample choices; sign in as a chosen role;
        // open a fresh sample of the same industry; sign out.
        root.addView(NativeSampleScreen(ui).controls(status, session, {
            signOut()
            val choices = page("Explore a sample", ::start)
            choices.addView(NativeSampleScreen(ui).choices { openSample(it) })
            show(ui.scroll(choices))
        }, { role ->
            // The sample owner signs in as "owner"; every other role has its sample_<role> login.
            store.signIn(session.getString("profile_id"), if (role == "owner") "owner" else "sample_$role", NativeSampleData.PASSWORD.toCharArray())
            opened()
        }, { openSample(industry) }, ::signOut))
        show(ui.scroll(root))
    }

    /**
     * For screens that samples block (cloud, licence, cameras, shop pairing): in a sample business
     * shows why the action is unavailable and returns true; otherwise returns false.
     */
    fun sampleBoundary(action: String, detail: String): Boolean {
        // With no session, or outside a sample, the caller goes on with the real action.
        val session = store.session() ?: return false
        if (!store.isSampleProfile(session.getString("profile_id"))) return false
        val root = page(action, ::menu)
        root.addView(NativeSampleScreen(ui).boundary(action, detail, ::sampleControls))
        show(ui.scroll(root))
        return true
    }

    /**
     * Runs after every sign-in, business creation, sample opening and branch change. The audit is
     * stopped and the old client closed before the new client exists, then the audit restarts
     * against it, so the audit never runs on a closed client.
     */
    private fun opened() {
        ui.clearDraft()
        audit.stop()
        localClient?.close()
        localClient = NativeLocalBusinessClient(this, store, entitlements)
        audit.start()
        menu()
    }

    /**
     * requirePermission throws on denial, and runCatching turns that into false. A missing session
     * (the !! failing) also yields false.
     */
    private fun allowed(action: String) = runCatching { DomainRules.requirePermission(store.session()!!.getString("role"), action) }.isSuccess

    fun menu() {
        val session = store.session() ?: return start()
        val root = page(session.getString("business_name"), null)
        root.addView(ui.label("${session.getString("username")} · ${session.getString("role")} · ${session.getString("branch_name")}"))
        if (store.isSampleProfile(session.getString("profile_id"))) {
            root.addView(ui.text(NativeSampleScreen.BANNER, 14f, true))
            root.addView(ui.button("Sample controls") { sampleControls() })
        }
        // Only the core tables whose id the role may act on get a button.
        NativeCatalogue.coreTables.filter { allowed(it.id) }.forEach { module ->
            root.addView(ui.button(module.title) { table(module) })
        }
        if (session.getString("industry") == "restaurant") root.addView(ui.button("Restaurant service") { restaurant() })
        root.addView(ui.button("Specialist workspaces") { specialist() })
        if (allowed("shift")) root.addView(ui.button("Cash shifts") { trading("shifts") })
        if (allowed("purchase")) root.addView(ui.button("Receive a purchase") { trading("purchases") })
        if (allowed("refund")) root.addView(ui.button("Return items / refund") { trading("refund") })
        if (allowed("inventory")) {
            root.addView(ui.button("Count stock") { stock("stocktake") })
            root.addView(ui.button("Transfer stock") { stock("transfer") })
            root.addView(ui.button("Services") { services() })
        }
        if (allowed("report")) {
            root.addView(ui.button("Customer accounts") { accounts() })
            root.addView(ui.button("Reports") { reports() })
        }
        if (allowed("audit")) root.addView(ui.button("Payment reconciliation") { reconciliation() })
        // The licence and cloud entries are shown to owners only; the cameras entry to owners and
        // managers. In a sample, each of them goes to sampleBoundary first.
        if (session.getString("role") == "owner") root.addView(ui.button("Subscription licence") {
            if (!sampleBoundary("Subscription licence", "Sample businesses cannot request licences or contact real payment services. Leave the sample to use your own business.")) licenceForm()
        })
        if (session.getString("role") == "owner") root.addView(ui.button("Cloud backups") {
            if (!sampleBoundary("Cloud backup", "Sample businesses are never uploaded, restored over or synced. Create a business of your own to use cloud backups.")) cloud()
        })
        if (session.getString("role") in setOf("owner", "manager")) root.addView(ui.button("Cameras") {
            if (!sampleBoundary("Cameras", "Sample businesses never connect to cameras or recorders. Leave the sample to add your own devices.")) cameras()
        })
        if (allowed("staff") || allowed("branch")) root.addView(ui.button("Staff & branches") { staffPage() })
        // Branch switching is offered only when there is more than one branch.
        if (store.branches().length() > 1) root.addView(ui.button("Choose branch") { branchForm() })
        root.addView(ui.button("Devices & printing") { devicesPage() })
        root.addView(ui.button("Sign out") { signOut() })
        show(ui.scroll(root))
    }

    /**
     * Created once on first use and then reused, so the devices page and receipt printing share
     * the same printer connection.
     */
    internal fun deviceScreen(): NativeDeviceScreen =
        devices ?: NativeDeviceScreen(this, ui, executor) { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }.also { devices = it }

    private fun devicesPage() {
        // The screen adds its own heading, so this page has only the Back button above it.
        val root = ui.column(20).apply { setBackgroundColor(ui.background) }
        ui.clearDraft()
        current = root
        root.addView(ui.button("‹ Back") { ui.navigate(::menu) })
        deviceScreen().render(root)
        show(ui.scroll(root))
    }

    /** Opens the barcode scanner; a scanned value is written into field. */
    fun scanInto(field: EditText) {
        // The target must be set before launch, because the result callback reads it.
        scanTarget = field
        scanner.launch(Intent(this, NativeBarcodeScannerActivity::class.java))
    }

    private fun signOut() {
        // The audit stops and the client closes before the store drops the session, then the start
        // page is shown.
        audit.stop()
        localClient?.close()
        localClient = null
        store.signOut()
        start()
    }

    private fun licenceForm() {
        // lateinit lets the isCurrent lambda refer to the screen it is passed into. cloud() and
        // screen() use the same pattern.
        lateinit var screen: NativeLicenseScreen
        screen = NativeLicenseScreen(ui, store, licence, executor, { current === screen && !isFinishing }, ::show,
            { licenceScreen = null; menu() }, { deliver ->
                licenceFile = deliver
                // The picker accepts JSON and plain text first, with any type as the last choice.
                openLicence.launch(arrayOf("application/json", "text/plain", "*/*"))
            })
        licenceScreen = screen
        current = screen
        screen.open()
    }

    /**
     * Cloud backups for the owner, or restore and join when nobody is signed in. A restored or
     * joined business opens at sign-in with a login from it.
     */
    private fun cloud() {
        lateinit var screen: NativeCloudScreen
        // Back clears cloudScreen and returns to start. A restored or joined business leads to the
        // sign-in form, with that business preselected.
        screen = NativeCloudScreen(ui, store, executor, { current === screen && !isFinishing }, ::show,
            { cloudScreen = null; start() }, { cloudScreen = null; signInForm(it.getString("id")) }) { client, reopen ->
            lateinit var sync: NativeSyncScreen
            sync = NativeSyncScreen(ui, store, client, executor, { current === sync && !isFinishing }, ::show,
                { current = screen; reopen() }, { screen.close(); cloudScreen = null; signInForm(it.getString("id")) })
            // cloudScreen stays set while sync is current, so lifecycle calls still reach the
            // cloud screen underneath.
            current = sync
            sync.open()
        }
        cloudScreen = screen
        current = screen
        screen.open()
    }

    /**
     * Makes a screen current until another page or screen replaces it; its Back closes it and
     * returns to the menu.
     */
    private fun <T : Any> screen(make: (isCurrent: () -> Boolean, back: () -> Unit) -> T, close: (T) -> Unit, home: () -> Unit = ::menu): T {
        lateinit var screen: T
        // The screen's Back closes this same instance before going home.
        screen = make({ current === screen && !isFinishing }) { close(screen); home() }
        current = screen
        return screen
    }

    /** Camera access is checked again on every camera action, against the licence as it is then. */
    private fun cameras() = screen({ live, back ->
        NativeCameraScreen(this, ui, {
            val session = store.session()
            // Capabilities are worked out afresh from the session on each capture. A missing
            // session passes null and empty capabilities.
            NativeCameraScope.capture(session, session?.let { entitlements.capabilities(it, JSONObject().put("tenant_id", it.getString("profile_id"))) }.orEmpty())
        }, live, { show(ui.scroll(it)) }, back)
    }, NativeCameraScreen::close).open()

    /**
     * The client defaults to the local business, while the shared shop passes its LAN client and a
     * home that returns to the shop menu. setForeground(true) is needed here because onResume only
     * reaches the screen when it is current at that time.
     */
    private fun restaurant(client: NativeBusinessClient = localClient!!, home: () -> Unit = ::menu) = screen({ live, back -> NativeRestaurantScreen(ui, client, executor, live, ::show, back) },
        NativeRestaurantScreen::close, home).apply { setForeground(true) }.open()

    private fun specialist(client: NativeBusinessClient = localClient!!, home: () -> Unit = ::menu) = screen({ live, back -> NativeSpecialistScreen(ui, client, executor, live, ::show, back) },
        NativeSpecialistScreen::close, home).open()

    private fun trading(mode: String) =
        screen({ live, back -> NativeTradingScreen(ui, store, executor, live, ::show, back) }, NativeTradingScreen::close).open(mode)

    private fun stock(mode: String) =
        screen({ live, back -> NativeStockScreen(ui, store, executor, live, ::show, back) }, NativeStockScreen::close).open(mode)

    private fun services() =
        screen({ live, back -> NativeServiceCatalogueScreen(ui, store, executor, live, ::show, back) }, NativeServiceCatalogueScreen::close).open()

    private fun accounts() =
        screen({ live, back -> NativeReceivablesScreen(ui, store, executor, live, ::show, back) }, NativeReceivablesScreen::close).open()

    private fun reconciliation() =
        screen({ live, back -> NativeExternalTenderScreen(ui, store, executor, live, ::show, back) }, NativeExternalTenderScreen::close).open()

    /**
     * The sales report has no Back of its own, so each of its pages gets one here. Its ledgers
     * return to it.
     */
    private fun reports() = screen({ live, back ->
        NativeReportsScreen(ui, store, executor, live, { body ->
            show(ui.scroll(ui.column(20).apply { setBackgroundColor(ui.background); addView(ui.button("‹ Back", action = back)); addView(body) }))
        }, { bytes, name -> csv = bytes; saveCsv.launch(name) }) { type ->
            val report = current as NativeReportsScreen
            // Coming back from a ledger makes the report current again and reopens it.
            ledger(type) { current = report; report.open() }
        }
    }, NativeReportsScreen::close).open()

    /**
     * The branch's journal entries, stock movements or audit events, newest first and read-only.
     */
    private fun ledger(type: String, back: () -> Unit) {
        // getValue throws NoSuchElementException for any type other than these three.
        val root = page(mapOf("journal_entries" to "Journal entries", "stock_movements" to "Stock movements", "audit_events" to "Audit trail").getValue(type), back)
        val rows = store.records(type)
        if (rows.length() == 0) ui.notice(root, "Nothing recorded yet.")
        // At most the first 200 rows are shown.
        for (index in 0 until minOf(rows.length(), 200)) {
            val row = rows.getJSONObject(index)
            val detail = when (type) {
                "journal_entries" -> row.getJSONArray("entries").objects()
                    .joinToString("\n") { "${it.getString("account")} · debit ${ui.money(it.getLong("debit_cents"))} · credit ${ui.money(it.getLong("credit_cents"))}" }
                "stock_movements" -> "${row.getString("quantity_before")} → ${row.getString("quantity_after")} (${row.getString("quantity_delta")})"
                else -> "${row.getString("record_type")} · ${row.getString("record_id")}"
            }
            // The title falls back from source_type to reason to event. For example, a row that
            // has only event "login" shows "login · <created_at>".
            ui.card(root, "${row.optString("source_type", row.optString("reason", row.optString("event")))} · ${row.getString("created_at")}", detail)
        }
        show(ui.scroll(root))
    }

    /**
     * The shared shop (one saved shop profile on this device): pairing first, then staff sign-in on
     * the shop host, then the shop menu.
     */
    private fun shop() {
        // One client per activity, for the single profile id "shared-shop", kept until onDestroy.
        val client = lanClient ?: NativeLanClient(this, "shared-shop").also { lanClient = it }
        when {
            client.pairing() == null -> pairForm(client)
            client.session() == null -> shopSignIn(client)
            else -> shopMenu(client)
        }
    }

    private fun tell(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show()
    }

    /** Runs a call to the shop host off the main thread; its outcome shows only while the same page is current. */
    private fun <T> host(work: () -> T, done: (T) -> Unit) {
        // The page is captured at call time. The result is delivered on the UI thread only if that
        // same page is still current. For example, tapping Back before the host answers changes
        // current, so the answer is dropped. A failure with no message shows the fallback text.
        val page = current
        executor.execute {
            val outcome = runCatching(work)
            runOnUiThread {
                if (current === page && !isFinishing) outcome.fold(done) { tell(it.message ?: "The shop host did not answer.") }
            }
        }
    }

    private fun pairForm(client: NativeLanClient) {
        val root = page("Connect to a shared shop", ::start)
        ui.notice(root, "Ask the owner for a pairing code, and copy the fingerprint shown on the shop host.")
        val address = ui.input(root, "Shop address (https://…)", type = "url")
        val code = ui.input(root, "Pairing code")
        val device = ui.input(root, "Device name")
        val pin = ui.input(root, "Host fingerprint (SHA-256)")
        root.addView(ui.button("Pair with this shop", true) {
            // The field texts are read on the main thread before the work goes to the executor.
            val typed = listOf(address, code, device, pin).map { it.text.toString() }
            host({ client.pair(typed[0], typed[1], typed[2], typed[3]) }) { ui.clearDraft(); shopSignIn(client) }
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun shopSignIn(client: NativeLanClient) {
        val pairing = client.pairing() ?: return pairForm(client)
        val root = page(pairing.optString("business_name", "Shared shop"), ::start)
        root.addView(ui.label("Paired with ${pairing.getString("endpoint")}"))
        if (client.hasPendingLogout()) ui.notice(root, "The last staff sign-out is not yet confirmed by the shop host. It is sent again before the next sign-in.", true)
        if (client.needsSecureUpgrade()) {
            ui.notice(root, "This shop was paired over plain HTTP. Move it to the host's HTTPS address before signing in.", true)
            root.addView(ui.button("Move this shop to HTTPS", true) { upgradeForm(client) })
        }
        val username = ui.input(root, "Staff username")
        val password = ui.input(root, "Password", type = "password")
        root.addView(ui.button("Sign in", !client.needsSecureUpgrade()) {
            // The password is copied out and the field is cleared before the call, so a retry
            // needs the password typed again.
            val typed = password.text.toString().toCharArray()
            password.text.clear()
            host({ client.login(username.text.toString(), typed) }) { ui.clearDraft(); shopMenu(client) }
        })
        root.addView(ui.button("Forget this shop") { host({ client.disconnect() }) { start() } })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun shopMenu(client: NativeLanClient) {
        val session = client.session() ?: return shopSignIn(client)
        val root = page(client.pairing()!!.optString("business_name", "Shared shop"), ::start)
        root.addView(ui.label("${session.getString("username")} · ${session.optString("role")} · shop host"))
        // The shop's industry decides its service screen; the other screens need this device's own store.
        host({ client.businessInfo().getString("industry") }) { industry ->
            root.addView(if (industry == "restaurant") ui.button("Restaurant service", true) { restaurant(client) { shopMenu(client) } }
                else ui.button("Specialist workspaces", true) { specialist(client) { shopMenu(client) } }, 2)
        }
        // After sign-out the sign-in page is shown, with the logout result's message in a dialog.
        root.addView(ui.button("Staff sign-out") { host({ client.logout() }) { shopSignIn(client); tell(it.message) } })
        root.addView(ui.button("Forget this shop") { host({ client.disconnect() }) { start() } })
        show(ui.scroll(root))
    }

    private fun upgradeForm(client: NativeLanClient) {
        val root = page("Move this shop to HTTPS", { shopSignIn(client) })
        ui.notice(root, "Enter the HTTPS address and the fingerprint shown on the upgraded shop host. It must prove it is the same shop.")
        val address = ui.input(root, "Shop address (https://…)", type = "url")
        val pin = ui.input(root, "Host fingerprint (SHA-256)")
        root.addView(ui.button("Move to HTTPS", true) {
            // On success the draft is cleared and sign-in reopens with the new connection.
            host({ client.upgradeConnection(address.text.toString(), pin.text.toString()) }) { ui.clearDraft(); shopSignIn(client) }
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun branchForm() {
        val root = page("Choose branch", ::menu)
        val branches = store.branches().objects()
        branches.forEach { branch ->
            root.addView(ui.button(branch.getString("name")) {
                store.selectBranch(branch.getString("id"))
                // opened() rebuilds the local client and restarts the audit for the chosen branch.
                opened()
            })
        }
        show(ui.scroll(root))
    }

    private fun JSONArray.objects() = (0 until length()).map(::getJSONObject)

    /** The plan's limits for the signed-in business; a sample gets the large plan's, as it gets its capabilities. */
    private fun limits(): NativeLicenseLimits {
        val session = store.session()!!
        // A sample business always gets the "large" plan's limits, with no licence lookup.
        return if (store.isSampleProfile(session.getString("profile_id"))) NativeLicenseLimits.forPlan("large")
        else licence.limits(session, JSONObject().put("tenant_id", session.getString("profile_id")))
    }

    /** Refuses one more of what when count already reaches the plan's limit; null means no limit. */
    private fun withinPlan(limits: NativeLicenseLimits, limit: Int?, count: Int, what: String) =
        require(limit == null || count < limit) { "$what: the ${limits.plan.replaceFirstChar { it.uppercase() }} plan allows at most $limit." }

    /** The owner's branches and logins, with forms that add either within the plan's limits. */
    private fun staffPage() {
        val root = page("Staff & branches", ::menu)
        if (allowed("branch")) {
            root.addView(ui.text("Branches", 18f, true))
            store.branches().objects().forEach { ui.card(root, it.getString("name")) }
            root.addView(ui.button("Add branch") { branchAddForm() })
        }
        if (allowed("staff")) {
            root.addView(ui.text("Logins", 18f, true))
            store.staff().objects().forEach { ui.card(root, it.getString("username"), it.getString("role")) }
            root.addView(ui.button("Add staff login") { staffForm() })
        }
        show(ui.scroll(root))
    }

    private fun branchAddForm() {
        val root = page("Add branch", ::staffPage)
        val name = ui.input(root, "Branch name")
        root.addView(ui.button("Save", true) {
            val limits = limits()
            // Counts the existing branches before creating one.
            withinPlan(limits, limits.branches, store.branches().length(), "Branches")
            store.createBranch(name.text.toString())
            ui.clearDraft()
            staffPage()
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun staffForm() {
        val root = page("Add staff login", ::staffPage)
        val username = ui.input(root, "Username")
        val password = ui.input(root, "Password", type = "password")
        val role = ui.select(root, "Role", DomainRules.staffRoles)
        root.addView(ui.label("Branches this login may use"))
        val branches = store.branches().objects().associateWith { branch ->
            CheckBox(this).apply { text = branch.getString("name"); isChecked = true; root.addView(this) }
        }
        root.addView(ui.button("Save", true) {
            val limits = limits()
            // Owner logins do not count toward the staff limit.
            withinPlan(limits, limits.staff, store.staff().objects().count { it.getString("role") != "owner" }, "Staff logins")
            store.createStaff(username.text.toString(), password.text.toString().toCharArray(), DomainRules.staffRoles[role.selectedItemPosition],
                branches.filterValues { it.isChecked }.keys.map { it.getString("id") })
            ui.clearDraft()
            staffPage()
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }

    private fun table(module: NativeModule) {
        val root = page(module.title, ::menu)
        root.addView(ui.button("Add", true) { form(module, null) })
        val rows = store.records(module.table!!)
        if (rows.length() == 0) ui.notice(root, "No records yet.")
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            // The card's detail lists every field other than name that is present and non-empty,
            // as "Label: value", joined by " · ".
            val card = ui.card(root, row.optString("name"), module.fields.filter { it.key != "name" && row.has(it.key) && row.optString(it.key).isNotEmpty() }
                .joinToString(" · ") { "${it.label}: ${row.get(it.key)}" })
            card.addView(ui.button("Edit") { form(module, row) })
        }
        show(ui.scroll(root))
    }

    private fun form(module: NativeModule, record: JSONObject?) {
        val root = page(if (record == null) "Add to ${module.title}" else "Edit ${record.optString("name")}", { table(module) })
        // Read-only fields get no view and are never written to the saved row. Each view starts
        // from the record's value, or from the field's default.
        val values = module.fields.filter { !it.readOnly }.associateWith { field ->
            val value = record?.opt(field.key) ?: field.defaultValue
            when (field.type) {
                "checkbox" -> CheckBox(this).apply { text = field.label; isChecked = value as? Boolean ?: false; root.addView(this) }
                "select" -> ui.select(root, field.label, field.options.map { it.label }).apply {
                    // Selects the option whose value matches the stored value as a string. No
                    // match leaves the default selection.
                    field.options.indexOfFirst { it.value == value?.toString() }.takeIf { it >= 0 }?.let(::setSelection)
                }
                else -> ui.input(root, field.label + if (field.required) " *" else "", value?.toString().orEmpty(),
                    when (field.type) { "number" -> if (field.step == "1") "number" else "quantity"; "tel" -> "phone"; "textarea" -> "text"; else -> field.type },
                    field.type == "textarea").also { input -> if (field.key == "barcode") root.addView(ui.button("Scan barcode") { scanInto(input) }) }
            }
        }
        root.addView(ui.button("Save", true) {
            val row = JSONObject()
            // On edit, the record's id and version go into the saved row; a new record has
            // neither.
            if (record != null) row.put("id", record.getString("id")).put("version", record.getLong("version"))
            values.forEach { (field, view) ->
                val value: Any? = when (view) {
                    is CheckBox -> view.isChecked
                    is Spinner -> field.options[view.selectedItemPosition].value
                    else -> (view as EditText).text.toString()
                }
                // The first invalid field marks its error (on text inputs) and throws, so nothing
                // is saved.
                NativeCatalogue.validate(field, value)?.let { message ->
                    if (view is EditText) view.error = message
                    error(message)
                }
                row.put(field.key, value)
            }
            // A product saved as active that was not active before must fit the plan's active products.
            if (module.table == "inventory_items" && row.getBoolean("active") && record?.optBoolean("active") != true) {
                val limits = limits()
                withinPlan(limits, limits.activeProducts, store.branches().objects().sumOf { branch ->
                    store.stockBranchProducts(branch.getString("id")).objects().count { it.optBoolean("active") } }, "Active products")
            }
            store.saveRecord(module.table!!, row)
            ui.clearDraft()
            table(module)
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }
}
