/*
 * Holds optional hooks for verification start and camera access, all null by default.
 */
package ai.solroria.verifeye

data class HeadlessCallbacks(
    val onVerificationStarting: (() -> Unit)? = null,
    val onBeforeCameraAccess: (() -> Unit)? = null,
    val onAfterCameraAccess: (() -> Unit)? = null,
)
