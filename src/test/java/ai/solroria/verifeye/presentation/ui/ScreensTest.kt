/*
 * Renders the Compose screens in a ComponentActivity under Robolectric and drives them with clicks
 * and state changes. The first test swaps a mutableStateOf screen under one VerificationScreen and
 * records the intents it sends. The second steps the Compose clock by hand and recreates
 * LivenessScreen on each session id or orientation change. It records the outcome callbacks in the
 * order they fire.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.domain.model.LivenessConfig
import ai.solroria.verifeye.presentation.Screen
import ai.solroria.verifeye.presentation.VerificationIntent
import ai.solroria.verifeye.presentation.VerificationState
import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun errorDialogOffersRetryOnlyWhenRetryableAndConsentLinksThePolicy() {
        val intents = mutableListOf<VerificationIntent>()
        var screen by mutableStateOf<Screen>(Screen.Error("Boom", retryable = true))
        // VerificationScreen is built from the screen state, so assigning screen below recomposes
        // it in place.
        rule.setContent { VerificationScreen(VerificationState(screen)) { intents += it } }
        rule.onNodeWithText("Something went wrong").assertExists()
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        // Retry and the close icon both send DismissError.
        assertEquals(listOf<VerificationIntent>(VerificationIntent.DismissError, VerificationIntent.DismissError), intents)

        screen = Screen.Error("Final", retryable = false)
        rule.onNodeWithText("Final").assertExists()
        // A non-retryable error still shows its message but offers no Retry button.
        rule.onAllNodesWithText("Retry").assertCountEquals(0)

        screen = Screen.Consent
        // The clickable link is a child of the text node that contains "Privacy Policy". Clicking
        // it must start an ACTION_VIEW intent for Brand.PrivacyPolicyUrl, read back from the
        // shadow activity.
        rule.onNodeWithText("Privacy Policy", substring = true).onChildren().filterToOne(hasClickAction()).performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Brand.PrivacyPolicyUrl, opened.action to opened.dataString)
    }

    @Test
    fun livenessOutcomesMapToFailedReasons() {
        val outcomes = mutableListOf<String>()
        var sessionId by mutableStateOf("live-1")
        var orientation by mutableStateOf(Configuration.ORIENTATION_PORTRAIT)
        val config = LivenessConfig("eu-west-1", "eu-west-1:pool", "eu-west-1", "users", "client")
        // With auto-advance off, the clock moves only through then(), so timing inside the
        // liveness screen follows the test's steps.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            // A copy of the current configuration with only the orientation replaced, so landscape
            // can be simulated without rotating the activity.
            val screenConfiguration = Configuration(LocalConfiguration.current).apply { this.orientation = orientation }
            CompositionLocalProvider(LocalConfiguration provides screenConfiguration) {
                // key drops and recreates LivenessScreen whenever the session id or the
                // orientation changes, so each change starts a fresh liveness run.
                key(sessionId, orientation) {
                    // The callbacks map completion, failure with its reason and cancellation into
                    // one ordered list.
                    LivenessScreen(sessionId, "eu-west-1", config, { outcomes += "completed" }, { outcomes += it }, { outcomes += "cancelled" })
                }
            }
        }
        // Applies a change, waits until composition is idle, then moves the clock by ms (100
        // unless given).
        fun then(ms: Long = 100, change: () -> Unit) {
            change()
            rule.waitForIdle()
            rule.mainClock.advanceTimeBy(ms)
        }
        // live-1 was composed before this grant, and the expected list starts with
        // CAMERA_ACCESS_ERROR.
        then { shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA) }
        // An empty session id is expected to report SessionNotFoundException.
        then { sessionId = "" }
        then { sessionId = "live-2" }
        // Cancelling live-2 reports cancelled.
        then { rule.onNodeWithText("Cancel").performClick() }
        // live-3 gets 2 s of clock time, and the expected list has it report completed.
        then(2_000) { sessionId = "live-3" }
        // Switching to landscape is expected to report MOBILE_LANDSCAPE_ERROR.
        then { orientation = Configuration.ORIENTATION_LANDSCAPE }
        assertEquals(
            listOf("CAMERA_ACCESS_ERROR", "SessionNotFoundException", "cancelled", "completed", "MOBILE_LANDSCAPE_ERROR"),
            outcomes,
        )
    }
}
