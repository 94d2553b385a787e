/*
 * Stand-in for the face-liveness component's errors (not served here): the kinds the stand-in
 * FaceLivenessDetector reports.
 */
package com.amplifyframework.ui.liveness.model

open class FaceLivenessDetectionException(message: String) : Exception(message) {
    class AccessDeniedException : FaceLivenessDetectionException("Not authorized to run the liveness check.")
    class CameraPermissionDeniedException : FaceLivenessDetectionException("Camera permission has not been granted.")
    class SessionNotFoundException : FaceLivenessDetectionException("Liveness session not found.")
    class UserCancelledException : FaceLivenessDetectionException("The user cancelled the liveness check.")
}
