/*
 * Holds fixed colour constants and the privacy policy address in one singleton, so every screen
 * reads the same values.
 */
package ai.solroria.verifeye.presentation.ui

import androidx.compose.ui.graphics.Color

/**
 * Brand colour tokens and links.
 */
object Brand {
    /**
     * Each literal is 32-bit ARGB; the leading FF byte makes the colour fully opaque.
     */
    val Dark = Color(0xFF263235)
    val Teal = Color(0xFF27EABF)
    val InfoBackground = Color(0xFFF5F5F5)
    val InfoText = Color(0xFF666666)
    val Close = Color(0xFFB0B0B0)
    val Spinner = Color(0xFF10B981)

    val PrivacyPolicyUrl = "https://company.example/privacy-policy/"
}
