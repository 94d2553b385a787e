/*
 * Builds one font family from a single variable font resource, tying each of four FontWeight
 * values to the same number on the weight axis.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.R
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/**
 * Keep each FontWeight and its axis weight equal; Medium maps to 500.
 */
internal val LexendDeca = FontFamily(
    Font(R.font.lexend_deca, weight = FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.lexend_deca, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.lexend_deca, weight = FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.lexend_deca, weight = FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)
