/*
 * Reports through isGranted whether camera permission is currently held.
 */
package ai.solroria.verifeye.presentation

fun interface CameraPermissionChecker {
    fun isGranted(): Boolean
}
