/*
 * Runs verification with no visible UI: it signals start once, captures in the background while
 * the screen is Capturing, and maps each result to an intent; a no-face screen triggers an
 * automatic retry.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.HeadlessCallbacks
import ai.solroria.verifeye.presentation.Screen
import ai.solroria.verifeye.presentation.VerificationIntent
import ai.solroria.verifeye.presentation.VerificationState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun HeadlessRunner(
    state: VerificationState,
    callbacks: HeadlessCallbacks?,
    onIntent: (VerificationIntent) -> Unit
) {
    LaunchedEffect(Unit) {
        callbacks?.onVerificationStarting?.invoke()
    }

    when (val screen = state.screen) {
        Screen.Capturing -> {
            LaunchedEffect(Unit) { callbacks?.onBeforeCameraAccess?.invoke() }
            BackgroundImageCapture { base64Image, hasFace ->
                callbacks?.onAfterCameraAccess?.invoke()
                if (hasFace) {
                    // A null image with a face is passed on as an empty string.
                    onIntent(VerificationIntent.ImageCaptured(base64Image ?: ""))
                } else {
                    onIntent(VerificationIntent.NoFace(base64Image))
                }
            }
        }

        is Screen.NoFaceDetected -> {
            // Keyed on the screen, so each new NoFaceDetected value retries once per entry.
            LaunchedEffect(screen) {
                onIntent(VerificationIntent.RetryCapture)
            }
        }

        else -> {
        }
    }
}
