/*
 * The dialogs that VerificationScreen shows, each a BrandCard around its content. Closing a card
 * calls the dialog's decline or dismiss action.
 */
package ai.solroria.verifeye.presentation.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * LoadingDialogContent returns content for a ColumnScope, and invoking it with this runs it inside
 * the card's column. No onClose is passed, so this card cannot be closed.
 */
@Composable
internal fun LoadingDialog(message: String? = null) {
  BrandCard { LoadingDialogContent(message)(this) }
}

/** Shown while a busy service is retried; [retryMessage] is the countdown message. */
@Composable
internal fun ServerBusyDialog(retryMessage: String) {
  // This card also has no close button. The busy-service test expects messages such as "Retrying
  // (attempt: 1) in 1 seconds...".
  BrandCard {
    Title("Service is busy")
    Spacer(Modifier.height(16.dp))
    LoadingDialogContent(retryMessage)(this)
  }
}

@Composable
internal fun ConsentDialog(onConfirmed: () -> Unit, onDeclined: () -> Unit) {
  // The ✕ calls onDeclined, so closing the card counts as declining consent. In the tests the
  // session then ends with CONSENT_DECLINED.
  BrandCard(onClose = onDeclined) { ConsentDialogContent(onConfirmed)(this) }
}

/** Asks Android for the camera; a permission already held answers true at once. */
@Composable
internal fun CameraPermissionRequest(onResult: (granted: Boolean) -> Unit) {
  val context = LocalContext.current
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult)
  // Keyed on Unit, the effect runs once each time this composable enters composition. Asking again
  // needs the caller to remove it and show it anew. A permission that is already granted skips the
  // system prompt.
  LaunchedEffect(Unit) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      onResult(true)
    } else {
      launcher.launch(Manifest.permission.CAMERA)
    }
  }
}

@Composable
internal fun CameraPermissionDeniedDialog(onRetry: () -> Unit) {
  BrandCard { CameraPermissionDeniedDialogContent(onRetry)(this) }
}

@Composable
internal fun NoFaceDetectedDialog(base64Image: String?, onRetry: () -> Unit) {
  // The image is decoded once per distinct string. Malformed Base64 throws and runCatching catches
  // it, while bytes that are not an image make decodeByteArray return null. Either way image is
  // null, and the picture and its spacer are left out.
  val image = remember(base64Image) {
    base64Image?.let {
      runCatching {
        val bytes = Base64.decode(it, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
      }.getOrNull()
    }
  }
  BrandCard {
    Title("No face detected")
    Spacer(Modifier.height(16.dp))
    if (image != null) {
      Image(
        image,
        contentDescription = "Captured image",
        modifier = Modifier.size(160.dp).clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Crop,
      )
      Spacer(Modifier.height(16.dp))
    }
    Body("Make sure your face is well lit and fully in view, then try again.")
    Spacer(Modifier.height(24.dp))
    BrandButton("Try Again", onRetry)
  }
}

@Composable
internal fun ErrorDialog(message: String, retryable: Boolean, onDismiss: () -> Unit) {
  // The ✕ and the dialog's own dismiss action both go to onDismiss. retryable is only passed on to
  // the content.
  BrandCard(onClose = onDismiss) { ErrorDialogContent(message, retryable, onDismiss)(this) }
}

@Composable
internal fun SessionTimeoutDialog(onDismiss: () -> Unit) {
  // The only control on this card is the ✕ in the corner.
  BrandCard(onClose = onDismiss) {
    Title("Session timed out")
    Spacer(Modifier.height(16.dp))
    Body("The verification took too long. Please start again.")
  }
}
