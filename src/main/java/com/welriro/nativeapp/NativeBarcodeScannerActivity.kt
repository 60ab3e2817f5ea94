/*
 * Runs a barcode scan screen that shows a CameraX preview, decodes throttled luma frames on one
 * background thread, and returns the decoded value and symbology as an activity result, or a
 * cancel reason. Each camera start takes a token from NativeScanSession and keeps it in
 * activeToken. Every async callback (provider future, analyzer, camera state, torch) checks
 * current(token) before touching state, so work from an earlier start is dropped. The camera
 * starts only after the user taps Start camera, while the activity is resumed and permission is
 * granted. stopCamera is the single teardown path.
 */
package com.welriro.nativeapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class NativeBarcodeScannerActivity : AppCompatActivity() {
  companion object {
    /**
     * Keys for the result Intent: value and symbology on success, cancel reason on cancellation.
     */
    const val EXTRA_VALUE = "ivb.scan.value"
    const val EXTRA_SYMBOLOGY = "ivb.scan.symbology"
    const val EXTRA_CANCEL_REASON = "ivb.scan.cancel_reason"
    private const val CAMERA_PERMISSION_REQUEST = 7123
  }

  private val session = NativeScanSession()
  /**
   * A single thread makes analyze calls run one at a time, so lastFrameAt and decoder are only
   * touched from this thread.
   */
  private val analyzerExecutor = Executors.newSingleThreadExecutor()
  private val decoder = NativeBarcodeDecoder()

  private lateinit var ui: NativeUi
  private lateinit var previewView: PreviewView
  private lateinit var status: TextView
  private lateinit var cameraButton: Button
  private lateinit var torchButton: Button

  private var provider: ProcessCameraProvider? = null
  private var preview: Preview? = null
  private var analysis: ImageAnalysis? = null
  private var camera: androidx.camera.core.Camera? = null
  /**
   * Non-null while a start is pending or bound; startCamera refuses to run again until stopCamera
   * clears it.
   */
  private var activeToken: Long? = null
  /**
   * True once the user asked for the camera; saved across recreation and cleared on denial,
   * failure or cancel so onResume does not restart on its own.
   */
  private var requested = false
  private var resumed = false
  private var torch = false
  private var lastFrameAt = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Any finish that does not go through a success or cancelScan still reports RESULT_CANCELED,
    // without extras.
    setResult(RESULT_CANCELED)
    // After recreation, for example rotation, onResume restarts the camera if it had been
    // requested.
    requested = savedInstanceState?.getBoolean("cameraRequested") == true
    ui = NativeUi(this)
    val root = ui.column(16).apply { setBackgroundColor(ui.background) }
    root.addView(ui.text("Scan a product", 23f, bold = true))
    root.addView(ui.text("Keep one barcode in view. EAN, UPC, Code 128 and QR are read on this device.", 13f, false, ui.muted))

    previewView = PreviewView(this).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FIT_CENTER
      contentDescription = "Live barcode camera preview"
      setBackgroundColor(Color.BLACK)
    }
    root.addView(
      previewView,
      LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
        topMargin = ui.dp(8)
        bottomMargin = ui.dp(8)
      },
    )

    status = ui.text("Start the camera to scan, or cancel to enter the barcode yourself.", 14f).apply {
      // Status changes are announced by accessibility services without taking focus.
      accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    root.addView(status)
    cameraButton = ui.button("Start camera", primary = true) {
      // Set before startCamera because its guard needs it; when permission is missing,
      // onRequestPermissionsResult continues the start.
      requested = true
      if (hasCameraPermission()) {
        startCamera()
      } else {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
      }
    }
    root.addView(cameraButton)
    torchButton = ui.button("Turn light on") { toggleTorch() }.apply { visibility = View.GONE }
    root.addView(torchButton)
    root.addView(ui.button("Cancel scan") { cancelScan("user_cancelled") })
    setContentView(root)

    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowCompat.getInsetsController(window, root)?.isAppearanceLightStatusBars = !ui.dark
    // Edge-to-edge layout: base padding plus system bar and cutout insets, e.g. a 24 px status bar
    // gives top padding dp(12) + 24.
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
      val bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
      )
      view.setPadding(ui.dp(16) + bars.left, ui.dp(12) + bars.top, ui.dp(16) + bars.right, ui.dp(12) + bars.bottom)
      insets
    }
    ViewCompat.requestApplyInsets(root)
    // Back goes through cancelScan so the result carries a reason.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() = cancelScan("user_cancelled")
    })
    // Tap-to-focus on the preview.
    previewView.setOnTouchListener { view, event ->
      if (event.action == MotionEvent.ACTION_UP) {
        // The listener consumes every event, so performClick keeps click accessibility; taps
        // before a camera is bound are ignored.
        view.performClick()
        val activeCamera = camera ?: return@setOnTouchListener true
        val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
        // Only exceptions thrown while starting the action are swallowed; the focus outcome is not
        // checked, and metering resets after 3 seconds.
        runCatching {
          activeCamera.cameraControl.startFocusAndMetering(
            FocusMeteringAction.Builder(point)
              .setAutoCancelDuration(3, TimeUnit.SECONDS)
              .build(),
          )
        }
      }
      true
    }
  }

  override fun onResume() {
    super.onResume()
    resumed = true
    // startCamera repeats all its own checks, so calling it here is harmless when a start is
    // already active.
    if (requested && hasCameraPermission()) {
      startCamera()
    }
  }

  override fun onPause() {
    // Cleared first so current() fails for any callback still in flight before teardown.
    resumed = false
    session.pause()
    stopCamera()
    super.onPause()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean("cameraRequested", requested)
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    session.cancel()
    stopCamera()
    // shutdown accepts no new tasks but lets an analyze already queued run to completion.
    analyzerExecutor.shutdown()
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Ignore other request codes and results arriving while the activity is going away.
    if (requestCode != CAMERA_PERMISSION_REQUEST || isFinishing || isDestroyed) return
    if (hasCameraPermission()) {
      // When granted while paused, requested stays true and onResume starts the camera.
      if (resumed && requested) startCamera()
    } else {
      requested = false
      status.text = "Camera access was not allowed. You can retry, allow Camera in Android app settings, or cancel and type the barcode."
      cameraButton.text = "Try camera again"
      cameraButton.visibility = View.VISIBLE
    }
  }

  private fun hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  private fun startCamera() {
    // Guard that makes startCamera idempotent: it returns unless resumed, requested, permitted,
    // not finishing, and no start already holds a token.
    if (!resumed || !requested || activeToken != null || isFinishing || isDestroyed || !hasCameraPermission()) return
    val token = session.resume()
    activeToken = token
    status.text = "Starting camera…"
    cameraButton.visibility = View.GONE

    // getInstance can throw synchronously, which is handled like any later failure.
    val future = try {
      ProcessCameraProvider.getInstance(applicationContext)
    } catch (_: Exception) {
      failCamera(token)
      return
    }
    future.addListener({
      try {
        // The activity may have paused or cancelled before the provider was ready; a stale token
        // ends the callback.
        if (!current(token)) return@addListener
        val boundProvider = future.get()
        provider = boundProvider
        // Prefers the back camera, falls back to the front; with neither, the throw reaches the
        // catch and failCamera.
        val selector = when {
          boundProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) -> CameraSelector.DEFAULT_BACK_CAMERA
          boundProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) -> CameraSelector.DEFAULT_FRONT_CAMERA
          else -> throw IllegalStateException("No camera")
        }
        val previewUseCase = Preview.Builder().build().also {
          it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // Keeping only the latest frame lets slow decoding drop frames instead of queueing them;
        // 1280x720 is only a target size.
        val analysisUseCase = ImageAnalysis.Builder()
          .setTargetResolution(Size(1280, 720))
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
        preview = previewUseCase
        analysis = analysisUseCase
        // The analyzer captures this start's token, so frames from it are rejected once a later
        // start or stop replaces it.
        analysisUseCase.setAnalyzer(analyzerExecutor) { frame -> analyze(frame, token) }
        camera = boundProvider.bindToLifecycle(this, selector, previewUseCase, analysisUseCase)
        status.text = "Aim at one barcode. Tap the preview to focus."
        torchButton.visibility = if (camera?.cameraInfo?.hasFlashUnit() == true) View.VISIBLE else View.GONE
        torchButton.text = "Turn light on"
        // Camera errors after binding are routed to failCamera, but only while this token is
        // current.
        camera?.cameraInfo?.cameraState?.observe(this) { state ->
          if (current(token) && state.error != null) failCamera(token)
        }
      } catch (_: Exception) {
        failCamera(token)
      }
    }, ContextCompat.getMainExecutor(this))
  }

  private fun analyze(image: ImageProxy, token: Long) {
    // Declared outside try so finally can clear it on every path.
    var frame: NativeLumaFrame? = null
    try {
      if (!session.isActive(token)) return
      // Decode at most one frame every 120 ms.
      val now = SystemClock.elapsedRealtime()
      // Throttle: with frames at 0, 33, 66, 100 and 133 ms, only 0 and 133 are decoded. The
      // initial 0 lets the first frame through.
      if (now - lastFrameAt < 120L) return
      lastFrameAt = now
      // With ImageAnalysis's default YUV_420_888 format, plane 0 holds luma, which is all the
      // decoder receives along with the crop rectangle.
      val plane = image.planes.firstOrNull() ?: return
      frame = NativeLumaFrame.fromYPlane(
        buffer = plane.buffer,
        width = image.width,
        height = image.height,
        rowStride = plane.rowStride,
        pixelStride = plane.pixelStride,
        cropLeft = image.cropRect.left,
        cropTop = image.cropRect.top,
        cropRight = image.cropRect.right,
        cropBottom = image.cropRect.bottom,
      )
      // A null result means no barcode in this frame; finally still releases it.
      val result = decoder.decode(frame, image.imageInfo.rotationDegrees) ?: return
      runOnUiThread {
        // Rechecked on the UI thread because the activity may have paused since decoding; the
        // result is delivered only when session.accept(token) also returns true.
        if (!current(token) || !session.accept(token)) return@runOnUiThread
        stopCamera()
        setResult(RESULT_OK, Intent()
          .putExtra(EXTRA_VALUE, result.value)
          .putExtra(EXTRA_SYMBOLOGY, result.symbology))
        finish()
      }
    } catch (_: IllegalArgumentException) {
      // Conversion or decode errors fail the camera on the UI thread, since failCamera updates
      // views.
      runOnUiThread { if (current(token)) failCamera(token) }
    } catch (_: Exception) {
      runOnUiThread { if (current(token)) failCamera(token) }
    } finally {
      frame?.clear()
      // CameraX delivers no further frames until each ImageProxy is closed, so this runs on every
      // exit path.
      image.close()
    }
  }

  /**
   * A token counts only while the activity is resumed, not finishing or destroyed, and the session
   * still reports it active.
   */
  private fun current(token: Long) = resumed && !isFinishing && !isDestroyed && session.isActive(token)

  private fun failCamera(token: Long) {
    // Stale tokens are ignored so an old start cannot tear down a newer one; clearing requested
    // stops onResume from retrying automatically.
    if (!current(token)) return
    session.pause()
    stopCamera()
    requested = false
    status.text = "The camera could not start or read this device's frames. Retry, or cancel and enter the barcode yourself."
    cameraButton.text = "Retry camera"
    cameraButton.visibility = View.VISIBLE
  }

  private fun toggleTorch() {
    val activeCamera = camera ?: return
    val token = activeToken ?: return
    if (!current(token) || !activeCamera.cameraInfo.hasFlashUnit()) return
    // torch changes only after the future succeeds, and the button is disabled meanwhile so
    // requests cannot overlap.
    val requestedTorch = !torch
    val future = runCatching { activeCamera.cameraControl.enableTorch(requestedTorch) }.getOrNull() ?: return
    torchButton.isEnabled = false
    future.addListener({
      // If the start was replaced meanwhile, the button keeps the state stopCamera gave it.
      if (current(token)) {
        torchButton.isEnabled = true
        future.runCatching { get() }
          .onSuccess {
            torch = requestedTorch
            torchButton.text = if (torch) "Turn light off" else "Turn light on"
          }
          .onFailure { status.text = "The camera light is unavailable. Scanning can continue." }
      }
    }, ContextCompat.getMainExecutor(this))
  }

  private fun stopCamera() {
    // Clearing the token first invalidates the current start so a later startCamera can proceed.
    activeToken = null
    // Removing observers keeps errors from the released camera out of failCamera.
    camera?.cameraInfo?.cameraState?.removeObservers(this)
    runCatching { camera?.cameraControl?.enableTorch(false) }
    analysis?.clearAnalyzer()
    // Unbinds only this activity's own use cases, and skips the call when none are bound.
    listOfNotNull(preview, analysis).takeIf { it.isNotEmpty() }?.let { runCatching { provider?.unbind(*it.toTypedArray()) } }
    camera = null; preview = null; analysis = null; torch = false
    // Guards the case where teardown runs before onCreate created the views.
    if (::torchButton.isInitialized) {
      torchButton.visibility = View.GONE; torchButton.isEnabled = true
    }
  }

  private fun cancelScan(reason: String) {
    // Continues only when session.cancel() returns true; otherwise it returns without changing the
    // result.
    if (!session.cancel()) return
    requested = false
    stopCamera()
    setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_CANCEL_REASON, reason))
    finish()
  }
}
