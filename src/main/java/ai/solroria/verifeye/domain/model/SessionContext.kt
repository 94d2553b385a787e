/*
 * Ids and token that the capture and verify repository calls all receive.
 */
package ai.solroria.verifeye.domain.model

data class SessionContext(
    val verificationSessionId: String,
    val accessToken: String,
    val accountHash: String,
    val correlationId: String,
)
