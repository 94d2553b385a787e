/*
 * Builds the body of the dialog shown when camera access is refused. It stacks a title, an
 * explanation, a face icon, reassurance lines and a retry button inside the caller's column scope.
 */
package ai.solroria.verifeye.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CameraPermissionDeniedDialogContent(
  private val onRetry: () -> Unit,
) {

  @Composable
  operator fun invoke(brandCard: ColumnScope) = with(brandCard){
    Title("Verify you are not a robot with a selfie")

    Spacer(Modifier.height(16.dp))
    Body("Solroria needs brief camera access\nPlease allow your camera and click on \"Try Again\".")

    Spacer(Modifier.height(24.dp))

    FaceIcon()

    Spacer(Modifier.height(24.dp))

    ReassuranceLines()

    Spacer(Modifier.height(24.dp))

    // Pressing the button calls onRetry and nothing else.
    BrandButton(
      "Try Again",
      onRetry
    )
  }
}
