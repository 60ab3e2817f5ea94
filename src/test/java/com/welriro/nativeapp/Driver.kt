/*
 * Wraps one MainActivity built through Robolectric and finds views by their visible text, the way
 * a user would, flattening the view tree on every lookup. Each tap drains the main looper before
 * and after the click so the screen reflects it. Labels and buttons match by exact text, and
 * dialogs are read through Robolectric's latest AlertDialog.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Drives MainActivity the way a user does: reads the screen, types into labelled fields, taps buttons. */
class Driver {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun root(): View = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /**
     * Walks the tree depth first with each parent placed before its children, which keeps a label
     * ahead of the field that follows it.
     */
    fun views(view: View = root()): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Only shown, non-editable text counts, so typed values are left out while button labels are
     * included.
     */
    fun texts(): List<String> = views().filterIsInstance<TextView>().filter { it !is EditText && it.isShown }.map { it.text.toString() }

    fun sees(text: String) = texts().any { text in it }

    fun tap(label: String, index: Int = 0) {
        idle()
        // Only exact, visible matches count. The index picks among buttons with the same label, in
        // tree order.
        val buttons = views().filterIsInstance<Button>().filter { it.text.toString() == label && it.isShown }
        assertTrue("No button '$label' in ${texts()}", buttons.size > index)
        buttons[index].performClick()
        idle()
    }

    /** The field that follows the label text. */
    fun <T : View> field(label: String): T {
        val all = views()
        // Buttons are excluded so that a button whose label equals the field label is not taken as
        // the label.
        val at = all.indexOfFirst { it is TextView && it !is EditText && it !is Button && it.text.toString() == label }
        assertTrue("No field '$label' in ${texts()}", at >= 0)
        // Takes the first EditText or Spinner after the label in walk order, even if it sits
        // further down the page.
        @Suppress("UNCHECKED_CAST")
        return all.drop(at + 1).first { it is EditText || it is Spinner } as T
    }

    fun type(label: String, value: String) = field<EditText>(label).setText(value)

    /** Creates a business from the start page, which signs its owner "thandi" in. */
    fun createBusiness(name: String = "Corner Shop", password: String = "Correct-Horse-42", industry: String? = null) {
        tap("Create a business")
        type("Business name", name)
        industry?.let { choose("Industry", it) }
        type("Owner username", "thandi")
        type("Owner password", password)
        tap("Create business")
    }

    fun choose(label: String, option: String) {
        val spinner = field<Spinner>(label)
        // Throws NoSuchElementException if no adapter item's text equals option.
        val index = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == option }
        spinner.setSelection(index)
    }

    /** The message of the dialog now showing, which is then dismissed. */
    fun dialog(): String? {
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: return null
        if (!dialog.isShowing) return null
        val message = org.robolectric.Shadows.shadowOf(dialog).message?.toString()
        // Dismissing the dialog makes a later call return null instead of reading the same dialog
        // twice.
        dialog.dismiss()
        return message
    }

    fun idle() = ShadowLooper.idleMainLooper()
}
