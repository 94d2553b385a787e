/*
 * Drives one verification session as a state machine: UI intents enter through process(), the
 * private handlers move the screen held in the state flow, and one-off outcomes go out through the
 * effects channel. start() launches init-session as a shared Deferred, and consent, camera,
 * capture and completion handlers await it or read the session and context it stores before
 * calling the backend use cases. A single completing flag makes sure only the first terminal path
 * submits a result, and the session timeout timer races with that path. Retry counters and timers
 * feed StatsService, which sendStats flushes once the flow ends.
 */
package ai.solroria.verifeye.presentation

import ai.solroria.verifeye.ConsentSkipMode
import ai.solroria.verifeye.VerifeyeBuild
import ai.solroria.verifeye.VerifyServiceOperation
import ai.solroria.verifeye.domain.analytics.Analytics
import ai.solroria.verifeye.domain.analytics.AnalyticsEvent
import ai.solroria.verifeye.domain.analytics.NoOpAnalytics
import ai.solroria.verifeye.domain.analytics.StatsService
import ai.solroria.verifeye.domain.error.PermanentSessionException
import ai.solroria.verifeye.domain.error.RetryLimitExceededException
import ai.solroria.verifeye.domain.model.FailedReason
import ai.solroria.verifeye.domain.model.InitSessionParams
import ai.solroria.verifeye.domain.model.LivenessMode
import ai.solroria.verifeye.domain.model.SessionContext
import ai.solroria.verifeye.domain.model.VerificationSession
import ai.solroria.verifeye.domain.usecase.CaptureImageUseCase
import ai.solroria.verifeye.domain.usecase.CaptureVideoUseCase
import ai.solroria.verifeye.domain.usecase.CompleteVerificationUseCase
import ai.solroria.verifeye.domain.usecase.InitSessionUseCase
import ai.solroria.verifeye.util.VerifeyeLog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Owns the whole verification flow — init -> consent -> camera permission -> capture -> submit ->
 * complete. Camera permission is checked here (via [CameraPermissionChecker]) in headless mode and
 * when deciding whether consent may be skipped.
 */
internal class VerificationViewModel(
    private val input: VerificationInput,
    private val initSession: InitSessionUseCase,
    private val completeVerification: CompleteVerificationUseCase,
    private val captureImage: CaptureImageUseCase,
    private val captureVideo: CaptureVideoUseCase,
    private val permissionChecker: CameraPermissionChecker,
    private val correlationId: String,
    private val techUserId: String,
    private val osVersion: String = "",
    private val nowIso: () -> String,
    private val analytics: Analytics = NoOpAnalytics,
    private val clock: () -> Double = { 0.0 },
    private val sessionTimeoutMs: Long = DEFAULT_SESSION_TIMEOUT_MS,
) : ViewModel() {

    // Single source of UI truth; every screen change goes through setScreen, which also clears any
    // retry banner.
    private val _state = MutableStateFlow(VerificationState())
    val state: StateFlow<VerificationState> = _state.asStateFlow()

    // BUFFERED plus trySend means emitting an effect never suspends the calling handler;
    // receiveAsFlow hands each effect to one collector only, not to every subscriber.
    private val _effects = Channel<VerificationEffect>(Channel.BUFFERED)
    val effects: Flow<VerificationEffect> = _effects.receiveAsFlow()

    // The lambda reads the session field each time it runs, so stats sent after init succeeds
    // carry the server-side verification session id, not a captured null.
    private val stats = StatsService(elapsedMs = clock, analytics = analytics) { session?.verificationSessionId }
    // Clock reading taken in start(); pageLoadDuration and sessionDuration are both measured from
    // it, so a restart also restarts these measurements.
    private var pageLoadStart = 0.0

    // Both stay null until init-session succeeds; handlers that need them return early or show an
    // error while they are null.
    private var session: VerificationSession? = null
    private var context: SessionContext? = null
    // Count down from the maximum as the user retries; sendStats reports the number used as the
    // maximum minus what is left.
    private var cameraPermissionRetries = MAX_CAMERA_PERMISSION_RETRIES
    private var noFaceRetries = MAX_NO_FACE_RETRIES
    // Hold the last backoff attempt number reported by the use cases' onRetry callbacks, not a
    // running total across restarts, since start() zeroes them.
    private var initRetryCount = 0
    private var completeRetryCount = 0
    /** Set while terminating so only the first terminal path runs. */
    private var completing = false
    private var timeoutJob: Job? = null
    /** In-flight init-session; consent, camera and completion steps await it before running. */
    private var initJob: Deferred<Boolean>? = null

    init {
        start()
    }

    /** Reset the flow, then kick off the shared init-session job and head to the initial screen. */
    private fun start() {
        VerifeyeLog.i("flow starting: sessionId=${input.sessionId}, headless=${input.headless}")
        // On a restart from a retryable error the previous init job is cancelled and its session
        // and context are cleared, so only the newest one feeds them.
        initJob?.cancel()
        session = null
        context = null
        completing = false
        cameraPermissionRetries = MAX_CAMERA_PERMISSION_RETRIES
        noFaceRetries = MAX_NO_FACE_RETRIES
        initRetryCount = 0
        completeRetryCount = 0
        // Resetting stats here keeps timers and stats from a failed attempt out of the stats sent
        // for the next one.
        stats.reset()
        pageLoadStart = clock()
        setScreen(Screen.Loading)
        // Every start, including restarts, schedules a fresh full-length timeout;
        // startTimeoutTimer cancels any pending one first.
        startTimeoutTimer()
        analytics.track(AnalyticsEvent.PAGE_LOADED, null)
        analytics.track(
            AnalyticsEvent.ENVIRONMENT_DETECTED,
            null,
            mapOf(
                "platform" to "android",
                "sdk_version" to VerifeyeBuild.SDK_VERSION,
                "os_version" to osVersion,
            ),
        )
        stats.startTimer(StatsService.INIT_DURATION)
        val initStart = clock()
        // Run init-session in async() so awaitInit() can await its result.
        val deferred = viewModelScope.async {
            // Failures are caught here, so the Deferred never fails with the init error; it
            // completes with false instead, and awaitInit callers simply stop.
            runCatching {
                initSession(
                    params = InitSessionParams(
                        verificationSessionId = input.sessionId,
                        accessToken = input.accessToken,
                        correlationId = correlationId,
                        techUserId = techUserId,
                        localTimeIso = nowIso(),
                        isHeadless = input.headless,
                    ),
                    onRetry = { attempt -> initRetryCount = attempt },
                    onWait = ::retryWaitMessage,
                )
            }.onSuccess { created ->
                VerifeyeLog.i("session initialized: id=${created.verificationSessionId}, livenessMode=${created.livenessMode}")
                // Assigned before the analytics calls below so that sessionId() already returns
                // the server id for SessionInitialized.
                session = created
                context = SessionContext(
                    verificationSessionId = created.verificationSessionId,
                    accessToken = input.accessToken,
                    accountHash = created.accountHash.orEmpty(),
                    correlationId = correlationId,
                )
                // Analytics is only configured when the server returned stream credentials;
                // otherwise the given Analytics instance is used unconfigured.
                created.kinesisCredentials?.let { creds ->
                    analytics.configure(creds, created.accountHash.orEmpty(), correlationId)
                }
                analytics.track(
                    AnalyticsEvent.SESSION_INITIALIZED,
                    created.verificationSessionId,
                    mapOf("duration" to (clock() - initStart)),
                )
                stats.stopTimer(StatsService.INIT_DURATION)
                // Clears any backoff banner left by retryWaitMessage during init without changing
                // the screen.
                setRetryMessage(null)
            }.onFailure { handleInitError(it) }.isSuccess
        }
        // Stored after launch; handlers that run before this assignment would see the previous or
        // null job, which awaitInit treats as failure.
        initJob = deferred
        // Headless: no consent or camera-permission screen — await init, then go straight to
        // capture. Standard: show the initial screen immediately.
        if (input.headless) {
            // In headless mode page load is measured before init finishes, whereas the standard
            // branch measures it after the first screen is chosen.
            stats.addStat(StatsService.PAGE_LOAD_DURATION, clock() - pageLoadStart)
            viewModelScope.launch {
                // If init fails, handleInitError has already shown its error screen, so nothing
                // more happens here.
                if (awaitInit()) runHeadless()
            }
        } else {
            showInitialScreen()
            stats.addStat(StatsService.PAGE_LOAD_DURATION, clock() - pageLoadStart)
        }
    }

    /** Await the init-session job. Returns false if there was no init job or setup failed. */
    private suspend fun awaitInit(): Boolean = initJob?.await() ?: false

    // Single entry point for UI events and for the timeout timer; each intent maps to exactly one
    // handler and none of them returns a value.
    fun process(intent: VerificationIntent) {
        when (intent) {
            VerificationIntent.ConsentAccepted -> onConsentAccepted()
            VerificationIntent.ConsentDeclined -> onConsentDeclined()
            VerificationIntent.CameraPermissionGranted -> onCameraGranted()
            VerificationIntent.CameraPermissionDenied -> onCameraDenied()
            VerificationIntent.RetryCameraPermission -> onRetryCameraPermission()
            is VerificationIntent.ImageCaptured ->
                onImageCaptured(intent.base64Image)
            is VerificationIntent.VideoCaptured ->
                onVideoCaptured(intent)
            is VerificationIntent.NoFace -> onNoFace(intent.base64Image)
            // Retrying capture skips the camera permission step and re-enters capture directly,
            // choosing the screen from the session's liveness mode.
            VerificationIntent.RetryCapture -> goToCapture()
            VerificationIntent.LivenessCompleted -> onLivenessCompleted()
            is VerificationIntent.LivenessFailed -> onLivenessFailed(intent.reason)
            VerificationIntent.LivenessCanceled -> onLivenessCanceled()
            VerificationIntent.SessionTimeout -> onSessionTimeout()
            VerificationIntent.DismissError -> onDismissError()
        }
    }

    /** Route to the consent screen per skipMode: only the consent step is skippable, permission never. */
    private fun showInitialScreen() {
        // A null skip mode means consent is always shown. AlwaysSkip goes straight to the
        // permission screen. SkipIfCameraGranted checks the OS permission once, at this moment.
        when (input.consentSkipMode) {
            null -> showConsent(mapOf("consentMode" to null))
            ConsentSkipMode.AlwaysSkip -> {
                analytics.track(
                    AnalyticsEvent.CONSENT_SKIPPED,
                    sessionId(),
                    mapOf("consentMode" to ConsentSkipMode.AlwaysSkip.raw),
                )
                goToCameraPermission()
            }
            ConsentSkipMode.SkipIfCameraGranted -> {
                // The permission screen is still shown after skipping consent; only consent is
                // bypassed, matching the rule stated above.
                val cameraGranted = permissionChecker.isGranted()
                val cameraAccess = if (cameraGranted) "granted" else "denied"
                if (cameraGranted) {
                    analytics.track(
                        AnalyticsEvent.CONSENT_SKIPPED,
                        sessionId(),
                        mapOf(
                            "consentMode" to ConsentSkipMode.SkipIfCameraGranted.raw,
                            "cameraAccess" to cameraAccess,
                        ),
                    )
                    goToCameraPermission()
                } else {
                    showConsent(
                        mapOf(
                            "consentMode" to ConsentSkipMode.SkipIfCameraGranted.raw,
                            "cameraAccess" to cameraAccess,
                        ),
                    )
                }
            }
        }
    }

    /** Headless flow: skip consent/camera-permission screens and go straight to capture. */
    private fun runHeadless() {
        // Without a permission screen there is nothing to retry, so missing camera access
        // immediately ends the session as a failure.
        if (!permissionChecker.isGranted()) {
            analytics.track(AnalyticsEvent.CAMERA_PERMISSION_DENIED, sessionId())
            complete(failedReason = FailedReason.CAMERA_ACCESS_ERROR)
            return
        }
        analytics.track(AnalyticsEvent.CAMERA_PERMISSION_GRANTED, sessionId())
        // The same timer name is stopped by the capture handlers, so image and video capture share
        // one duration stat.
        stats.startTimer(StatsService.CAPTURE_IMAGE_DURATION)
        setScreen(Screen.Capturing)
    }

    /** Tracks ConsentShown (with any skip-evaluation context) and shows the consent screen. */
    private fun showConsent(properties: Map<String, Any?>) {
        analytics.track(AnalyticsEvent.CONSENT_SHOWN, sessionId(), properties)
        stats.startTimer(StatsService.CONSENT_DURATION)
        setScreen(Screen.Consent)
    }

    private fun goToCameraPermission() {
        stats.startTimer(StatsService.PERMISSION_DURATION)
        setScreen(Screen.CameraPermission)
    }

    private fun onConsentAccepted() {
        viewModelScope.launch {
            // Acceptance waits for init, so a quick tap during Loading still advances only once
            // the session exists; if init failed the tap is ignored and the init error screen
            // stays.
            if (!awaitInit()) return@launch
            stats.stopTimer(StatsService.CONSENT_DURATION)
            analytics.track(AnalyticsEvent.CONSENT_CLOSED, sessionId(), mapOf("result" to "accepted"))
            goToCameraPermission()
        }
    }

    private fun onConsentDeclined() {
        viewModelScope.launch {
            // Unlike acceptance, the result is ignored: declining always proceeds to complete(),
            // which shows a non-retryable error if init left no context.
            awaitInit()
            stats.stopTimer(StatsService.CONSENT_DURATION)
            analytics.track(AnalyticsEvent.CONSENT_CLOSED, sessionId(), mapOf("result" to "declined"))
            analytics.track(AnalyticsEvent.CLIENT_SIDE_FAILED, sessionId(), mapOf("reason" to "no_consent"))
            complete(failedReason = FailedReason.CONSENT_DECLINED)
        }
    }

    private fun onCameraGranted() {
        viewModelScope.launch {
            if (!awaitInit()) return@launch
            // awaitInit returning true implies session was set, so this early return only matters
            // if the session was otherwise cleared.
            val current = session ?: return@launch
            stats.stopTimer(StatsService.PERMISSION_DURATION)
            analytics.track(AnalyticsEvent.CAMERA_PERMISSION_GRANTED, sessionId())
            // ADVANCED shows the liveness screen, BASIC records video and DISABLED takes a still
            // image; all three are reached only after the permission is granted.
            when (current.livenessMode) {
                LivenessMode.ADVANCED -> {
                    val cfg = current.livenessConfig
                    // A missing liveness config is treated as permanent: the error is not
                    // retryable, so DismissError will not restart the flow.
                    if (cfg == null) {
                        setScreen(Screen.Error(message = "Liveness configuration missing.", retryable = false))
                    } else {
                        analytics.track(AnalyticsEvent.LIVENESS_STARTED, sessionId())
                        stats.startTimer(StatsService.LIVENESS_DURATION)
                        setScreen(
                            Screen.Liveness(
                                livenessSessionId = current.livenessSessionId.orEmpty(),
                                region = cfg.awsRegion,
                                config = cfg,
                            ),
                        )
                    }
                }
                LivenessMode.BASIC -> {
                    stats.startTimer(StatsService.CAPTURE_IMAGE_DURATION)
                    setScreen(Screen.CapturingVideo)
                }
                LivenessMode.DISABLED -> {
                    stats.startTimer(StatsService.CAPTURE_IMAGE_DURATION)
                    setScreen(Screen.Capturing)
                }
            }
        }
    }

    // Stays on the denied screen; leaving it goes through RetryCameraPermission, which enforces
    // the retry budget.
    private fun onCameraDenied() {
        stats.stopTimer(StatsService.PERMISSION_DURATION)
        analytics.track(AnalyticsEvent.CAMERA_PERMISSION_DENIED, sessionId())
        setScreen(Screen.CameraPermissionDenied)
    }

    private fun goToCapture() {
        stats.startTimer(StatsService.CAPTURE_IMAGE_DURATION)
        setScreen(
            if (session?.livenessMode == LivenessMode.BASIC) Screen.CapturingVideo else Screen.Capturing,
        )
    }

    private fun onImageCaptured(base64Image: String) {
        // Captures arriving before init has produced a context are dropped silently, leaving the
        // current screen unchanged.
        val ctx = context ?: return
        stats.stopTimer(StatsService.CAPTURE_IMAGE_DURATION)
        setScreen(Screen.Verifying)
        viewModelScope.launch {
            stats.startTimer(StatsService.CALL_CAPTURE_IMAGE_DURATION)
            // A successful upload completes with no failure reason, while a failed one leaves
            // completing false so the user can capture again.
            val result = runCatching { captureImage(ctx, base64Image) }
            stats.stopTimer(StatsService.CALL_CAPTURE_IMAGE_DURATION, false)
            result
                .onSuccess { complete(failedReason = null) }
                .onFailure {
                    handleCaptureError(VerifyServiceOperation.CaptureImage, "An error occurred during capturing image!")
                }
        }
    }

    private fun onVideoCaptured(captured: VerificationIntent.VideoCaptured) {
        val ctx = context ?: return
        stats.stopTimer(StatsService.CAPTURE_IMAGE_DURATION)
        setScreen(Screen.Verifying)
        viewModelScope.launch {
            stats.startTimer(StatsService.CALL_CAPTURE_IMAGE_DURATION)
            val result = runCatching {
                captureVideo(
                    context = ctx,
                    base64Video = captured.base64Video,
                    cryptoChain = captured.cryptoChain,
                    mimeType = captured.mimeType,
                )
            }
            stats.stopTimer(StatsService.CALL_CAPTURE_IMAGE_DURATION, false)
            result
                .onSuccess { complete(failedReason = null) }
                .onFailure {
                    // Video upload failures are reported under the same CaptureImage operation as
                    // still-image failures.
                    handleCaptureError(VerifyServiceOperation.CaptureImage, "An error occurred during capturing video!")
                }
        }
    }

    private fun onLivenessCompleted() {
        stats.stopTimer(StatsService.LIVENESS_DURATION)
        analytics.track(AnalyticsEvent.LIVENESS_PASSED, sessionId())
        complete(failedReason = null)
    }

    private fun onLivenessFailed(reason: String) {
        analytics.track(AnalyticsEvent.LIVENESS_FAILED, sessionId(), mapOf("reason" to reason))
        // Camera access and landscape errors are not fatal; the user can retry.
        if (reason == FailedReason.CAMERA_ACCESS_ERROR || reason == FailedReason.MOBILE_LANDSCAPE_ERROR) {
            // For these two reasons the flow is not completed and the liveness timer keeps
            // running; dismissing the retryable error restarts the whole flow through start().
            val message = when (reason) {
                FailedReason.MOBILE_LANDSCAPE_ERROR -> "Please rotate your device to portrait and try again."
                else -> "Camera access is required for the liveness check. Please try again."
            }
            setScreen(Screen.Error(message = message, retryable = true))
            return
        }
        // Any other reason is passed through unchanged as the completion's failure reason.
        stats.stopTimer(StatsService.LIVENESS_DURATION)
        complete(failedReason = reason)
    }

    private fun onLivenessCanceled() {
        stats.stopTimer(StatsService.LIVENESS_DURATION)
        analytics.track(AnalyticsEvent.CLIENT_SIDE_FAILED, sessionId(), mapOf("reason" to "liveness_cancelled"))
        complete(failedReason = FailedReason.LIVENESS_CANCELED)
    }

    private fun handleCaptureError(operation: VerifyServiceOperation, message: String) {
        emitServiceError(operation)
        setScreen(Screen.Error(message = message, retryable = true))
    }

    private fun onRetryCameraPermission() {
        // With the default budget of 3, the first three retries each decrement and reshow the
        // permission screen; the fourth ends the session with CAMERA_ACCESS_ERROR.
        if (cameraPermissionRetries <= 0) {
            complete(failedReason = FailedReason.CAMERA_ACCESS_ERROR)
        } else {
            cameraPermissionRetries -= 1
            goToCameraPermission()
        }
    }

    private fun onNoFace(base64Image: String?) {
        // Starting at 2, the first two NoFace events show the no-face screen; the third logs a
        // no_face client-side failure and moves on with what was captured: the image is uploaded
        // as the capture, or, with none, the session completes without a failure reason.
        if (noFaceRetries <= 0) {
            analytics.track(AnalyticsEvent.CLIENT_SIDE_FAILED, sessionId(), mapOf("reason" to "no_face"))
            if (base64Image != null) return onImageCaptured(base64Image)
            stats.stopTimer(StatsService.CAPTURE_IMAGE_DURATION, false)
            complete(failedReason = null)
        } else {
            noFaceRetries -= 1
            setScreen(Screen.NoFaceDetected(base64Image = base64Image))
        }
    }

    /** Session timer expired: send stats, then fail verification and show the terminal screen. */
    private fun onSessionTimeout() {
        // A completion already under way wins over the timer, so a timeout during final submission
        // is ignored.
        if (completing) return
        // Stop any in-flight timers so their durations are aggregated into the stats sent below.
        stats.stopTimer(StatsService.CONSENT_DURATION, false)
        stats.stopTimer(StatsService.PERMISSION_DURATION, false)
        stats.stopTimer(StatsService.LIVENESS_DURATION, false)
        stats.stopTimer(StatsService.CAPTURE_IMAGE_DURATION, false)
        stats.stopTimer(StatsService.INIT_DURATION, false)
        // Recorded here so that sendStats' addStatIfMissing keeps this value instead of measuring
        // a later time.
        stats.addStat(StatsService.SESSION_DURATION, clock() - pageLoadStart, false)
        stats.forceSendStats()
        analytics.track(
            AnalyticsEvent.CLIENT_SIDE_FAILED,
            sessionId(),
            mapOf("reason" to "session_timeout"),
        )
        // The terminal screen is passed so the user lands on the timeout screen whether or not the
        // backend accepts the completion.
        complete(failedReason = FailedReason.SESSION_TIMEOUT, terminalScreen = Screen.SessionTimedOut)
    }

    private fun onDismissError() {
        val current = _state.value.screen
        // Only retryable errors restart the flow; dismissing a non-retryable error keeps the error
        // screen, and completing stays set. Dismissing the timeout dialog closes the ended session.
        if (current is Screen.Error && current.retryable) start()
        if (current == Screen.SessionTimedOut) setScreen(Screen.Completed(sessionId = sessionId()))
    }

    /**
     * Submit the completion (optionally flagging a failure).
     * When [terminalScreen] is null this is a normal completion: show Verifying, then move to the
     * Completed screen on success or to an error screen on failure. When [terminalScreen] is set
     * (session failure, e.g. timeout) the Verifying screen is skipped and the terminal screen is
     * shown once the call returns, whether it succeeded or not.
     */
    private fun complete(failedReason: String?, terminalScreen: Screen? = null) {
        // The guard stays set until start() runs, so after any completion attempt later terminal
        // events are ignored until a restart.
        if (completing) return
        completing = true
        // Cancelling here keeps the timeout from firing onSessionTimeout while the completion call
        // is still retrying.
        cancelTimeoutTimer()
        if (terminalScreen == null) setScreen(Screen.Verifying)
        viewModelScope.launch {
            // Completion can be triggered before init finishes, for example a consent decline
            // during Loading, so it waits for the shared init job first.
            awaitInit()
            // A null context here means init failed or was cancelled, so there is no session to
            // complete against and the error is final.
            val ctx = context ?: run {
                emitServiceError(VerifyServiceOperation.Verify)
                setScreen(Screen.Error(message = "An error occurred during the verification!", retryable = false))
                return@launch
            }
            stats.startTimer(StatsService.GET_RESULT_DURATION)
            runCatching {
                completeVerification(
                    context = ctx,
                    failedReason = failedReason,
                    onRetry = { attempt -> completeRetryCount = attempt },
                    onWait = ::retryWaitMessage,
                )
            }.onSuccess {
                stats.stopTimer(StatsService.GET_RESULT_DURATION, false)
                VerifeyeLog.i("verification completed: sessionId=${ctx.verificationSessionId}, failedReason=$failedReason")
                sendStats()
                analytics.track(AnalyticsEvent.VERIFICATION_COMPLETED, ctx.verificationSessionId)
                // Completed is emitted before the screen switch, so collectors learn the session
                // id even if they do not observe the state change.
                _effects.trySend(VerificationEffect.Completed(ctx.verificationSessionId))
                setScreen(terminalScreen ?: Screen.Completed(sessionId = ctx.verificationSessionId))
            }.onFailure { e ->
                // A terminal screen (session timeout) takes precedence over a generic verify
                // error: send stats and close on the terminal screen.
                VerifeyeLog.e("verify failed", e)
                // Stats and the Completed effect are sent on this path even though the backend
                // call failed, because the session is over either way.
                if (terminalScreen != null) {
                    sendStats()
                    _effects.trySend(VerificationEffect.Completed(ctx.verificationSessionId))
                    setScreen(terminalScreen)
                } else {
                    emitServiceError(VerifyServiceOperation.Verify)
                    // Exhausting the backend retry budget yields a non-retryable busy message;
                    // every other failure can be dismissed to restart the flow.
                    val message = if (e is RetryLimitExceededException) {
                        "Service is currently busy. Please try again later."
                    } else {
                        "An error occurred during the verification!"
                    }
                    setScreen(Screen.Error(message = message, retryable = e !is RetryLimitExceededException))
                }
            }
        }
    }

    /** Aggregate and force-send the session stats. */
    private fun sendStats() {
        // Uses the value recorded on timeout if present; otherwise it measures from pageLoadStart
        // now, at the moment of completion.
        stats.addStatIfMissing(StatsService.SESSION_DURATION, clock() - pageLoadStart, false)
        stats.addStat(StatsService.THROTTLING_INIT_RETRY_COUNT, initRetryCount.toDouble(), false)
        stats.addStat(StatsService.THROTTLING_GET_RESULT_RETRY_COUNT, completeRetryCount.toDouble(), false)
        // With the defaults, a user who used two of three camera retries reports 3 − 1 = 2.
        stats.addStat(
            StatsService.CAMERA_PERMISSION_RETRY_COUNT,
            (MAX_CAMERA_PERMISSION_RETRIES - cameraPermissionRetries).toDouble(),
            false,
        )
        stats.addStat(StatsService.NO_FACE_RETRY_COUNT, (MAX_NO_FACE_RETRIES - noFaceRetries).toDouble(), false)
        stats.aggregate()
        stats.forceSendStats()
    }

    private fun handleInitError(e: Throwable) {
        VerifeyeLog.e("init-session failed", e)
        emitServiceError(VerifyServiceOperation.InitSession)
        // Permanent and retry-limit errors are final. Any other exception gives a retryable
        // screen, so dismissing it calls start() and re-runs init.
        when (e) {
            is PermanentSessionException -> setScreen(
                Screen.Error(message = e.message ?: DEFAULT_INIT_ERROR, retryable = false),
            )
            is RetryLimitExceededException -> setScreen(
                Screen.Error(message = "Service is currently busy. Please try again later.", retryable = false),
            )
            else -> setScreen(
                Screen.Error(message = e.message ?: DEFAULT_INIT_ERROR, retryable = true),
            )
        }
    }

    /** Schedules a session timeout of [sessionTimeoutMs] from session start. */
    private fun startTimeoutTimer() {
        cancelTimeoutTimer()
        // The timer posts the intent rather than calling onSessionTimeout directly, so it goes
        // through the same routing as UI events.
        timeoutJob = viewModelScope.launch {
            delay(sessionTimeoutMs)
            process(VerificationIntent.SessionTimeout)
        }
    }

    private fun cancelTimeoutTimer() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    // Before init succeeds, events are tracked against the caller's input session id; afterwards
    // they use the server-issued verification id.
    private fun sessionId(): String = session?.verificationSessionId ?: input.sessionId

    private fun setScreen(screen: Screen) {
        VerifeyeLog.d("screen -> ${screen::class.simpleName}")
        // Replacing the whole state with copy keeps other fields intact while clearing any retry
        // banner from the previous screen.
        _state.value = _state.value.copy(screen = screen, retryMessage = null)
    }

    private fun setRetryMessage(message: String?) {
        // Changes only the banner, so backoff messages appear over whatever screen is showing,
        // such as Loading or Verifying.
        _state.value = _state.value.copy(retryMessage = message)
    }

    /** Called by services on each backoff wait; updates the retry message in the state. */
    private fun retryWaitMessage(retryCount: Int, seconds: Int) {
        // For example, retryCount 2 and seconds 4 give "Retrying (attempt: 2) in 4 seconds...".
        setRetryMessage("Retrying (attempt: $retryCount) in $seconds seconds...")
    }

    private fun emitServiceError(operation: VerifyServiceOperation) {
        // Service errors are reported as effects in addition to the error screens that callers
        // set, so a host can react to the failed operation.
        _effects.trySend(VerificationEffect.ServiceError(operation))
    }

    override fun onCleared() {
        // viewModelScope is also cancelled when the ViewModel is cleared; this cancels the timer
        // and drops the job reference.
        cancelTimeoutTimer()
        super.onCleared()
    }

    // Retry budgets are counted per start(), since start() resets both counters to these values.
    private companion object {
        /** 5-minute session timeout. */
        const val DEFAULT_SESSION_TIMEOUT_MS: Long = 300_000L
        /** Max consecutive camera-permission retries before giving up. */
        const val MAX_CAMERA_PERMISSION_RETRIES = 3
        /** Max consecutive no-face retries before moving on with whatever was captured. */
        const val MAX_NO_FACE_RETRIES = 2
        const val DEFAULT_INIT_ERROR = "An error occurred during initializing the session!"
    }
}
