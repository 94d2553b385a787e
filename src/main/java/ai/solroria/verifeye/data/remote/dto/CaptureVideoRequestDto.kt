/*
 * Serializable request body sending a base64 video, its mimeType and cryptoChain strings for one
 * verification session.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class CaptureVideoRequestDto(
    val verificationSessionId: String,
    val base64Video: String,
    val cryptoChain: List<String>,
    val mimeType: String,
)
