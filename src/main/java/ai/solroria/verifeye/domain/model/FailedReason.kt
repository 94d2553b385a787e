/*
 * Failure reason codes kept as compile-time string constants. Each value equals its own name, so
 * the codes can be compared as plain strings.
 */
package ai.solroria.verifeye.domain.model

object FailedReason {
    const val CONSENT_DECLINED = "CONSENT_DECLINED"
    const val CAMERA_ACCESS_ERROR = "CAMERA_ACCESS_ERROR"
    const val MOBILE_LANDSCAPE_ERROR = "MOBILE_LANDSCAPE_ERROR"
    const val LIVENESS_CANCELED = "LIVENESS_CANCELED"
    const val THROTTLING_LIMIT = "THROTTLING_LIMIT"
    const val SESSION_TIMEOUT = "SESSION_TIMEOUT"
}
