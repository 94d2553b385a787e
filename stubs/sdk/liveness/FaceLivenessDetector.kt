/*
 * Stand-in for Amplify UI's face-liveness component (com.amplifyframework.ui:liveness, which no
 * registry here serves; a camera and a remote service): only what LivenessScreen calls. It reports
 * from its inputs what a device would: an access error without a configured identity pool, a
 * camera error without the CAMERA permission, a missing session for a blank session id, and else
 * completion once the check has run for CHECK_MS; its Cancel button reports the user's
 * cancelling. It calls no network.
 */
package com.amplifyframework.ui.liveness.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.amplifyframework.core.Amplify
import com.amplifyframework.ui.liveness.model.FaceLivenessDetectionException
import kotlinx.coroutines.delay

private const val CHECK_MS = 1_500L

@Composable
fun FaceLivenessDetector(
    sessionId: String,
    region: String,
    onComplete: () -> Unit,
    onError: (FaceLivenessDetectionException) -> Unit,
) {
    val context = LocalContext.current
    LaunchedEffect(sessionId, region) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        when {
            Amplify.identityPoolId == null -> onError(FaceLivenessDetectionException.AccessDeniedException())
            !granted -> onError(FaceLivenessDetectionException.CameraPermissionDeniedException())
            sessionId.isBlank() -> onError(FaceLivenessDetectionException.SessionNotFoundException())
            else -> {
                delay(CHECK_MS)
                onComplete()
            }
        }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text("Face liveness check ($region)")
        Button(onClick = { onError(FaceLivenessDetectionException.UserCancelledException()) }) { Text("Cancel") }
    }
}
