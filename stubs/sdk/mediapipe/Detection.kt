/*
 * Stand-in for MediaPipe's detection containers (com.google.mediapipe:tasks-vision, not served
 * here): only what MediaPipeFaceDetector calls.
 */
package com.google.mediapipe.tasks.components.containers

class Category(private val score: Float) {
    fun score(): Float = score
}

class Detection(private val categories: List<Category>) {
    fun categories(): List<Category> = categories
}
