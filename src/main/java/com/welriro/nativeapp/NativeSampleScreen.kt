/*
 * Builds the three sample-business views: a picker with one card per industry, a control panel
 * shown inside a sample, and a notice for actions that samples block. Each view is a new column
 * from NativeUi. All navigation goes back through the callbacks the caller supplies.
 */
package com.welriro.nativeapp

import android.view.View
import org.json.JSONObject

class NativeSampleScreen(private val ui: NativeUi) {
    companion object {
        const val BANNER = "SAMPLE · Practice data only"
        const val NO_EXTERNAL_ACTION = "No connection, upload, export or real payment was started."
    }
    fun choices(open: (String) -> Unit): View = ui.column().apply {
        ui.notice(this, "Try the native tools with separate, fictional business records. No account creation, payment or trial is needed. Only the sample you choose is prepared.")
        ui.notice(this, "Changes stay in the selected sample. Your real businesses are not changed. Sample connections and exports are disabled.")
        // Options that share a value would open the same sample, so only the first of each gets a
        // card, and open receives the value rather than the label.
        NativeIndustries.options.distinctBy { it.value }.forEach { option ->
            val box = ui.card(this, option.label)
            box.addView(ui.button("Explore ${option.label}", true) { open(option.value) })
        }
    }

    /**
     * Reads owner_password and a roles array from status, and username and role from session. A
     * missing key makes the JSON getters throw before any view is returned.
     */
    fun controls(status: JSONObject, session: JSONObject, choose: () -> Unit, switchRole: (String) -> Unit, reset: () -> Unit, exit: () -> Unit): View = ui.column().apply {
        ui.notice(this, "This is a fictional sample business. Local transactions are recorded only in its isolated sample data; no subscription or real payment is created.", true)
        ui.card(this, "Current sample role", "${session.getString("username")} · ${session.getString("role")}")
        val access = ui.card(this, "Sample owner access")
        access.addView(ui.text("For owner-password confirmations and the sample Privacy Vault, use this public sample password:", 15f))
        val password = status.getString("owner_password")
        // Made selectable so the shown password can be copied into confirmation prompts.
        access.addView(ui.text(password, 17f, true).apply { setTextIsSelectable(true) })
        access.addView(ui.text("This password applies only to the sample. Never use it for a real business.", 14f))
        val roles = status.getJSONArray("roles")
        // Adds one button per role entry, in array order. An empty array leaves only the three
        // navigation buttons below.
        for (index in 0 until roles.length()) {
            val role = roles.getJSONObject(index)
            val name = role.getString("role")
            addView(ui.button("Use sample $name") { switchRole(name) })
        }
        ui.notice(this, "Role changes sign in as a real sample staff account. Each role keeps its normal permissions; the role label does not grant extra access.")
        addView(ui.button("Choose another sample business") { choose() })
        addView(ui.button("Reset this sample business") { reset() })
        addView(ui.button("Leave sample businesses") { exit() })
    }

    /**
     * The action text starts the first sentence, and detail follows as plain text. The highlighted
     * button calls back.
     */
    fun boundary(action: String, detail: String, back: () -> Unit): View = ui.column().apply {
        ui.notice(this, "$action is unavailable in a sample business.", true)
        ui.notice(this, NO_EXTERNAL_ACTION)
        addView(ui.text(detail, 16f))
        addView(ui.button("Back to sample controls", true, back))
    }
}
