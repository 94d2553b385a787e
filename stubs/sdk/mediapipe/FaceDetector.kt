/*
 * Stand-in for MediaPipe's face detector (com.google.mediapipe:tasks-vision, not served by any
 * registry here): only what MediaPipeFaceDetector calls. It loads no model and fetches nothing; it
 * scores a frame from its pixels by this plain rule:
 *  - a pixel is skin-toned when r > 95, g > 40, b > 20, r > g, r > b and r - min(g, b) > 15;
 *  - score = (skin-toned share of the frame's central half) - (skin-toned share of its outer
 *    eighth all round);
 *  - the frame holds one face with that score when it reaches MIN_SCORE, else none.
 * So a frame of one flat colour scores 0 and holds no face, and a skin-toned oval that fills the
 * middle of a darker frame scores close to 1.
 */
package com.google.mediapipe.tasks.vision.facedetector

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions

class FaceDetectorResult internal constructor(private val detections: List<Detection>) {
    fun detections(): List<Detection> = detections
}

class FaceDetector private constructor() : AutoCloseable {

    class FaceDetectorOptions private constructor() {
        class Builder internal constructor() {
            fun setBaseOptions(options: BaseOptions): Builder = this
            fun build(): FaceDetectorOptions = FaceDetectorOptions()
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    @Volatile private var closed = false

    fun detect(image: MPImage): FaceDetectorResult {
        check(!closed) { "FaceDetector is closed" }
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        var centre = 0
        var centreSkin = 0
        var border = 0
        var borderSkin = 0
        for (y in 0 until h step STEP) for (x in 0 until w step STEP) {
            val skin = isSkin(pixels[y * w + x])
            if (x in w / 4 until w * 3 / 4 && y in h / 4 until h * 3 / 4) {
                centre++
                if (skin) centreSkin++
            } else if (x < w / 8 || x >= w * 7 / 8 || y < h / 8 || y >= h * 7 / 8) {
                border++
                if (skin) borderSkin++
            }
        }
        if (centre == 0 || border == 0) return FaceDetectorResult(emptyList())
        val score = centreSkin.toFloat() / centre - borderSkin.toFloat() / border
        return FaceDetectorResult(
            if (score >= MIN_SCORE) listOf(Detection(listOf(Category(score)))) else emptyList(),
        )
    }

    override fun close() {
        closed = true
    }

    private fun isSkin(argb: Int): Boolean {
        val r = argb shr 16 and 0xFF
        val g = argb shr 8 and 0xFF
        val b = argb and 0xFF
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15
    }

    companion object {
        private const val STEP = 4
        private const val MIN_SCORE = 0.2f

        @JvmStatic
        fun createFromOptions(context: Context, options: FaceDetectorOptions): FaceDetector = FaceDetector()
    }
}
