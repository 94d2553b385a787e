/*
 * Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision, not served here): only
 * what MediaPipeFaceDetector calls. The model path is kept but no model is ever loaded.
 */
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }
        fun build(): BaseOptions = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}
