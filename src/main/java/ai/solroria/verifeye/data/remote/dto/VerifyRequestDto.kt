/*
 * Verify request body: a verification session id plus a failure reason that is null unless given.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerifyRequestDto(val verificationSessionId: String, val failedReason: String? = null)
