/*
 * Shows a progress card while a front-camera analyser turns each frame into an upright bitmap,
 * scores it with the face detector and offers it to a selector until the selector accepts a frame
 * or times out. Three pieces of remembered state tie the flow together: the detector, a
 * single-thread analysis executor, and an AtomicBoolean that allows only one delivery. The camera
 * provider is awaited first, then the analyser is attached, and only then is the use case bound to
 * the lifecycle.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.data.camera.JpegCompressor
import ai.solroria.verifeye.data.camera.MediaPipeFaceDetector
import ai.solroria.verifeye.domain.camera.BestFaceSelector
import ai.solroria.verifeye.domain.camera.FaceSelection
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.awaitCancellation

/**
 * Capture step: shows the verification-in-progress card while the photo is captured
 * in the background.
 *
 * In parallel, a CameraX [ImageAnalysis] analyser pulls frames from the front camera,
 * rotates each into an upright bitmap, and runs MediaPipe face detection. The selected
 * frame is handed off via [onResult] as Base64 JPEG together with whether a face was found.
 *
 * The analyser runs on a dedicated background executor (not the main thread) so the
 * frame copy and ML inference never jank the Compose UI. Only the final [onResult]
 * call hops back to the main executor. Selection runs through [BestFaceSelector];
 * this layer just gathers frames, times them, and stops the flow.
 */
@Composable
fun CaptureScreen(
    onResult: (mainPhotoBase64: String?, faceDetected: Boolean) -> Unit
) {
    // Both run side by side; BackgroundImageCapture draws nothing itself and only calls onResult.
    BackgroundImageCapture(onResult = onResult)
    VerificationInProgressCard()
}

@Composable
fun BackgroundImageCapture(
    onResult: (String?, Boolean) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // One detector + one analysis executor per screen instance. MediaPipe inference
    // runs on analysisExecutor (never main); results land on mainExecutor only to call
    // onResult.
    val detector = remember { MediaPipeFaceDetector(context.applicationContext) }
    // Because there is only one thread, analysis runs one frame at a time, and the detector close
    // queued at disposal runs only after any frame already in progress.
    val analysisExecutor: ExecutorService = remember { Executors.newSingleThreadExecutor() }
    // Guards against delivering more than one photo if several frames finish selection
    // before analysis stops.
    val delivered = remember { AtomicBoolean(false) }

    DisposableEffect(Unit) {
        // shutdown still lets the queued close run. If execute throws because the executor is
        // already shut down, the detector is closed right away on the disposing thread.
        onDispose {
            // Close the detector on the analysis thread so no in-flight inference races
            // its release, then tear the thread down.
            runCatching { analysisExecutor.execute { detector.close() } }
                .onFailure { detector.close() }
            analysisExecutor.shutdown()
        }
    }

    LaunchedEffect(Unit) {
        val cameraProvider = context.awaitCameraProvider()

        // With keep-only-latest, frames that arrive during a slow inference are dropped rather
        // than queued.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // Best-face selector for this capture, with its default settings.
        val selector = BestFaceSelector<Bitmap>()
        // elapsedRealtime is monotonic. A frame scored 1,200 ms after this point is offered with
        // elapsedMs = 1200.
        val captureStart = SystemClock.elapsedRealtime()
        val mainExecutor = ContextCompat.getMainExecutor(context)

        // Last decoded frame seen — a fallback only if selection times out with no
        // face found (so a main photo is still delivered).
        var latestFrame: Bitmap? = null

        // Deliver the frame + whether a face was found exactly once, then hop to main to
        // hand off the result.
        fun deliver(frame: Bitmap?, faceDetected: Boolean) {
            // Only the first caller flips false to true and goes on. Every later caller returns
            // before any JPEG encoding.
            if (!delivered.compareAndSet(false, true)) return
            val base64 = frame?.let { JpegCompressor.toBase64(it) }
            // JPEG encoding has already run on the analysis thread, so only the callback runs on
            // the main thread.
            mainExecutor.execute { onResult(base64, faceDetected) }
        }

        analysis.setAnalyzer(analysisExecutor) { imageProxy ->
            try {
                // After delivery, frames are only released by the finally block.
                if (delivered.get()) return@setAnalyzer
                // toUprightBitmap() does the frame-to-bitmap conversion — kept here so it
                // (and the ML inference below) runs off the main thread.
                val bitmap = imageProxy.toUprightBitmap()
                // latestFrame is written and read only on the single analysis thread.
                latestFrame = bitmap

                val confidence = detector.detectConfidence(bitmap)
                val elapsedMs = SystemClock.elapsedRealtime() - captureStart

                // The full, uncropped frame is what gets delivered.
                when (val step = selector.offer(elapsedMs, confidence, bitmap)) {
                    is FaceSelection.Accepted -> deliver(step.frame, faceDetected = true)
                    is FaceSelection.TimedOut -> deliver(step.bestFrame ?: latestFrame, step.bestFrame != null)
                    FaceSelection.Pending -> Unit
                }
            } finally {
                // CameraX sends no further frames until each proxy is closed. Closing it in
                // finally also covers the early return and any exception thrown.
                imageProxy.close()
            }
        }

        // Any use cases bound earlier are cleared so this analyser is the only one bound. It then
        // runs while the lifecycle is started, until the screen leaves composition and unbinds it.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
        try {
            awaitCancellation()
        } finally {
            cameraProvider.unbind(analysis)
        }
    }
}

/** Awaits [ProcessCameraProvider]. */
suspend fun Context.awaitCameraProvider(): ProcessCameraProvider =
    suspendCoroutine { cont ->
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs once the future is complete, so get() returns without blocking.
        future.addListener({ cont.resume(future.get()) }, ContextCompat.getMainExecutor(this))
    }

/** Rotates an [ImageProxy] frame to the upright orientation. */
fun ImageProxy.toUprightBitmap(): Bitmap {
    val bitmap = toBitmap()
    val rotation = imageInfo.rotationDegrees
    // A rotation of 0 needs no transform, so the converted bitmap is returned as is.
    if (rotation == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    // For 90 or 270 degrees, width and height swap: a 640x480 frame becomes 480x640.
    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    // createBitmap can return the same instance, so the source is recycled only when a new bitmap
    // was made.
    if (rotated !== bitmap) bitmap.recycle()
    return rotated
}
