/*
 * Stand-in for the device's front camera under Robolectric (a device can't be had here): shadows
 * registered in robolectric.properties, so that CameraX-facing code runs unchanged. Bound
 * ImageAnalysis use cases get frames made from the image files named by the system property
 * verifeye.camera.frames (comma-separated paths, cycled; none: a black 640x480 frame), at FPS and
 * with the rotation a front sensor at SENSOR_ORIENTATION gives. Recordings: see ShadowRecorder.
 */
package ai.solroria.verifeye.stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FlashState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.CameraOrientationUtil
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

object FakeFrontCamera {
    const val FRAMES_PROPERTY = "verifeye.camera.frames"
    const val SENSOR_ORIENTATION = 270
    const val FPS = 30

    private val decoded = ConcurrentHashMap<String, Bitmap>()
    private val blank by lazy { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888) }
    private val counter = AtomicLong()

    /** The next sensor-oriented frame from the files the setting names at this moment. */
    fun nextFrame(): Bitmap {
        val paths = System.getProperty(FRAMES_PROPERTY).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (paths.isEmpty()) return blank
        val path = paths[(counter.getAndIncrement() % paths.size).toInt()]
        return decoded.getOrPut(path) {
            val bytes = File(path).readBytes()
            requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "FakeFrontCamera: can't decode $path" }
        }
    }
}

/** ProcessCameraProvider without CameraX init: bound ImageAnalysis use cases get FakeFrontCamera frames. */
@Implements(ProcessCameraProvider::class, isInAndroidSdk = false)
class ShadowProcessCameraProvider {
    internal class Bound(val owner: LifecycleOwner, val useCase: UseCase) { val busy = AtomicBoolean() }
    internal val bound = CopyOnWriteArrayList<Bound>()
    private val pump = Executors.newSingleThreadScheduledExecutor { Thread(it, "FakeFrontCamera").apply { isDaemon = true } }
    @Volatile private var started = false

    /** Private; getInstance() goes through here. */
    @Implementation fun initAsync(context: Context): ListenableFuture<Void> = Futures.immediateFuture(null)

    @Implementation fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        require(selector.lensFacing != CameraSelector.LENS_FACING_BACK) { "FakeFrontCamera: no back camera" }
        useCases.filter { u -> bound.none { it.useCase === u } }.forEach { bound += Bound(owner, it) }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) bound.removeAll { it.owner === owner }
        })
        if (!started) {
            started = true
            pump.scheduleAtFixedRate(::tick, 0, 1000L / FakeFrontCamera.FPS, TimeUnit.MILLISECONDS)
        }
        return null // no Camera object (cameraControl/cameraInfo) in this stand-in
    }

    @Implementation fun unbind(vararg useCases: UseCase) { bound.removeAll { b -> useCases.any { it === b.useCase } } }
    @Implementation fun unbindAll() { bound.clear() }
    @Implementation fun isBound(useCase: UseCase): Boolean = bound.any { it.useCase === useCase }

    private fun tick() = bound.forEach { b ->
        val analysis = b.useCase as? ImageAnalysis ?: return@forEach
        val (executor, analyzer) = Shadow.extract<ShadowImageAnalysis>(analysis).target ?: return@forEach
        if (!b.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || !b.busy.compareAndSet(false, true)) return@forEach
        // Never throw here: an exception would cancel every later tick.
        try {
            val rotation = CameraOrientationUtil.getRelativeImageRotation(
                CameraOrientationUtil.surfaceRotationToDegrees(analysis.targetRotation), FakeFrontCamera.SENSOR_ORIENTATION, false)
            val image = FakeImageProxy(FakeFrontCamera.nextFrame(), rotation) { b.busy.set(false) }
            executor.execute { analyzer.analyze(image) }
        } catch (e: Exception) {
            b.busy.set(false)
        }
    }
}

/** Keeps the analyzer where the pump can read it (one frame in flight per analysis, like KEEP_ONLY_LATEST). */
@Implements(ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @Volatile var target: Pair<Executor, ImageAnalysis.Analyzer>? = null
    @Implementation fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) { target = executor to analyzer }
    @Implementation fun clearAnalyzer() { target = null }
}

/** One RGBA_8888 frame; toBitmap() is a copy of the frame (the real YUV path needs CameraX's JNI library). */
class FakeImageProxy(private val frame: Bitmap, rotationDegrees: Int, private val onClose: () -> Unit) : ImageProxy {
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), rotationDegrees, Matrix(), FlashState.UNKNOWN)
    private val closed = AtomicBoolean()
    private var crop = Rect(0, 0, frame.width, frame.height)
    private val plane by lazy {
        val buffer = ByteBuffer.allocateDirect(frame.width * frame.height * 4).also { frame.copyPixelsToBuffer(it); it.rewind() }
        object : ImageProxy.PlaneProxy {
            override fun getRowStride() = frame.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        }
    }
    override fun close() { if (closed.compareAndSet(false, true)) onClose() }
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, frame.width, frame.height) }
    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = frame.width
    override fun getHeight() = frame.height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo() = info
    override fun getImage(): android.media.Image? = null
    override fun toBitmap(): Bitmap = frame.copy(Bitmap.Config.ARGB_8888, false)
}
