package ai.solroria.verifeye

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job, through VerifyVerifier as a host embeds it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : FlowHarness() {

    @Test
    fun selfieCheckCapturesUploadsAndVerifies() {
        // With the defaults, liveness is none, consent is shown and the camera is granted. Tapping
        // Continue leads to one image upload and then verify, and the camera must be unbound at
        // the end.
        verifier()
        drive { shows("Continue") }
        tap("Continue")
        drive { completed.isNotEmpty() }
        assertEquals(listOf("s1"), completed)
        assertEquals(listOf("init-session s1 -> 200", "capture-image s1 -> 200", "verify s1 -> 200"), service.calls)
        assertEquals("passed", outcome())
        assertFalse(cameraBound())
    }

    @Test
    fun videoCheckUploadsAClipWithItsCryptoChain() {
        verifier(liveness = "basic", consentSkipMode = ConsentSkipMode.AlwaysSkip)
        drive { completed.isNotEmpty() }
        assertEquals("passed", outcome())
        assertTrue(service.session("s1").video!!.isNotEmpty())
        assertTrue(service.session("s1").cryptoChain.size >= 2)
        assertFalse(cameraBound())
    }

    @Test
    fun livenessCheckRunsTheSessionsLivenessThenVerifies() {
        // Advanced liveness skips capture altogether, so only init-session and verify reach the
        // service.
        verifier(liveness = "advanced", consentSkipMode = ConsentSkipMode.AlwaysSkip)
        drive { shows("Face liveness check (eu-west-1)") }
        drive { completed.isNotEmpty() }
        assertEquals(listOf("init-session s1 -> 200", "verify s1 -> 200"), service.calls)
        assertEquals("passed", outcome())
    }

    @Test
    fun headlessRunCapturesWithoutScreensAndTellsItsCallbacks() {
        val told = mutableListOf<String>()
        verifier(
            headless = true,
            headlessCallbacks = HeadlessCallbacks({ told += "starting" }, { told += "before" }, { told += "after" }),
        )
        drive { completed.isNotEmpty() }
        assertEquals(listOf("starting", "before", "after"), told)
        assertEquals(listOf("init-session s1 -> 200", "capture-image s1 -> 200", "verify s1 -> 200"), service.calls)
        assertEquals("passed", outcome())
    }

    @Test
    fun headlessRunRetriesANoFaceItselfThenMovesOnWithTheCapture() {
        // The flat frames hold no face. Even so, the headless run reaches a single capture-image
        // upload without any dialog to tap.
        verifier(headless = true, frames = "flat")
        drive { completed.isNotEmpty() }
        assertEquals(listOf("init-session s1 -> 200", "capture-image s1 -> 200", "verify s1 -> 200"), service.calls)
        assertEquals("passed", outcome())
    }

    @Test
    fun closingTheConsentDeclinesIt() {
        verifier()
        drive { shows("One quick check") }
        rule.onNodeWithContentDescription("Close").performClick()
        drive { completed.isNotEmpty() }
        assertEquals("failed: CONSENT_DECLINED", outcome())
    }

    @Test
    fun deniedCameraIsAskedAgainUntilTheBudgetEndsTheSession() {
        // Each of the four rounds answers the system permission request with a made-up denial,
        // using the extras that the RequestPermission contract reads, and then taps Try Again.
        // After the fourth round the session ends with CAMERA_ACCESS_ERROR.
        verifier(grantCamera = false, consentSkipMode = ConsentSkipMode.AlwaysSkip)
        val activity = shadowOf(rule.activity)
        repeat(4) {
            drive { activity.peekNextStartedActivityForResult() != null }
            val denied = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED))
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, denied)
            drive { shows("Try Again") }
            tap("Try Again")
        }
        drive { completed.isNotEmpty() }
        assertEquals("failed: CAMERA_ACCESS_ERROR", outcome())
    }

    @Test
    fun noFaceShowsTheCapturedImageAndRetriesThenMovesOnWithTheCapture() {
        verifier(frames = "flat", consentSkipMode = ConsentSkipMode.AlwaysSkip)
        // There are two no-face rounds, each showing the captured picture. After them the flow
        // uploads the capture and verifies.
        repeat(2) {
            drive { shows("No face detected") }
            assertTrue(rule.onAllNodesWithContentDescription("Captured image").fetchSemanticsNodes().isNotEmpty())
            tap("Try Again")
        }
        drive { completed.isNotEmpty() }
        assertEquals(listOf("init-session s1 -> 200", "capture-image s1 -> 200", "verify s1 -> 200"), service.calls)
        assertEquals("passed", outcome())
    }

    @Test
    fun busyServiceIsRetriedWithACountdownBanner() {
        verifier(busy = 2)
        drive { shows("Retrying (attempt: 1) in 1 seconds...") }
        drive { shows("Retrying (attempt: 2) in 2 seconds...") }
        drive { shows("One quick check") }
        // takeLast(3) reads the status from entries such as "init-session s1 -> 429". The expected
        // sequence is two 429s, then 200. No service error is reported, because the retry
        // succeeded.
        assertEquals(listOf(429, 429, 200), service.calls.map { it.takeLast(3).toInt() })
        assertTrue(serviceErrors.isEmpty())
    }

    @Test
    fun sessionTimesOutAfterFiveMinutesAndItsDialogCloses() {
        verifier()
        drive { shows("One quick check") }
        // This jumps device time five minutes ahead in one step. The timeout still reports s1
        // through onVerificationCompleted, and the ✕ closes its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        drive { shows("Session timed out") }
        assertEquals("failed: SESSION_TIMEOUT", outcome())
        assertEquals(listOf("s1"), completed)
        rule.onNodeWithContentDescription("Close").performClick()
        drive { !shows("Session timed out") }
    }

    @Test
    fun sessionIdFooterShowsOnTheCards() {
        verifier(showVerificationSessionId = true)
        drive { shows("One quick check") }
        // With showVerificationSessionId set, the footer is the session id, s1.
        assertTrue(shows("s1"))
    }

    @Test
    fun analyticsReachTheSessionsStreamInSequence() {
        verifier(consentSkipMode = ConsentSkipMode.AlwaysSkip)
        // Each record field is a JSON element whose toString keeps the quotes, hence the quoted
        // comparison and trim('"'). The sequence numbers must already be in ascending order as
        // stored.
        drive { service.records.any { it["type"].toString() == "\"VerificationCompleted\"" } }
        val types = service.records.map { it["type"].toString().trim('"') }
        assertEquals(listOf("PageLoaded", "EnvironmentDetected", "ConsentSkipped"), types.take(3))
        assertTrue(types.containsAll(listOf("SessionInitialized", "StatsCollected", "CameraPermissionGranted")))
        val sequence = service.records.map { it["sequence_number"].toString().toInt() }
        assertEquals(sequence.sorted(), sequence)
    }
}
