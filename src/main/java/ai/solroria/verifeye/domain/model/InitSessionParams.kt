/*
 * An immutable bundle of session identifiers, an access token, a local time string and a headless
 * flag, compared field by field.
 */
package ai.solroria.verifeye.domain.model

data class InitSessionParams(
    val verificationSessionId: String,
    val accessToken: String,
    val correlationId: String,
    val techUserId: String,
    val localTimeIso: String,
    val isHeadless: Boolean
)
