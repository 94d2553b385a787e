/*
 * Records a short front-camera clip while the same camera session feeds an analysis stream that
 * counts frames with a detected face and adds downscaled frames to a hash chain. The analyzer and
 * the recorder share the face counter and the hasher, and the `fired` flag guards the result. The
 * camera must be bound before recording starts. The recording stops after a fixed delay. On
 * finalize, the clip is read into base64, the file is deleted, and the result is posted to the
 * main thread.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.data.camera.MediaPipeFaceDetector
import ai.solroria.verifeye.domain.camera.CryptoChainHasher
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

private const val HASH_INTERVAL_MS = 100L
private const val RECORD_DURATION_MS = 700L
private const val MIN_FACE_FRAMES = 2

@Composable
fun VideoCaptureScreen(
    // (base64Media?, cryptoChainHashes, mimeType, faceDetected)
    onResult: (base64Media: String?, cryptoChainHashes: List<String>, mimeType: String, faceDetected: Boolean) -> Unit,
) {
    val context        = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The detector is only used on analysisExecutor, so its close is queued on that same executor
    // to run after any analysis already in flight.
    val detector = remember { MediaPipeFaceDetector(context.applicationContext) }
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val callbackExecutor = remember { Executors.newSingleThreadExecutor() }
    // Remembered across recomposition, so onResult is delivered at most once even if more than one
    // Finalize event arrives.
    val fired = remember { AtomicBoolean(false) }

    DisposableEffect(Unit) {
        onDispose {
            // If the executor rejects the task, the detector is closed directly on the disposing
            // thread instead.
            runCatching { analysisExecutor.execute { detector.close() } }
                .onFailure { detector.close() }
            analysisExecutor.shutdown()
            callbackExecutor.shutdown()
        }
    }

    LaunchedEffect(Unit) {
        val cameraProvider = context.awaitCameraProvider()

        // Perfil SD: recortar resolución reduce el tamaño del MP4.
        // La captura de frames para el hash usa su PROPIA resolución (HASH_FRAME_WIDTH) vía
        // ImageAnalysis, independiente de esto.
        val recorder     = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.SD))
            .build()
        val videoCapture = VideoCapture.withOutput(recorder)

        val hasher    = CryptoChainHasher()
        val frameStart = SystemClock.elapsedRealtime()
        // Solo se consulta y avanza en analysisExecutor, así que basta una variable simple.
        var nextHashAtMs = 0L
        val faceFrames   = AtomicInteger(0)

        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Each frame is always run through face detection, but it is hashed only when the time
        // gate at nextHashAtMs allows.
        analysis.setAnalyzer(analysisExecutor) { imageProxy ->
            var uprightBitmap: Bitmap? = null
            try {
                uprightBitmap = imageProxy.toUprightBitmap()
                if (detector.detectConfidence(uprightBitmap) != null) {
                    faceFrames.incrementAndGet()
                }

                val elapsedMs = SystemClock.elapsedRealtime() - frameStart
                // Frames at 30, 120 and 135 ms: 30 is hashed and moves the gate to 130, 120 is
                // skipped, and 135 is hashed with the next gate at 235.
                if (elapsedMs >= nextHashAtMs) {
                    hasher.addFrame(
                        timestampMs = elapsedMs,
                        frameBytes  = uprightBitmap.toRgbaBytes(HASH_FRAME_WIDTH, HASH_FRAME_HEIGHT),
                    )
                    nextHashAtMs = elapsedMs + HASH_INTERVAL_MS
                }
            } finally {
                // Both the bitmap and the image proxy are released even if detection throws.
                // Closing the proxy lets the keep-latest strategy deliver the next frame.
                uprightBitmap?.recycle()
                imageProxy.close()
            }
        }

        // Unbinding first releases any use cases left from earlier, so only this pair stays bound.
        cameraProvider.unbindAll()
        cameraProvider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_FRONT_CAMERA,
            videoCapture,
            analysis,
        )

        val outputFile = File(context.cacheDir, "verifeye_capture_${SystemClock.elapsedRealtimeNanos()}.mp4")
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val recording = videoCapture.output
            .prepareRecording(context, FileOutputOptions.Builder(outputFile).build())
            .start(callbackExecutor) { event ->
                if (event is VideoRecordEvent.Finalize && fired.compareAndSet(false, true)) {
                    val base64 = runCatching {
                        Base64.encodeToString(outputFile.readBytes(), Base64.NO_WRAP)
                    }.getOrNull()
                    outputFile.delete()
                    // The result counts as a face only with at least two face frames, at least two
                    // hashed frames, and a readable clip. For example, five face frames but a
                    // failed file read still give false.
                    val faceDetected = faceFrames.get() >= MIN_FACE_FRAMES &&
                        hasher.size >= CryptoChainHasher.MIN_REQUIRED_HASHES &&
                        base64 != null
                    val chain = hasher.chain()
                    mainExecutor.execute { onResult(base64, chain, "video/mp4", faceDetected) }
                }
            }

        // The recording is stopped in a finally block, so it also stops if the composition leaves
        // early and cancels the coroutine. Stopping produces the Finalize event. The pair stays
        // bound until the composition leaves, which unbinds it.
        try {
            try {
                delay(RECORD_DURATION_MS)
            } finally {
                recording.stop()
            }
            awaitCancellation()
        } finally {
            cameraProvider.unbind(videoCapture, analysis)
        }
    }

    VerificationInProgressCard()
}

private const val HASH_FRAME_WIDTH  = 640
private const val HASH_FRAME_HEIGHT = 480

/** RGBA8888 solo para el hash criptográfico (resolución reducida). */
private fun Bitmap.toRgbaBytes(width: Int, height: Int): ByteArray {
    // A bitmap that is already 640x480 is used as is. Any other size is scaled with filtering.
    val sized = if (getWidth() == width && getHeight() == height) this
    else Bitmap.createScaledBitmap(this, width, height, true)
    // The buffer is sized to byteCount so that copyPixelsToBuffer fills it exactly.
    val buffer = ByteBuffer.allocate(sized.byteCount)
    sized.copyPixelsToBuffer(buffer)
    // Only the temporary scaled copy is recycled, never the caller's bitmap.
    if (sized !== this) sized.recycle()
    return buffer.array()
}
