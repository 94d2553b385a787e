/*
 * Lists every action that can drive the verification flow as a sealed set, so a `when` over it can
 * be exhaustive. The actions fall into consent and camera permission, capture results, liveness
 * outcomes and session events.
 */
package ai.solroria.verifeye.presentation

/** User and host actions that drive the verification flow. */
internal sealed interface VerificationIntent {

    data object ConsentAccepted : VerificationIntent
    data object ConsentDeclined : VerificationIntent
    data object CameraPermissionGranted : VerificationIntent
    data object CameraPermissionDenied : VerificationIntent
    data object RetryCameraPermission : VerificationIntent

    data class ImageCaptured(val base64Image: String) : VerificationIntent
    data class VideoCaptured(
        val base64Video: String,
        val cryptoChain: List<String>,
        val mimeType: String,
    ) : VerificationIntent
    /**
     * The frame is nullable, so a no-face report may arrive without any image.
     */
    data class NoFace(val base64Image: String?) : VerificationIntent
    data object RetryCapture : VerificationIntent

    data object LivenessCompleted : VerificationIntent
    data class LivenessFailed(val reason: String) : VerificationIntent
    data object LivenessCanceled : VerificationIntent

    data object SessionTimeout : VerificationIntent
    data object DismissError : VerificationIntent
}
