/*
 * Holds the fixed event-name strings passed as the event argument of Analytics.track.
 */
package ai.solroria.verifeye.domain.analytics

object AnalyticsEvent {
    const val PAGE_LOADED = "PageLoaded"
    const val ENVIRONMENT_DETECTED = "EnvironmentDetected"
    const val SESSION_INITIALIZED = "SessionInitialized"
    const val CONSENT_SHOWN = "ConsentShown"
    const val CONSENT_SKIPPED = "ConsentSkipped"
    const val CONSENT_CLOSED = "ConsentClosed"
    const val CAMERA_PERMISSION_GRANTED = "CameraPermissionGranted"
    const val CAMERA_PERMISSION_DENIED = "CameraPermissionDenied"
    /**
     * The liveness constants' names differ from their values, so the string sent is e.g.
     * "LivenessCheckStarted".
     */
    const val LIVENESS_STARTED = "LivenessCheckStarted"
    const val LIVENESS_PASSED = "LivenessCheckPassed"
    const val LIVENESS_FAILED = "LivenessCheckFailed"
    const val CLIENT_SIDE_FAILED = "ClientSideFailed"
    const val VERIFICATION_COMPLETED = "VerificationCompleted"
    /**
     * StatsService sends this name for both its automatic checkpoints and forceSendStats.
     */
    const val STATS_COLLECTED = "StatsCollected"
}
