/*
 * The branded card every dialog of the flow draws into, and the small pieces their contents are
 * built from. The card is white and centred over a dimmed screen; it shows a close button when the
 * caller passes a close action, and under the content the session footer that VerifyVerifier
 * provides through LocalSessionFooter (null: no footer).
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The footer shown under every card, e.g. the verification session id. */
internal val LocalSessionFooter = staticCompositionLocalOf<String?> { null }

/**
 * The layers, from the outside in, are a dim full-screen scrim, a card capped at 420 dp wide, and
 * a Box. The Box lets the close button sit over the top-right corner of the padded column without
 * taking space in it.
 */
@Composable
internal fun BrandCard(
  onClose: (() -> Unit)? = null,
  content: @Composable ColumnScope.() -> Unit,
) {
  Box(
    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).padding(24.dp),
    contentAlignment = Alignment.Center,
  ) {
    Card(
      modifier = Modifier.widthIn(max = 420.dp),
      shape = RoundedCornerShape(24.dp),
      colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
      Box {
        Column(
          Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          content()
          // LocalSessionFooter is a static composition local. Changing its value recomposes the
          // whole subtree below the provider, not only the places that read it.
          LocalSessionFooter.current?.let { footer ->
            Spacer(Modifier.height(24.dp))
            Text(footer, color = Brand.InfoText, fontSize = 11.sp)
          }
        }
        // onClose is also the switch for the button. Passing null hides the button and leaves the
        // card with no way to be closed from here.
        if (onClose != null) {
          // Tests find and click this button by its "Close" content description, so changing that
          // text breaks them.
          TextButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).semantics { contentDescription = "Close" },
          ) {
            Text("✕", color = Brand.Close, fontSize = 20.sp)
          }
        }
      }
    }
  }
}

/**
 * Title and Body centre their text within their own width, so multi-line strings stay centred as
 * well as the column's horizontal alignment.
 */
@Composable
internal fun Title(text: String) {
  Text(text, color = Brand.Dark, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

@Composable
internal fun Body(text: String) {
  Text(text, color = Brand.Dark, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 22.sp)
}

/**
 * The button is stretched to the card's width at a fixed 52 dp height. Tests find buttons by their
 * label text plus a click action, so labels double as test handles.
 */
@Composable
internal fun BrandButton(label: String, onClick: () -> Unit) {
  Button(
    onClick = onClick,
    modifier = Modifier.fillMaxWidth().height(52.dp),
    shape = RoundedCornerShape(12.dp),
    colors = ButtonDefaults.buttonColors(containerColor = Brand.Teal, contentColor = Brand.Dark),
  ) {
    Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
  }
}

/**
 * sizeDp is a plain Int that is turned into dp here. The icon is decorative and has no content
 * description.
 */
@Composable
internal fun FaceIcon(sizeDp: Int = 64) {
  Image(painterResource(R.drawable.face_icon), contentDescription = null, modifier = Modifier.size(sizeDp.dp))
}

@Composable
internal fun ReassuranceLines() {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Text("✓ Takes only a few seconds", color = Brand.InfoText, fontSize = 14.sp)
    Text("✓ No images are stored", color = Brand.InfoText, fontSize = 14.sp)
  }
}

/**
 * The link is a LinkAnnotation.Url, so Compose's text-link handling opens Brand.PrivacyPolicyUrl
 * when "Privacy Policy" is tapped. This code has no click handler of its own.
 */
@Composable
internal fun ConsentInfoBox() {
  val text = buildAnnotatedString {
    append("Your camera is used only for this check. Read our ")
    withLink(
      LinkAnnotation.Url(
        Brand.PrivacyPolicyUrl,
        TextLinkStyles(SpanStyle(color = Brand.Dark, textDecoration = TextDecoration.Underline)),
      ),
    ) { append("Privacy Policy") }
    append(".")
  }
  Box(
    Modifier.fillMaxWidth().background(Brand.InfoBackground, RoundedCornerShape(12.dp)).padding(16.dp),
  ) {
    Text(text, color = Brand.InfoText, fontSize = 13.sp, textAlign = TextAlign.Center)
  }
}

/** Shown while a capture runs in the background. */
@Composable
internal fun VerificationInProgressCard() {
  // This delegates to LoadingDialog, which passes no onClose, so the card has no close button and
  // the user cannot dismiss it.
  LoadingDialog(message = "Verification in progress…")
}
