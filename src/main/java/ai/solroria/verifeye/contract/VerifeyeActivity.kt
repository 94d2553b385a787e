/*
 * Unpacks a parcelled VerifeyeRequest from the launch intent, drives the VerifyVerifier composable
 * with its fields, and turns that composable's done or error callback into an activity result.
 * Both callbacks go through finishWith, so only the first outcome is recorded. Success and error
 * both return RESULT_OK, and callers tell them apart by which extra is present.
 */
package ai.solroria.verifeye.contract

import ai.solroria.verifeye.VerifyVerifier
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat

/**
 * Runs the verification flow for the [VerifeyeRequest] passed in [EXTRA_REQUEST]
 * and returns either the session id or the failed operation as a result extra.
 */
class VerifeyeActivity : ComponentActivity() {

    /**
     * Set by the first finishWith call, so any later callback is ignored.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val request = IntentCompat.getParcelableExtra(
            intent, EXTRA_REQUEST, VerifeyeRequest::class.java,
        )

        // If the extra is missing or of the wrong type, the activity is cancelled before any UI is
        // set.
        if (request == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // The error extra carries the operation's enum name, for example "CaptureImage", which
        // VerifyServiceOperation.valueOf can turn back into the enum.
        setContent {
            VerifyVerifier(
                sessionId = request.sessionId,
                accessToken = request.accessToken,
                onVerificationCompleted = { sessionId ->
                    finishWith(
                        Intent().putExtra(EXTRA_RESULT_SESSION_ID, sessionId)
                    )
                },
                region = request.region,
                onServiceError = { operation ->
                    finishWith(
                        Intent().putExtra(EXTRA_RESULT_ERROR, operation.name)
                    )
                },
                consentSkipMode = request.consentSkipMode,
                headless = request.headless,
                showVerificationSessionId = request.showVerificationSessionId,
                apiBaseUrlOverride = request.apiBaseUrlOverride,
            )
        }
    }

    private fun finishWith(result: Intent) {
        if (finished) return
        finished = true
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * These keys are shared with callers that build the launch intent and read its result.
     */
    companion object {
        const val EXTRA_REQUEST = "ai.solroria.verifeye.EXTRA_REQUEST"
        const val EXTRA_RESULT_SESSION_ID = "ai.solroria.verifeye.RESULT_SESSION_ID"
        const val EXTRA_RESULT_ERROR = "ai.solroria.verifeye.RESULT_ERROR"
    }
}
