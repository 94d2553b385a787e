/*
 * Stand-in for MediaPipe's image classes (com.google.mediapipe:tasks-vision, not served by any
 * registry here): only what MediaPipeFaceDetector calls. An MPImage just holds its bitmap.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
