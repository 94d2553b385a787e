/*
 * Drives VerificationViewModel through its intents with a scripted repository and capturing
 * analytics on Robolectric's main looper. It checks screens, repository calls, tracked events and
 * emitted effects. The repository suspends in initSession and can be set to fail init a given
 * number of times, fail capture or verify, or hold verify open behind a gate. Work queued on the
 * main looper runs only when a test calls idle(), so delays and retries inside the model happen on
 * the test's schedule.
 */
package ai.solroria.verifeye.presentation

import ai.solroria.verifeye.ConsentSkipMode
import ai.solroria.verifeye.VerifyServiceOperation
import ai.solroria.verifeye.domain.analytics.Analytics
import ai.solroria.verifeye.domain.error.PermanentSessionException
import ai.solroria.verifeye.domain.error.ServerBusyException
import ai.solroria.verifeye.domain.model.InitSessionParams
import ai.solroria.verifeye.domain.model.KinesisCredentials
import ai.solroria.verifeye.domain.model.LivenessConfig
import ai.solroria.verifeye.domain.model.LivenessMode
import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.model.VerificationSession
import ai.solroria.verifeye.domain.repository.VerificationRepository
import ai.solroria.verifeye.domain.usecase.CaptureImageUseCase
import ai.solroria.verifeye.domain.usecase.CaptureVideoUseCase
import ai.solroria.verifeye.domain.usecase.CompleteVerificationUseCase
import ai.solroria.verifeye.domain.usecase.InitSessionUseCase
import android.os.Looper
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {

    /**
     * mode sets the liveness mode of every session this repository returns. The counters and lists
     * record what the model asked for.
     */
    private class Repository(private val mode: LivenessMode = LivenessMode.DISABLED) : VerificationRepository {
        /**
         * Each init call removes and throws the next queued failure. N entries therefore fail the
         * first N calls, and later calls succeed.
         */
        var initFailures = mutableListOf<Throwable>()
        var captureFailure: Throwable? = null
        var verifyFailure: Throwable? = null
        /**
         * When set, verify suspends until the test completes the deferred, which leaves the model
         * in the middle of completing.
         */
        var verifyGate: CompletableDeferred<Unit>? = null
        var inits = 0
        val verified = mutableListOf<String?>()

        override suspend fun initSession(params: InitSessionParams): VerificationSession {
            inits++
            yield() // a service call suspends
            initFailures.removeFirstOrNull()?.let { throw it }
            // The config goes out only for ADVANCED sessions. "liveness-1" is the session id the
            // liveness screen is expected to show.
            val config = LivenessConfig("eu-west-1", "pool", "eu-west-1", "users", "client")
            return VerificationSession(
                params.verificationSessionId, null, mode, null, "liveness-1", "hash",
                config.takeIf { mode == LivenessMode.ADVANCED }, null,
            )
        }

        override suspend fun captureImage(context: SessionContext, base64Image: String) {
            captureFailure?.let { throw it }
        }

        override suspend fun captureVideo(context: SessionContext, base64Video: String, cryptoChain: List<String>, mimeType: String) = Unit

        override suspend fun verify(context: SessionContext, failedReason: String?) {
            verifyGate?.await()
            verifyFailure?.let { throw it }
            // Only verify calls that get past the gate and the failure are recorded, each with its
            // failed reason.
            verified += failedReason
        }
    }

    /**
     * Every model a test builds writes to this list. consentSkipModes clears it before each case.
     */
    private val tracked = mutableListOf<Pair<String, Map<String, Any?>>>()
    /**
     * This list is never cleared, so within one test it gathers the effects of every model built
     * there.
     */
    private val effects = mutableListOf<VerificationEffect>()

    private fun model(
        repository: Repository,
        skip: ConsentSkipMode? = null,
        headless: Boolean = false,
        granted: Boolean = true,
    ): VerificationViewModel {
        val analytics = object : Analytics {
            override fun configure(credentials: KinesisCredentials, accountHash: String, correlationId: String) = Unit
            override fun track(event: String, sessionId: String?, payload: Map<String, Any?>) {
                tracked += event to payload
            }
        }
        // Effects are collected from a coroutine started on Dispatchers.Unconfined, which begins
        // collecting straight away. Effects therefore reach the list without any idling.
        return VerificationViewModel(
            VerificationInput("s1", "token", skip, headless),
            InitSessionUseCase(repository),
            CompleteVerificationUseCase(repository),
            CaptureImageUseCase(repository),
            CaptureVideoUseCase(repository),
            { granted },
            correlationId = "correlation",
            techUserId = "tech",
            nowIso = { "2026-12-16T10:00:00+01:00" },
            analytics = analytics,
        ).also { vm -> CoroutineScope(Dispatchers.Unconfined).launch { vm.effects.collect { effects += it } } }
    }

    /**
     * Runs the main looper's tasks that fall due within the duration, moving its clock forward.
     * ZERO runs only what is already due.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private val VerificationViewModel.screen get() = state.value.screen

    @Test
    fun consentSkipModes() {
        // Each case gives the skip mode, whether the camera is granted, the expected screen and
        // the single Consent event with its payload. consentMode is null with no mode, "1" for
        // SkipIfCameraGranted and "2" for AlwaysSkip. cameraAccess is reported only with
        // SkipIfCameraGranted.
        val cases = listOf(
            Triple(null, true, Screen.Consent to ("ConsentShown" to mapOf("consentMode" to null))),
            Triple(ConsentSkipMode.AlwaysSkip, false, Screen.CameraPermission to ("ConsentSkipped" to mapOf("consentMode" to "2"))),
            Triple(ConsentSkipMode.SkipIfCameraGranted, true,
                Screen.CameraPermission to ("ConsentSkipped" to mapOf("consentMode" to "1", "cameraAccess" to "granted"))),
            Triple(ConsentSkipMode.SkipIfCameraGranted, false,
                Screen.Consent to ("ConsentShown" to mapOf("consentMode" to "1", "cameraAccess" to "denied"))),
        )
        for ((skip, granted, expected) in cases) {
            tracked.clear()
            val vm = model(Repository(), skip, granted = granted)
            idle()
            assertEquals(expected.first, vm.screen)
            // single() also proves that exactly one Consent event was tracked.
            assertEquals(expected.second, tracked.single { it.first.startsWith("Consent") })
        }
    }

    @Test
    fun livenessOutcomes() {
        val repository = Repository(LivenessMode.ADVANCED)
        val vm = model(repository, ConsentSkipMode.AlwaysSkip)
        // Granting the camera after consent was skipped leads, after idle, to the liveness screen
        // of the ADVANCED session with its id, region and config.
        vm.process(VerificationIntent.CameraPermissionGranted)
        idle()
        val config = LivenessConfig("eu-west-1", "pool", "eu-west-1", "users", "client")
        assertEquals(Screen.Liveness("liveness-1", "eu-west-1", config), vm.screen)
        // These two reasons give a retryable error at once, with no idle and no verify call, as
        // the verified list below shows.
        for (reason in listOf("CAMERA_ACCESS_ERROR", "MOBILE_LANDSCAPE_ERROR")) {
            vm.process(VerificationIntent.LivenessFailed(reason))
            assertEquals(true, (vm.screen as Screen.Error).retryable)
        }
        // Any other reason ends the session through verify, with that reason as the failed reason.
        vm.process(VerificationIntent.LivenessFailed("SessionNotFoundException"))
        idle()
        assertEquals(listOf<String?>("SessionNotFoundException"), repository.verified)

        val cancelled = Repository(LivenessMode.ADVANCED)
        // Cancelling before any idle still ends in one verify call with LIVENESS_CANCELED.
        model(cancelled, ConsentSkipMode.AlwaysSkip).process(VerificationIntent.LivenessCanceled)
        idle()
        assertEquals(listOf<String?>("LIVENESS_CANCELED"), cancelled.verified)
    }

    @Test
    fun timeoutDuringACompletionUnderWayIsIgnored() {
        val repository = Repository().apply { verifyGate = CompletableDeferred() }
        val vm = model(repository)
        idle()
        // Declining consent starts verify with CONSENT_DECLINED, which stays suspended on the
        // gate.
        vm.process(VerificationIntent.ConsentDeclined)
        // Six minutes of looper time pass while verify is held, and the screen must stay Verifying
        // the whole time.
        idle(Duration.ofMinutes(6))
        assertEquals(Screen.Verifying, vm.screen)
        // Releasing the gate lets the held verify finish, and the session completes with the
        // input's id.
        repository.verifyGate!!.complete(Unit)
        idle()
        assertEquals(listOf<String?>("CONSENT_DECLINED"), repository.verified)
        assertEquals(Screen.Completed("s1"), vm.screen)
    }

    @Test
    fun initErrorsAreFinalOrRetryable() {
        // A permanent failure shows its own message and is not retryable. Dismissing it must not
        // call init again.
        val permanent = Repository().apply { initFailures += PermanentSessionException("Session expired", 401) }
        val vm = model(permanent)
        idle()
        assertEquals(Screen.Error("Session expired", retryable = false), vm.screen)
        vm.process(VerificationIntent.DismissError)
        idle()
        assertEquals(1, permanent.inits)

        // The repository gives five busy answers, and the model gets 20 s of looper time for the
        // waits between attempts. It ends after five init calls with a fixed, non-retryable busy
        // message.
        val busy = Repository().apply { repeat(5) { initFailures += ServerBusyException() } }
        val busyModel = model(busy)
        idle(Duration.ofSeconds(20))
        assertEquals(Screen.Error("Service is currently busy. Please try again later.", retryable = false), busyModel.screen)
        assertEquals(5, busy.inits)

        // A plain IOException is retryable and shows the exception's message. Dismissing it
        // retries init, which now succeeds and lands on Consent.
        val down = Repository().apply { initFailures += IOException("unreachable") }
        val downModel = model(down)
        idle()
        assertEquals(Screen.Error("unreachable", retryable = true), downModel.screen)
        downModel.process(VerificationIntent.DismissError)
        idle()
        assertEquals(Screen.Consent, downModel.screen)
        assertEquals(2, down.inits)
        // There is one InitSession service error per model (permanent, busy and down), because the
        // effects list spans the whole test.
        assertEquals(List(3) { VerificationEffect.ServiceError(VerifyServiceOperation.InitSession) }, effects)
    }

    @Test
    fun captureAndVerifyErrorsAreRetryable() {
        val repository = Repository().apply { captureFailure = IOException("reset") }
        val vm = model(repository, ConsentSkipMode.AlwaysSkip)
        idle()
        vm.process(VerificationIntent.ImageCaptured("jpeg"))
        idle()
        // Capture errors show a fixed message rather than the exception's, and they are retryable.
        assertEquals(Screen.Error("An error occurred during capturing image!", retryable = true), vm.screen)

        repository.captureFailure = null
        repository.verifyFailure = IOException("reset")
        // The same intent is sent again. This time capture succeeds, so the flow reaches verify,
        // which fails with its own fixed message.
        vm.process(VerificationIntent.ImageCaptured("jpeg"))
        idle()
        assertEquals(Screen.Error("An error occurred during the verification!", retryable = true), vm.screen)
        // Each effect names the operation that failed, in the order the failures happened.
        assertEquals(
            listOf(VerifyServiceOperation.CaptureImage, VerifyServiceOperation.Verify),
            effects.map { (it as VerificationEffect.ServiceError).operation },
        )
    }

    @Test
    fun headlessWithoutCameraEndsWithCameraAccessError() {
        val repository = Repository()
        // Headless with the camera denied ends the session by itself: verify gets
        // CAMERA_ACCESS_ERROR and the screen completes, with no intent sent.
        val vm = model(repository, headless = true, granted = false)
        idle()
        assertEquals(listOf<String?>("CAMERA_ACCESS_ERROR"), repository.verified)
        assertEquals(Screen.Completed("s1"), vm.screen)
    }
}
