/*
 * Holds the three outcomes of one selector call. The out variance lets Pending, typed on Nothing,
 * stand for a FaceSelection of any frame type.
 */
package ai.solroria.verifeye.domain.camera

/**
 * Result of feeding a single camera frame through [BestFaceSelector].
 *
 * - [Accepted]   — a frame crossing the confidence threshold arrived
 *   during the window; stop the loop and hand this frame off.
 * - [Pending]    — keep feeding frames until the window closes.
 * - [TimedOut]   — the window closed without any frame meeting the
 *   threshold. [TimedOut.bestFrame] is the highest-confidence frame seen (or
 *   `null` if no face was detected at all).
 */
sealed interface FaceSelection<out T> {
    data class Accepted<T>(val frame: T, val confidence: Float) : FaceSelection<T>
    data object Pending : FaceSelection<Nothing>
    /**
     * Both fields are null together when no face was stored, and confidence may be below the
     * threshold.
     */
    data class TimedOut<T>(val bestFrame: T?, val confidence: Float?) : FaceSelection<T>
}
