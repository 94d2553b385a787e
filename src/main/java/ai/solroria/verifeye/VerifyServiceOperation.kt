package ai.solroria.verifeye

/**
 * Identifies the verify service operation that triggered an error.
 */
enum class VerifyServiceOperation {
    /** The operation was initializing a session. */
    InitSession,

    /** The operation was capturing an image. */
    CaptureImage,

    /** The operation was requesting a verification result. */
    Verify,

    /** The operation could not be identified. */
    Unknown,
}
