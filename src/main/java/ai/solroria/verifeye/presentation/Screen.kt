/*
 * Defines a closed set of flow states. Some are plain objects and some are data classes that carry
 * the values that state needs.
 */
package ai.solroria.verifeye.presentation

import ai.solroria.verifeye.domain.model.LivenessConfig

// Screens of the verification flow.
sealed interface Screen {

    data object Loading : Screen

    data object Consent : Screen
    data object CameraPermission : Screen
    data object CameraPermissionDenied : Screen

    /**
     * Holds the session id, region and config needed to start the liveness step.
     */
    data class Liveness(
        val livenessSessionId: String,
        val region: String,
        val config: LivenessConfig,
    ) : Screen

    data object Capturing : Screen
    data object CapturingVideo : Screen

    /** No face was detected; carries the captured image, if any. */
    data class NoFaceDetected(val base64Image: String?) : Screen

    data object Verifying : Screen
    data class Completed(val sessionId: String) : Screen
    /**
     * retryable tells the UI whether the failed step may be attempted again.
     */
    data class Error(val message: String, val retryable: Boolean) : Screen
    data object SessionTimedOut : Screen
}
