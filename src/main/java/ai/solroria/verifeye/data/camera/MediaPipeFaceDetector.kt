/*
 * Scores frames with MediaPipe's face detector (tasks-vision) in image mode, using the short-range
 * BlazeFace model from the app's assets. detectConfidence gives the best face score in a frame, or
 * null when the frame holds no face.
 */
package ai.solroria.verifeye.data.camera

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector

internal class MediaPipeFaceDetector(context: Context) {

    private val detector = FaceDetector.createFromOptions(
        context,
        FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL_ASSET).build())
            .build(),
    )

    fun detectConfidence(bitmap: Bitmap): Float? =
        detector.detect(BitmapImageBuilder(bitmap).build())
            .detections()
            .flatMap { it.categories() }
            .maxOfOrNull { it.score() }

    fun close() = detector.close()

    private companion object {
        const val MODEL_ASSET = "blaze_face_short_range.tflite"
    }
}
