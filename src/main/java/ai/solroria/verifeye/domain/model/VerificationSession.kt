/*
 * Result of initSession: only the session id and liveness mode are non-null, so every other field
 * may be absent.
 */
package ai.solroria.verifeye.domain.model

data class VerificationSession(
    val verificationSessionId: String,
    val sessionToken: String?,
    val livenessMode: LivenessMode,
    val livenessCheckType: String?,
    val livenessSessionId: String?,
    val accountHash: String?,
    val livenessConfig: LivenessConfig?,
    val kinesisCredentials: KinesisCredentials?,
)
