package ai.solroria.verifeye.presentation

import ai.solroria.verifeye.ConsentSkipMode

/**
 * Immutable inputs of a verification round: the [sessionId] and [accessToken], an optional
 * [consentSkipMode] and whether the round runs [headless].
 */
internal data class VerificationInput(
    val sessionId: String,
    val accessToken: String,
    val consentSkipMode: ConsentSkipMode?,
    val headless: Boolean,
)
