package ai.solroria.verifeye

import ai.solroria.verifeye.stubs.camera.FakeFrontCamera
import ai.solroria.verifeye.stubs.camera.ShadowProcessCameraProvider
import ai.solroria.verifeye.stubs.service.StandInService
import android.Manifest
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.amazonaws.services.kinesis.AmazonKinesisClient
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The SDK as a host embeds it, against the stand-in service and the stand-in front camera. */
abstract class FlowHarness {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    lateinit var service: StandInService
    val completed = mutableListOf<String>()
    val serviceErrors = mutableListOf<VerifyServiceOperation>()

    fun startService(liveness: String = "none", busy: Int = 0, frames: String = "face", grantCamera: Boolean = true) {
        service = StandInService(listOf("s1:token1:$liveness"), busy = busy)
        System.setProperty(FakeFrontCamera.FRAMES_PROPERTY, "stubs/camera/$frames.png")
        System.setProperty(AmazonKinesisClient.ENDPOINT_PROPERTY, service.kinesisEndpoint)
        if (grantCamera) shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        rule.mainClock.autoAdvance = false
    }

    fun verifier(
        liveness: String = "none",
        busy: Int = 0,
        frames: String = "face",
        grantCamera: Boolean = true,
        consentSkipMode: ConsentSkipMode? = null,
        headless: Boolean = false,
        showVerificationSessionId: Boolean = false,
        headlessCallbacks: HeadlessCallbacks? = null,
    ) {
        startService(liveness, busy, frames, grantCamera)
        rule.setContent {
            VerifyVerifier(
                sessionId = "s1",
                accessToken = "token1",
                onVerificationCompleted = { completed += it },
                onServiceError = { serviceErrors += it },
                consentSkipMode = consentSkipMode,
                headless = headless,
                headlessCallbacks = headlessCallbacks,
                showVerificationSessionId = showVerificationSessionId,
                apiBaseUrlOverride = service.url,
            )
        }
    }

    /** Lets device time, compose time and real time pass in small steps until [done]. */
    fun drive(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; service calls: ${service.calls}" }
            step()
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        rule.mainClock.advanceTimeBy(STEP_MS)
        Thread.sleep(STEP_MS / 2)
    }

    fun shows(text: String): Boolean = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the button and waits until the screen has moved on. */
    fun tap(text: String) {
        step()
        rule.onNode(hasText(text) and hasClickAction()).performClick()
        // tap waits for the tapped text to disappear. A label that also appears on the next screen
        // therefore makes it time out.
        drive { !shows(text) }
    }

    fun outcome(): String? = service.session("s1").outcome

    fun cameraBound(): Boolean =
        Shadow.extract<ShadowProcessCameraProvider>(ProcessCameraProvider.getInstance(rule.activity).get()).bound.isNotEmpty()

    /**
     * Every test must start the service before this runs, because service is lateinit and is
     * closed here.
     */
    @After fun stopService() = service.close()

    private companion object {
        const val STEP_MS = 50L
    }
}
