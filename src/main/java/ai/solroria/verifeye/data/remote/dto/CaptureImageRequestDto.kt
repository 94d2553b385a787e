/*
 * Serializable request body carrying one base64-encoded image for a verification session.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class CaptureImageRequestDto(
    val verificationSessionId: String,
    val base64Image: String,
)
