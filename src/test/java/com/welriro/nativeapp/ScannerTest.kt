package com.welriro.nativeapp

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The camera scanner filling the product form's Barcode field, with CameraX running on StandInCameraX. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private fun render(text: String, format: BarcodeFormat, width: Int, height: Int): ByteArray {
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        // Bytes are row-major: index it maps to column it % width and row it / width, so with
        // width 480 index 481 is column 1, row 1. Set modules get one value and clear ones the
        // other, giving width * height bytes.
        return ByteArray(width * height) { if (matrix[it % width, it / width]) 0x10 else 0xF0.toByte() }
    }

    /** Runs the scanner the form started until it finishes (or [act] stops early) and hands its result back. */
    private fun scan(app: Driver, field: EditText, act: (Activity) -> Unit) {
        app.tap("Scan barcode")
        // The tap only records the intent, so the scanner activity is built here from that same
        // intent and taken through setup.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(NativeBarcodeScannerActivity::class.java, started.intent).setup().get()
        act(scanner)
        // Delivering the result to the form is what writes the scanned text into the field.
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    /**
     * Depth-first with each parent before its children, so every view in the tree is searched,
     * hidden ones included.
     */
    private fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Clicks the first button whose text equals the label exactly, and throws if there is none.
     */
    private fun Activity.tap(label: String) = views(window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()

    private fun Activity.waitFor(done: () -> Boolean) {
        // Fails through the assertion after 20 seconds of wall time. Each pass advances the main
        // looper's clock by 40 ms and sleeps 10 ms, so work on other threads can post back.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(10)
        }
    }

    @Test
    fun scansEan13AndQrIntoTheProductFormWithLightAndFocusAndCancels() {
        val camera = StandInCameraX().also { ProcessCameraProvider.configureInstance(it.config()) }
        val app = Driver()
        app.createBusiness()
        app.tap("Products & stock")
        app.tap("Add")
        val barcode = app.field<EditText>("Barcode")
        // Grants the permission before scanning starts, so the scanner already holds camera
        // permission when it opens.
        shadowOf(app.activity.application).grantPermissions(CAMERA)

        scan(app, barcode) { scanner ->
            scanner.tap("Start camera")
            // Waits until the light button is actually shown before tapping it.
            scanner.waitFor { views(scanner.window.decorView).any { it is Button && it.text == "Turn light on" && it.isShown } }
            scanner.tap("Turn light on")
            scanner.waitFor { camera.torch }
            val preview = views(scanner.window.decorView).filterIsInstance<PreviewView>().single()
            // A single ACTION_UP at (40, 60) on the preview must produce exactly one focus
            // request.
            preview.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40f, 60f, 0))
            assertEquals(1, camera.focusRequests.size)
            camera.show(480, 200, render("4006381333931", BarcodeFormat.EAN_13, 480, 200))
            scanner.waitFor { scanner.isFinishing }
        }
        assertEquals("4006381333931", barcode.text.toString())

        scan(app, barcode) { scanner ->
            camera.show(300, 300, render("SKU-000123", BarcodeFormat.QR_CODE, 300, 300))
            scanner.tap("Start camera")
            scanner.waitFor { scanner.isFinishing }
            assertEquals("QR_CODE", shadowOf(scanner).resultIntent.getStringExtra(NativeBarcodeScannerActivity.EXTRA_SYMBOLOGY))
        }
        assertEquals("SKU-000123", barcode.text.toString())

        // Cancelling must leave the previous scan's value in the field.
        scan(app, barcode) { scanner -> scanner.tap("Cancel scan") }
        assertEquals("SKU-000123", barcode.text.toString())
    }
}
