/*
 * Renders the verification flow purely from VerificationState, mapping each Screen variant to one
 * composable and turning that composable's callbacks into VerificationIntent values sent through
 * onIntent. Nothing is stored here: a pending retry message takes precedence, and otherwise
 * exactly one branch of the screen switch is composed on each recomposition.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.presentation.Screen
import ai.solroria.verifeye.presentation.VerificationIntent
import ai.solroria.verifeye.presentation.VerificationState
import androidx.compose.runtime.Composable

@Composable
internal fun VerificationScreen(
    state: VerificationState,
    onIntent: (VerificationIntent) -> Unit,
) {
    // A pending retry message replaces every other screen.
    if (state.retryMessage != null) {
        ServerBusyDialog(retryMessage = state.retryMessage)
        // Returning early means the screen switch is not composed at all while the message is set,
        // whatever the current screen is.
        return
    }
    // Binding the subject to a val lets the is-branches read that variant's fields through smart
    // casts.
    when (val screen = state.screen) {
        Screen.Loading -> LoadingDialog()

        Screen.Consent -> ConsentDialog(
            onConfirmed = { onIntent(VerificationIntent.ConsentAccepted) },
            onDeclined = { onIntent(VerificationIntent.ConsentDeclined) },
        )

        // The single boolean result is split into two distinct intents, so downstream code never
        // sees a raw flag.
        Screen.CameraPermission -> CameraPermissionRequest(
            onResult = { granted ->
                onIntent(
                    if (granted) VerificationIntent.CameraPermissionGranted
                    else VerificationIntent.CameraPermissionDenied
                )
            },
        )

        Screen.CameraPermissionDenied -> CameraPermissionDeniedDialog(
            onRetry = { onIntent(VerificationIntent.RetryCameraPermission) },
        )

        is Screen.Liveness -> LivenessScreen(
            livenessSessionId = screen.livenessSessionId,
            region = screen.region,
            config = screen.config,
            onCompleted = { onIntent(VerificationIntent.LivenessCompleted) },
            onFailed = { reason -> onIntent(VerificationIntent.LivenessFailed(reason)) },
            onCanceled = { onIntent(VerificationIntent.LivenessCanceled) },
        )

        // With a face, a null image becomes an empty string; without one, NoFace keeps the image,
        // possibly null, for the no-face dialog.
        Screen.Capturing -> CaptureScreen(
            onResult = { base64Image, hasFace ->
                onIntent(
                    if (hasFace) VerificationIntent.ImageCaptured(base64Image ?: "")
                    else VerificationIntent.NoFace(base64Image)
                )
            },
        )

        // A null video becomes an empty string, and a faceless video sends NoFace(null), so the
        // no-face dialog gets no image.
        Screen.CapturingVideo -> VideoCaptureScreen(
            onResult = { base64Video, cryptoChain, mimeType, hasFace ->
                onIntent(
                    if (hasFace) VerificationIntent.VideoCaptured(
                        base64Video = base64Video ?: "",
                        cryptoChain = cryptoChain,
                        mimeType = mimeType,
                    )
                    else VerificationIntent.NoFace(null)
                )
            },
        )

        is Screen.NoFaceDetected -> NoFaceDetectedDialog(
            base64Image = screen.base64Image,
            onRetry = { onIntent(VerificationIntent.RetryCapture) },
        )

        // Verifying reuses the loading dialog, differing only by its message.
        Screen.Verifying -> LoadingDialog(message = "Verifying…")

        is Screen.Completed -> { /* nothing is rendered once verification has completed */ }

        is Screen.Error -> ErrorDialog(
            message = screen.message,
            retryable = screen.retryable,
            onDismiss = { onIntent(VerificationIntent.DismissError) },
        )

        Screen.SessionTimedOut -> SessionTimeoutDialog(
            onDismiss = { onIntent(VerificationIntent.DismissError) },
        )
    }
}
