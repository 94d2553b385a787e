/*
 * Records named duration and count stats for one verification flow and reports them as
 * StatsCollected analytics events. startTimer saves a reading of the injected elapsedMs clock, and
 * stopTimer turns it into a rounded whole-millisecond value in stats. Most writers then
 * checkpoint, which tracks a snapshot of every stat so far tagged with the sessionId read at send
 * time. aggregate derives the totals, so it must run after the component durations are stored, and
 * reset clears everything for reuse.
 */
package ai.solroria.verifeye.domain.analytics

import kotlin.math.roundToLong

/**
 * Verification timing/telemetry accumulator.
 *
 * - timer-based stat gathering (durations measured in ms),
 * - sumOf aggregation of the aggregated stats,
 * - incremental checkpoints to analytics,
 * - stats snapshot / force-send,
 * - `addStatIfMissing` so an already recorded value is never overwritten.
 *
 * Thread-safe: all mutable state is guarded by a lock.
 */
class StatsService(
    private val elapsedMs: () -> Double,
    private val analytics: Analytics = NoOpAnalytics,
    private val sessionId: () -> String? = { null },
) {

    private val lock = Any()
    // Insertion order is kept, so payloads list stats in first-recorded order; rewriting a key
    // keeps its original position.
    private val stats = LinkedHashMap<String, Long>()
    private val runningTimers: MutableMap<String, Double> = LinkedHashMap()

    /** Marks the beginning of a stat task. */
    fun startTimer(key: String) = synchronized(lock) {
        runningTimers[key] = elapsedMs()
    }

    /**
     * Marks the end of a stat task, stores its duration in ms.
     * @param sendCheckpoint whether to checkpoint right after (default true).
     */
    fun stopTimer(key: String, sendCheckpoint: Boolean = true): Long =
        synchronized(lock) {
            // remove reads and clears the start together, so a second stopTimer for the same key
            // finds none, e.g. start 1000.2 and now 1250.9 give 250.7, stored as 251.
            val start = runningTimers.remove(key)
            // A stop with no matching start stores 0 and overwrites any earlier value for that
            // key.
            val duration = if (start == null) 0L else (elapsedMs() - start).roundToLong()
            stats[key] = duration
            // The duration is returned, and the checkpoint in also runs after the lock is
            // released, so analytics.track is not called while holding it.
            duration
        }.also { if (sendCheckpoint) checkpoint() }

    /**
     * Adds a stat directly (e.g. an attempt count).
     * @param sendCheckpoint whether to checkpoint right after (default true).
     */
    fun addStat(key: String, value: Long, sendCheckpoint: Boolean = true) {
        // Overwrites any existing value, unlike addStatIfMissing.
        synchronized(lock) { stats[key] = value }
        if (sendCheckpoint) checkpoint()
    }

    /** Double overload — rounds to the nearest whole ms. */
    fun addStat(key: String, value: Double, sendCheckpoint: Boolean = true) {
        // Rounds to the nearest whole number, e.g. 12.6 becomes 13; roundToLong throws for NaN.
        addStat(key, value.roundToLong(), sendCheckpoint)
    }

    /**
     * Adds [value] only if [key] is NOT already recorded.
     */
    fun addStatIfMissing(key: String, value: Double, sendCheckpoint: Boolean = true) {
        // The check and write share one locked block, so with concurrent callers only the first
        // value is kept and only that call checkpoints.
        val added = synchronized(lock) {
            if (stats.containsKey(key)) false else {
                stats[key] = value.roundToLong()
                true
            }
        }
        if (added && sendCheckpoint) checkpoint()
    }

    fun get(key: String): Long? = synchronized(lock) { stats[key] }

    /** Sums the grouped stats into the aggregated totals. */
    fun aggregate() = synchronized(lock) {
        // Absent components count as 0, e.g. consent 1200, no permission and liveness 3000 sum to
        // 4200.
        val userInteraction = sumOfLocked(
            CONSENT_DURATION,
            PERMISSION_DURATION,
            LIVENESS_DURATION,
        )
        val technical = sumOfLocked(
            INIT_DURATION,
            PAGE_LOAD_DURATION,
            GET_RESULT_DURATION,
            CAPTURE_IMAGE_DURATION,
        )
        // Both totals are overwritten on each call and no checkpoint follows. The technical sum is
        // only folded into TOTAL_DURATION, e.g. 4200 + 800 = 5000. Session and call-capture-image
        // durations are in neither sum.
        stats[TOTAL_USER_INTERACTION_DURATION] = userInteraction
        stats[TOTAL_DURATION] = userInteraction + technical
    }

    /** Sends the current stats payload to analytics. */
    fun forceSendStats() {
        // An empty stats map sends nothing.
        val payload = snapshot()
        if (payload.isNotEmpty()) {
            analytics.track(AnalyticsEvent.STATS_COLLECTED, sessionId(), payload)
        }
    }

    /** Read-only snapshot (NOT aggregated) of the current stats. */
    fun snapshot(): Map<String, Any> = synchronized(lock) { stats.toMap() }

    /** Clears all stats and timers. */
    fun reset() = synchronized(lock) {
        stats.clear()
        runningTimers.clear()
    }

    // Each checkpoint sends the whole cumulative snapshot, not just the key that changed.
    private fun checkpoint() {
        val payload = snapshot()
        if (payload.isNotEmpty()) {
            analytics.track(AnalyticsEvent.STATS_COLLECTED, sessionId(), payload)
        }
    }

    // Reads stats without taking the lock, so callers must already hold it, as aggregate does.
    private fun sumOfLocked(vararg keys: String): Long =
        keys.sumOf { stats[it] ?: 0L }

    // Keys are plain strings, so other keys are stored and sent too but never summed by aggregate.
    companion object {
        // Stat keys
        const val INIT_DURATION = "initDuration"
        const val PAGE_LOAD_DURATION = "pageLoadDuration"
        const val CONSENT_DURATION = "consentDuration"
        const val PERMISSION_DURATION = "permissionDuration"
        const val LIVENESS_DURATION = "livenessDuration"
        const val CAPTURE_IMAGE_DURATION = "captureImageDuration"
        const val CALL_CAPTURE_IMAGE_DURATION = "callCaptureImageDuration"
        const val GET_RESULT_DURATION = "getResultDuration"
        const val SESSION_DURATION = "sessionDuration"
        const val TOTAL_USER_INTERACTION_DURATION = "totalUserInteractionDuration"
        const val TOTAL_DURATION = "totalDuration"

        const val THROTTLING_INIT_RETRY_COUNT = "throttlingInitRetryCount"
        const val THROTTLING_GET_RESULT_RETRY_COUNT = "throttlingGetResultRetryCount"
        const val CAMERA_PERMISSION_RETRY_COUNT = "cameraPermissionRetryCount"
        const val NO_FACE_RETRY_COUNT = "noFaceRetryCount"
    }
}
