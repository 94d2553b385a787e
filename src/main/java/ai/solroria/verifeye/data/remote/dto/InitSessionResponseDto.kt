/*
 * Decoded reply to a session start: verificationSessionId is required; the other keys may be
 * absent and then stay null.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The nested config DTO types must also be serializable for this generated serializer to compile.
 */
@Serializable
internal data class InitSessionResponseDto(
    val verificationSessionId: String,
    val sessionToken: String? = null,
    val livenessCheckType: String? = null,
    val livenessCheckSessionId: String? = null,
    val accountHash: String? = null,
    val livenessCheckConfig: LivenessCheckConfigDto? = null,
    val kinesisConfig: KinesisConfigDto? = null,
)
