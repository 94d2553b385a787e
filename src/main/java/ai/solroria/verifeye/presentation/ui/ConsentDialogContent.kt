/*
 * Builds the consent step of a dialog: a larger face icon, a bold headline, a two-line body, an
 * info box and a Continue button, stacked in the caller's column scope. Accepting is reported only
 * through onAccept.
 */
package ai.solroria.verifeye.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ConsentDialogContent(
  private val onAccept: () -> Unit,
) {

  @Composable
  operator fun invoke(brandCard: ColumnScope) = with(brandCard){
    FaceIcon(sizeDp = 90)

    Spacer(Modifier.height(8.dp))

    Text(
      text = "One quick check",
      color = Brand.Dark,
      fontSize = 28.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
    )

    Spacer(Modifier.height(10.dp))

    // Only the final clause is bold; the first sentence and "Fast, secure and " keep the default
    // weight, and the explicit newline ends the first line.
    val bodyText = buildAnnotatedString {
      append("Use your camera to verify in seconds.\n")
      append("Fast, secure and ")
      withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append("no images are stored.")
      }
    }
    Text(
      text = bodyText,
      color = Brand.Dark,
      fontSize = 15.sp,
      textAlign = TextAlign.Center,
      lineHeight = 24.sp,
    )

    Spacer(Modifier.height(24.dp))

    ConsentInfoBox()

    Spacer(Modifier.height(32.dp))

    BrandButton(
      label = "Continue",
      onClick = onAccept,
    )
  }
}
