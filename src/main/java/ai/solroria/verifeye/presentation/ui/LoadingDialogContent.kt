/*
 * Draws a progress spinner in the brand spinner colour, with an optional message beneath it,
 * inside the caller's column scope.
 */
package ai.solroria.verifeye.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoadingDialogContent(
  private val message: String?,
) {

  @Composable
  operator fun invoke(brandCard: ColumnScope) = with(brandCard){
    CircularProgressIndicator(color = Brand.Spinner)
    // A null message drops both the spacer and the text, so the spinner stands alone with no gap
    // below it.
    if (message != null) {
      Spacer(Modifier.height(16.dp))
      Body(message)
    }
  }
}
