/*
 * Holds a verification session id, a local time string and a headless flag, marked for
 * kotlinx.serialization encoding.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class InitSessionRequestDto(
    val verificationSessionId: String,
    val localTime: String,
    val isHeadless: Boolean,
)
