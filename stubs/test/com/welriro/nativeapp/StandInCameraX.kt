// Stands in for the phone's camera as CameraX sees it (Robolectric has no camera HAL and CameraX's own
// camera-testing package is not served): a CameraXConfig with one back camera (sensor turned 90°, with a
// flash unit) whose bound ImageAnalysis receives YUV_420_888 frames, 30 a second while the camera is open,
// of the scene put in front of it with show(). Torch and focus requests change its state for reading back.
package com.welriro.nativeapp

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.TorchState
import androidx.camera.core.UseCase
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ZoomState
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class StandInCameraX {
    @Volatile var torch = false
        private set
    /** Focus-and-metering requests, newest last. */
    val focusRequests = java.util.concurrent.CopyOnWriteArrayList<FocusMeteringAction>()
    /** Luma image (row-major, one byte a pixel) held in front of the camera, centred on white paper. */
    @Volatile private var scene: Triple<Int, Int, ByteArray>? = null
    @Volatile private var reader: FrameReader? = null
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-camera").apply { isDaemon = true } }
    private var streaming: ScheduledFuture<*>? = null
    private val sensorOrientation = 90
    private val resolutions = listOf(Size(1280, 720), Size(640, 480))

    fun show(width: Int, height: Int, luma: ByteArray) { scene = Triple(width, height, luma) }

    fun config(): CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, _, _, _, _, _ -> factory }
        .setDeviceSurfaceManagerProvider { _, _, _ -> surfaces }
        .setUseCaseConfigFactoryProvider { defaults }
        .build()

    /** One frame of the scene as the sensor captures it: the Y plane with padded rows, U and V flat grey. */
    private fun capture(target: FrameReader) {
        val (sw, sh, luma) = scene ?: return
        val width = target.getWidth()
        val height = target.getHeight()
        val stride = width + 64
        val y = ByteArray(stride * height) { 0xEB.toByte() }
        val left = (width - sw) / 2
        val top = (height - sh) / 2
        for (row in 0 until sh) for (col in 0 until sw) {
            val x = left + col
            val yy = top + row
            if (x in 0 until width && yy in 0 until height) y[yy * stride + x] = luma[row * sw + col]
        }
        val chroma = ByteArray(stride / 2 * (height / 2)) { 0x80.toByte() }
        target.offer(arrayOf(plane(y, stride, 1), plane(chroma, stride / 2, 1), plane(chroma.copyOf(), stride / 2, 1)))
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private inner class Frame(private val owner: FrameReader, private val planes: Array<ImageProxy.PlaneProxy>, timestamp: Long) : ImageProxy {
        private var crop = Rect(0, 0, owner.getWidth(), owner.getHeight())
        private var closed = false
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = timestamp
            override fun getRotationDegrees() = sensorOrientation
            override fun populateExifData(exifBuilder: ExifData.Builder) { exifBuilder.setOrientationDegrees(sensorOrientation) }
        }
        override fun close() { if (!closed) { closed = true; owner.released() } }
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, owner.getWidth(), owner.getHeight()) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = owner.getHeight()
        override fun getWidth() = owner.getWidth()
        override fun getPlanes() = planes
        override fun getImageInfo() = info
        /**
         * Gives null, unlike CameraX's ImageProxy over an ImageReader, which hands back the
         * android.media.Image behind the frame; code that reads the Image instead of the planes
         * gets nothing from this camera.
         */
        override fun getImage(): android.media.Image? = null
    }

    /** The analysis output: holds at most maxImages frames at a time, as an ImageReader does. */
    private inner class FrameReader(private val w: Int, private val h: Int, private val format: Int, private val max: Int) : ImageReaderProxy {
        private val queued = ArrayDeque<Frame>()
        private var outstanding = 0
        private var listener: Pair<ImageReaderProxy.OnImageAvailableListener, Executor>? = null
        /**
         * Nothing ever draws into this surface. Frames arrive only from capture() on the clock,
         * unlike CameraX's ImageReader proxy, whose surface the camera session fills.
         */
        private val output = Surface(SurfaceTexture(0))

        fun offer(planes: Array<ImageProxy.PlaneProxy>) {
            val notify = synchronized(this) {
                if (outstanding >= max) return
                outstanding++
                queued.addLast(Frame(this, planes, System.nanoTime()))
                listener
            }
            notify?.let { (call, executor) -> executor.execute { call.onImageAvailable(this) } }
        }

        @Synchronized fun released() { outstanding-- }
        override fun acquireLatestImage(): ImageProxy? {
            val (latest, older) = synchronized(this) { queued.removeLastOrNull() to queued.toList().also { queued.clear() } }
            older.forEach { it.close() }
            return latest
        }
        @Synchronized override fun acquireNextImage(): ImageProxy? = queued.removeFirstOrNull()
        override fun close() {
            if (reader === this) reader = null
            synchronized(this) { queued.toList().also { queued.clear() } }.forEach { it.close() }
            output.release()
        }
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getImageFormat() = format
        override fun getMaxImages() = max
        override fun getSurface() = output
        @Synchronized override fun setOnImageAvailableListener(listener: ImageReaderProxy.OnImageAvailableListener, executor: Executor) { this.listener = listener to executor }
        @Synchronized override fun clearOnImageAvailableListener() { listener = null }
    }

    private val reportedState = MutableLiveData(CameraState.create(CameraState.Type.CLOSED))
    private val torchState = MutableLiveData(TorchState.OFF)

    private val info = object : CameraInfoInternal {
        override fun getCameraId() = "0"
        override fun getLensFacing() = CameraSelector.LENS_FACING_BACK
        override fun getSensorRotationDegrees() = sensorOrientation
        override fun getSensorRotationDegrees(relativeRotation: Int) = (sensorOrientation - relativeRotation * 90 + 360) % 360
        override fun hasFlashUnit() = true
        override fun getTorchState(): LiveData<Int> = torchState
        override fun getZoomState(): LiveData<ZoomState> = MutableLiveData(object : ZoomState {
            override fun getZoomRatio() = 1f
            override fun getMaxZoomRatio() = 1f
            override fun getMinZoomRatio() = 1f
            override fun getLinearZoom() = 0f
        })
        override fun getExposureState() = object : ExposureState {
            override fun getExposureCompensationIndex() = 0
            override fun getExposureCompensationRange() = Range(0, 0)
            override fun getExposureCompensationStep(): Rational = Rational.ZERO
            override fun isExposureCompensationSupported() = false
        }
        override fun getCameraState(): LiveData<CameraState> = reportedState
        override fun getImplementationType() = CameraInfo.IMPLEMENTATION_TYPE_FAKE
        override fun isFocusMeteringSupported(action: FocusMeteringAction) = true
        // Returns this info object, not the camera2 CameraCharacteristics that CameraX's camera2
        // layer returns, so a cast to CameraCharacteristics fails here.
        override fun getCameraCharacteristics(): Any = this
        override fun getPhysicalCameraCharacteristics(physicalCameraId: String): Any? = null
        // The callback is dropped and never called, whereas CameraX's camera2 layer calls it for
        // the captures of the session.
        override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
        override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
        override fun getCameraQuirks() = Quirks(emptyList())
        override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
        override fun getTimebase() = Timebase.UPTIME
        override fun getSupportedOutputFormats() = setOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
        override fun getSupportedResolutions(format: Int) = resolutions
        override fun getSupportedHighResolutions(format: Int) = emptyList<Size>()
        override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
        override fun isHighSpeedSupported() = false
        override fun getSupportedHighSpeedFrameRateRanges() = emptySet<Range<Int>>()
        override fun getSupportedHighSpeedFrameRateRangesFor(size: Size) = emptySet<Range<Int>>()
        override fun getSupportedHighSpeedResolutions() = emptyList<Size>()
        override fun getSupportedHighSpeedResolutionsFor(fpsRange: Range<Int>) = emptyList<Size>()
        override fun getSensorRect() = Rect(0, 0, 1280, 720)
        override fun isPreviewStabilizationSupported() = false
        override fun isVideoStabilizationSupported() = false
    }

    private val control = object : CameraControlInternal {
        private var flashMode = 0
        private var interop: Config = MutableOptionsBundle.create()
        // Always succeeds and sets the torch, even while the camera is closed; CameraX's camera2
        // control fails the request with an OperationCanceledException when the camera is not
        // active.
        override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
            this@StandInCameraX.torch = torch
            torchState.postValue(if (torch) TorchState.ON else TorchState.OFF)
            return Futures.immediateFuture(null)
        }
        // Records the action and reports a successful focus at once. CameraX's camera2 control
        // fails the request when the camera is not active; otherwise it runs the metering and can
        // report failure.
        override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> {
            focusRequests += action
            return Futures.immediateFuture(FocusMeteringResult.create(true))
        }
        override fun cancelFocusAndMetering(): ListenableFuture<Void> = Futures.immediateFuture(null)
        // Zoom requests are accepted and ignored, and the zoom state stays at ratio 1. CameraX
        // applies the ratio and fails a ratio outside the minimum to maximum range.
        override fun setZoomRatio(ratio: Float): ListenableFuture<Void> = Futures.immediateFuture(null)
        override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> = Futures.immediateFuture(null)
        // Ignores the index and answers 0. With exposure compensation reported as unsupported,
        // CameraX's camera2 control would fail the request with an IllegalArgumentException
        // instead.
        override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = Futures.immediateFuture(0)
        override fun getFlashMode() = flashMode
        override fun setFlashMode(flashMode: Int) { this.flashMode = flashMode }
        override fun addZslConfig(sessionConfigBuilder: SessionConfig.Builder) {}
        override fun clearZslConfig() {}
        override fun setZslDisabledByUserCaseConfig(disabled: Boolean) {}
        override fun isZslDisabledByByUserCaseConfig() = true
        // Every still capture fails, so ImageCapture cannot take a picture with this camera,
        // unlike CameraX's camera2 control, which submits the requests to the device.
        override fun submitStillCaptureRequests(captureConfigs: List<CaptureConfig>, captureMode: Int, flashType: Int): ListenableFuture<List<Void>> =
            Futures.immediateFailedFuture(UnsupportedOperationException("No still capture"))
        override fun getSessionConfig(): SessionConfig = SessionConfig.defaultEmptySessionConfig()
        override fun addInteropConfig(config: Config) { interop = config }
        override fun clearInteropConfig() { interop = MutableOptionsBundle.create() }
        override fun getInteropConfig() = interop
    }

    private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }

    private val camera = object : CameraInternal {
        override fun open() {
            state.postValue(CameraInternal.State.OPEN)
            reportedState.postValue(CameraState.create(CameraState.Type.OPEN))
            synchronized(this@StandInCameraX) {
                if (streaming == null) streaming = clock.scheduleAtFixedRate({ reader?.let(::capture) }, 0, 33, TimeUnit.MILLISECONDS)
            }
        }
        override fun close() {
            synchronized(this@StandInCameraX) { streaming?.cancel(false); streaming = null }
            state.postValue(CameraInternal.State.CLOSED)
            reportedState.postValue(CameraState.create(CameraState.Type.CLOSED))
        }
        override fun release(): ListenableFuture<Void> { close(); return Futures.immediateFuture(null) }
        override fun getCameraState() = state
        // Like camera2's camera, it opens when use cases are attached and closes when the last one goes.
        private val attached = mutableSetOf<UseCase>()
        override fun attachUseCases(useCases: Collection<UseCase>) { attached += useCases; open() }
        override fun detachUseCases(useCases: Collection<UseCase>) { attached -= useCases.toSet(); if (attached.isEmpty()) close() }
        override fun getCameraControlInternal() = control
        override fun getCameraInfoInternal() = info
        override fun onUseCaseActive(useCase: UseCase) {}
        override fun onUseCaseInactive(useCase: UseCase) {}
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}
    }

    private val factory = object : CameraFactory {
        private val presence = LiveDataObservable<List<CameraIdentifier>>().apply { postValue(listOf(CameraIdentifier.create("0"))) }
        override fun getCamera(cameraId: String): CameraInternal = camera
        override fun getAvailableCameraIds() = setOf("0")
        override fun getCameraCoordinator() = coordinator
        override fun getCameraManager(): Any? = null
        override fun getCameraPresenceSource() = presence
        override fun onCameraIdsUpdated(cameraIds: List<String>) {}
    }

    private val coordinator = object : CameraCoordinator {
        private var mode = CameraCoordinator.CAMERA_OPERATING_MODE_UNSPECIFIED
        override fun getConcurrentCameraSelectors() = emptyList<List<CameraSelector>>()
        override fun getActiveConcurrentCameraInfos() = emptyList<CameraInfo>()
        override fun setActiveConcurrentCameraInfos(cameraInfos: List<CameraInfo>) {}
        override fun getPairedConcurrentCameraId(cameraId: String): String? = null
        override fun getCameraOperatingMode() = mode
        override fun setCameraOperatingMode(cameraOperatingMode: Int) { mode = cameraOperatingMode }
        override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun shutdown() {}
        override fun onCamerasUpdated(cameraIds: List<String>) {}
    }

    /** Every use case streams at the first of the camera's sizes that CameraX offers it. */
    private val surfaces = object : CameraDeviceSurfaceManager {
        override fun transformSurfaceConfig(cameraMode: Int, cameraId: String, imageFormat: Int, size: Size, streamUseCase: androidx.camera.core.impl.StreamUseCase) =
            SurfaceConfig.create(if (imageFormat == ImageFormat.YUV_420_888) SurfaceConfig.ConfigType.YUV else SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW)
        override fun getSuggestedStreamSpecs(
            cameraMode: Int, cameraId: String, existingSurfaces: List<androidx.camera.core.impl.AttachedSurfaceInfo>,
            newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>, isPreviewStabilizationOn: Boolean,
            hasVideoCapture: Boolean, isFeatureComboInvocation: Boolean, findMaxSupportedFrameRate: Boolean,
        ) = SurfaceStreamSpecQueryResult(newUseCaseConfigsSupportedSizeMap.mapValues { (_, sizes) -> StreamSpec.builder(sizes.firstOrNull() ?: resolutions[0]).build() }, emptyMap(), 30)
        override fun onCamerasUpdated(cameraIds: List<String>) {}
    }

    /** Defaults CameraX's camera2 layer would give each use case; ImageAnalysis reads its frames from this camera. */
    private val defaults = UseCaseConfigFactory { captureType, _ ->
        MutableOptionsBundle.create().apply {
            insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
            insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
            insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig())
            insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig())
            if (captureType == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
                insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, ImageReaderProxyProvider { width, height, format, queueDepth, _ ->
                    FrameReader(width, height, format, queueDepth).also { reader = it }
                })
            }
        }
    }
}
