/*
 * Shows a fixed "Something went wrong" title over the caller's message, and adds a Retry button
 * that calls onRetry only when retryable is true.
 */
package ai.solroria.verifeye.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ErrorDialogContent(
  private val message: String,
  private val retryable: Boolean,
  private val onRetry: () -> Unit,
) {

  @Composable
  operator fun invoke(brandCard: ColumnScope) = with(brandCard){
    Title("Something went wrong")
    Spacer(Modifier.height(16.dp))
    Body(message)
    // When retryable is false the 28 dp spacer is skipped as well, so no empty gap is left below
    // the message.
    if (retryable) {
      Spacer(Modifier.height(28.dp))
      BrandButton(
        "Retry",
        onRetry
      )
    }
  }
}
