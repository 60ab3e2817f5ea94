package com.welriro.nativeapp

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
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
    val executor: ExecutorService = Executors.newCachedThreadPool()
    var current: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = NativeUi(this)
        store = NativeStore(this)
        licence = NativeLicenseRepository(this, { store.session() }, store::isSampleProfile)
        entitlements = NativeSampleEntitlements(store, licence)
        start()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    fun show(view: View) {
        setContentView(view)
    }

    private fun page(title: String, back: (() -> Unit)?): LinearLayout = ui.column(20).apply {
        setBackgroundColor(ui.background)
        ui.clearDraft()
        current = this
        if (back != null) addView(ui.button("‹ Back") { ui.navigate(back) })
        addView(ui.heading(title))
    }

    fun start() {
        if (store.session() != null) return menu()
        val root = page("Native business", null)
        if (store.profiles().length() > 0) root.addView(ui.button("Sign in to a business", true) { signInForm() })
        root.addView(ui.button("Create a business") { createForm() })
        root.addView(ui.heading("Explore a sample"))
        root.addView(NativeSampleScreen(ui).choices { industry -> openSample(industry) })
        show(ui.scroll(root))
    }

    private fun signInForm(profileId: String? = null) {
        val root = page("Sign in", ::start)
        val profiles = store.profiles().let { all -> (0 until all.length()).map(all::getJSONObject) }
            .filter { !store.isSampleProfile(it.getString("id")) }
        val business = ui.select(root, "Business", profiles.map { it.getString("name") })
        profiles.indexOfFirst { it.getString("id") == profileId }.takeIf { it >= 0 }?.let(business::setSelection)
        val username = ui.input(root, "Username")
        val password = ui.input(root, "Password", type = "password")
        root.addView(ui.button("Sign in", true) {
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
        store.createBusiness("Sample ${NativeSampleData.industries.first { it.value == industry }.label}", industry, "owner", NativeSampleData.PASSWORD.toCharArray(), sample = true)
        NativeSampleData.seed(store, industry)
        opened()
    }

    private fun opened() {
        ui.clearDraft()
        menu()
    }

    private fun allowed(action: String) = runCatching { DomainRules.requirePermission(store.session()!!.getString("role"), action) }.isSuccess

    fun menu() {
        val session = store.session() ?: return start()
        val root = page(session.getString("business_name"), null)
        root.addView(ui.label("${session.getString("username")} · ${session.getString("role")} · ${session.getString("branch_name")}"))
        if (store.isSampleProfile(session.getString("profile_id"))) root.addView(ui.text(NativeSampleScreen.BANNER, 14f, true))
        NativeCatalogue.coreTables.filter { allowed(it.id) }.forEach { module ->
            root.addView(ui.button(module.title) { table(module) })
        }
        if (store.branches().length() > 1) root.addView(ui.button("Choose branch") { branchForm() })
        root.addView(ui.button("Sign out") { signOut() })
        show(ui.scroll(root))
    }

    private fun signOut() {
        store.signOut()
        start()
    }

    private fun branchForm() {
        val root = page("Choose branch", ::menu)
        val branches = store.branches().let { all -> (0 until all.length()).map(all::getJSONObject) }
        branches.forEach { branch ->
            root.addView(ui.button(branch.getString("name")) {
                store.selectBranch(branch.getString("id"))
                menu()
            })
        }
        show(ui.scroll(root))
    }

    private fun table(module: NativeModule) {
        val root = page(module.title, ::menu)
        root.addView(ui.button("Add", true) { form(module, null) })
        val rows = store.records(module.table!!)
        if (rows.length() == 0) ui.notice(root, "No records yet.")
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            val card = ui.card(root, row.optString("name"), module.fields.filter { it.key != "name" && row.has(it.key) && row.optString(it.key).isNotEmpty() }
                .joinToString(" · ") { "${it.label}: ${row.get(it.key)}" })
            card.addView(ui.button("Edit") { form(module, row) })
        }
        show(ui.scroll(root))
    }

    private fun form(module: NativeModule, record: JSONObject?) {
        val root = page(if (record == null) "Add to ${module.title}" else "Edit ${record.optString("name")}", { table(module) })
        val values = module.fields.filter { !it.readOnly }.associateWith { field ->
            val value = record?.opt(field.key) ?: field.defaultValue
            when (field.type) {
                "checkbox" -> CheckBox(this).apply { text = field.label; isChecked = value as? Boolean ?: false; root.addView(this) }
                "select" -> ui.select(root, field.label, field.options.map { it.label }).apply {
                    field.options.indexOfFirst { it.value == value?.toString() }.takeIf { it >= 0 }?.let(::setSelection)
                }
                else -> ui.input(root, field.label + if (field.required) " *" else "", value?.toString().orEmpty(),
                    when (field.type) { "number" -> if (field.step == "1") "number" else "quantity"; "tel" -> "phone"; "textarea" -> "text"; else -> field.type },
                    field.type == "textarea")
            }
        }
        root.addView(ui.button("Save", true) {
            val row = JSONObject()
            if (record != null) row.put("id", record.getString("id")).put("version", record.getLong("version"))
            values.forEach { (field, view) ->
                val value: Any? = when (view) {
                    is CheckBox -> view.isChecked
                    is Spinner -> field.options[view.selectedItemPosition].value
                    else -> (view as EditText).text.toString()
                }
                NativeCatalogue.validate(field, value)?.let { message ->
                    if (view is EditText) view.error = message
                    error(message)
                }
                row.put(field.key, value)
            }
            store.saveRecord(module.table!!, row)
            ui.clearDraft()
            table(module)
        })
        ui.protectDraft(root)
        show(ui.scroll(root))
    }
}
