/*
 * Uses Robolectric's native graphics mode so that the decor view really draws into the bitmap. The
 * test walks the whole view tree for the text of every TextView, and each distinct industry must
 * have an Explore label among those texts.
 */
package com.welriro.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as a phone opens it and writes a picture of the first screen to target/start.png (the README's start command). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Test
    fun startShowsHomeWithSampleIndustries() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val texts = texts(root)
        // Only one Explore label is expected for each distinct option value.
        NativeIndustries.options.distinctBy { it.value }.forEach { assertTrue(texts.toString(), "Explore ${it.label}" in texts) }
        val view = activity.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, which a view that has not been laid
        // out can report, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Button and EditText extend TextView, so their labels are collected too; views of any other
     * kind contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
