/*
 * Keeps a product spinner from silently dropping unsaved product edits. On a user selection, the
 * listener snaps the spinner back to the bound position. It then either switches at once or first
 * asks in a dialog, when the draft guard reports changes. Shared refs tie it to the screen:
 * binding mutes callbacks caused by programmatic selection, boundPosition is the product on show,
 * and selectionPending stops a second dialog from opening. The switch rebinds the form through
 * bindProduct and then resets the baseline. It does this only if the screen generation is
 * unchanged, the screen is not busy and the body is still attached.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ProductChoiceListener(
    private val binding: Ref.BooleanRef,
    private val boundPosition: Ref.IntRef,
    private val choice: Spinner,
    private val selectionPending: Ref.BooleanRef,
    private val screen: NativeRestaurantScreen,
    private val productDraft: Ref.ObjectRef<NativeDraftGuard?>,
    private val body: LinearLayout,
    private val products: List<JSONObject>,
    private val category: EditText,
    private val station: Spinner,
    private val stations: List<String>,
    private val available: CheckBox,
    private val groupArea: LinearLayout,
    private val groupRows: MutableList<Triple<EditText, CheckBox, EditText>>,
    private val addGroupButton: Button,
    private val errors: TextView,
    private val productArea: LinearLayout,
    private val tables: EditText,
    private val originalTables: String
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Acts only on a user-driven change. It skips callbacks during programmatic binding
            // and callbacks for the already-bound position. It also requires the position to match
            // the spinner's current selection, which filters out stale callbacks.
            if (!binding.element && position != boundPosition.element && position == choice.selectedItemPosition) {
                // Keep the bound product shown until the switch is allowed.
                binding.element = true
                choice.setSelection(boundPosition.element)
                binding.element = false
                // While a dialog is pending or the screen is busy, the selection simply stays
                // reverted.
                if (!selectionPending.element && !screen.busy) {
                    // Captured so that a switch confirmed later from the dialog is dropped if the
                    // screen has since moved to another generation.
                    val selectedGeneration = screen.generation
                    val switchSelection = {
                        if (screen.current(selectedGeneration) &&
                            !screen.busy &&
                            body.isAttachedToWindow
                        ) {
                            // Binding stays true through setSelection and bindProduct, so the
                            // listener is not re-entered while the form is rebuilt.
                            binding.element = true
                            // Updated before setSelection, so the resulting callback sees the
                            // bound position and does nothing.
                            boundPosition.element = position
                            choice.setSelection(position)
                            NativeRestaurantScreen.bindProduct(
                                products,
                                category,
                                station,
                                stations,
                                available,
                                groupArea,
                                groupRows,
                                addGroupButton,
                                errors,
                                productDraft,
                                productArea,
                                screen,
                                position
                            )
                            binding.element = false
                            // Runs only after bindProduct has finished and binding has been
                            // cleared.
                            NativeRestaurantScreen.resetProductBaseline(
                                tables,
                                originalTables,
                                screen,
                                body
                            )
                        }
                    }
                    val current = productDraft.element
                    if (current != null && current.changed()) {
                        // Makes further selections made while the dialog is open revert without
                        // opening another dialog.
                        selectionPending.element = true
                        AlertDialog.Builder(screen.ui.context)
                            .setTitle("Discard unsaved product changes?")
                            .setMessage(
                                "The current product's category, availability and modifiers have not been saved. " +
                                    "Table-name edits will be kept."
                            )
                            .setNegativeButton("Keep editing", null)
                            .setPositiveButton("Discard and switch") { _, _ -> switchSelection() }
                            .setOnDismissListener { selectionPending.element = false }
                            .show()
                    } else {
                        // With no draft guard or no changes, the switch happens immediately.
                        switchSelection()
                    }
                }
            }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Restores the bound product when the selection is cleared, unless the spinner is being
        // set programmatically.
        if (!binding.element) choice.setSelection(boundPosition.element)
    }
}
