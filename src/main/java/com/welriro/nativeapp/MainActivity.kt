package com.welriro.nativeapp

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var ui: NativeUi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = NativeUi(this)
        home()
    }

    private fun home() {
        val root = ui.column(20).apply { setBackgroundColor(ui.background) }
        root.addView(ui.heading("Sample businesses"))
        root.addView(NativeSampleScreen(ui).choices { industry -> sample(industry) })
        show(ui.scroll(root))
    }

    /**
     * Opening a sample needs the local business store, which this build does not have yet.
     */
    private fun sample(industry: String) {
        val root = ui.column(20).apply { setBackgroundColor(ui.background) }
        root.addView(ui.button("‹ Back") { home() })
        ui.notice(root, "The $industry sample needs the local business store, which is not available yet.", true)
        show(ui.scroll(root))
    }

    fun show(view: View) = setContentView(view)
}
