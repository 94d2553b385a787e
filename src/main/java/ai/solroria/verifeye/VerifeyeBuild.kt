/*
 * Exposes the SDK version as a compile-time constant string.
 */
package ai.solroria.verifeye

/**
 * Build-time constants for the Verifeye SDK.
 */
object VerifeyeBuild {
    const val SDK_VERSION = "1.0.0"
}
