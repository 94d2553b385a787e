/*
 * Picks one frame per time window: a frame at or above the threshold returns at once, weaker
 * frames replace the stored candidate only when stronger, and once the window ends the stored
 * candidate is returned. That candidate is never reset, so one instance serves one window.
 */
package ai.solroria.verifeye.domain.camera

/**
 * Tracks per-frame face detections across a fixed acceptance window
 * and elects the "best" frame to keep.
 *
 * One call per frame: pass the elapsed time, the frame's
 * detected-face confidence (or null if no face), and the frame
 * payload. The selector returns one of three outcomes:
 *
 * - [FaceSelection.Accepted]  — a frame at or above
 *   [confidenceThreshold] arrived; stop the window early and hand
 *   the frame off.
 * - [FaceSelection.Pending]   — keep going.
 * - [FaceSelection.TimedOut]  — window elapsed; return the best frame
 *   seen, even if below threshold.
 */
class BestFaceSelector<T>(
    private val windowMs: Long = 2_000,
    private val confidenceThreshold: Float = 0.9f,
) {

    private var best: Candidate<T>? = null

    private data class Candidate<T>(val frame: T, val confidence: Float)

    fun offer(
        elapsedMs: Long,
        confidence: Float?,
        frame: T,
    ): FaceSelection<T> {
        /**
         * The window check comes first, so with windowMs 2000 a frame at elapsedMs 2000 is dropped
         * even at confidence 1.0.
         */
        if (elapsedMs >= windowMs) {
            val current = best
            return FaceSelection.TimedOut(current?.frame, current?.confidence)
        }

        if (confidence != null) {
            if (confidence >= confidenceThreshold) {
                return FaceSelection.Accepted(frame, confidence)
            }
            // Only a strictly higher confidence replaces the current best.
            val current = best
            // On a tie the earlier frame stays: 0.5 followed by 0.5 keeps the first frame.
            if (current == null || confidence > current.confidence) {
                best = Candidate(frame, confidence)
            }
        }
        return FaceSelection.Pending
    }
}
