/*
 * Runs the face-liveness check of one liveness session: Amplify is configured once with the
 * session's identity-pool settings, then the liveness component runs in the session's region. Its
 * outcome is reported as completed, cancelled, or failed with a FailedReason code; a landscape
 * screen fails at once, as the check needs portrait.
 */
package ai.solroria.verifeye.presentation.ui

import ai.solroria.verifeye.domain.model.FailedReason
import ai.solroria.verifeye.domain.model.LivenessConfig
import ai.solroria.verifeye.util.VerifeyeLog
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.amplifyframework.ui.liveness.model.FaceLivenessDetectionException
import com.amplifyframework.ui.liveness.ui.FaceLivenessDetector
import org.json.JSONObject

@Composable
internal fun LivenessScreen(
    livenessSessionId: String,
    region: String,
    config: LivenessConfig,
    onCompleted: () -> Unit,
    onFailed: (reason: String) -> Unit,
    onCanceled: () -> Unit,
) {
    val context = LocalContext.current
    remember(config) { configureAmplify(context.applicationContext, config) }

    if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        LaunchedEffect(Unit) { onFailed(FailedReason.MOBILE_LANDSCAPE_ERROR) }
        return
    }
    FaceLivenessDetector(
        sessionId = livenessSessionId,
        region = region,
        onComplete = onCompleted,
        onError = { error ->
            VerifeyeLog.w("liveness error: ${error.message}", error)
            when (error) {
                is FaceLivenessDetectionException.CameraPermissionDeniedException ->
                    onFailed(FailedReason.CAMERA_ACCESS_ERROR)
                is FaceLivenessDetectionException.UserCancelledException -> onCanceled()
                else -> onFailed(error::class.java.simpleName)
            }
        },
    )
}

/** Amplify accepts one configuration per process; a repeated call fails and is only logged. */
private fun configureAmplify(context: Context, config: LivenessConfig) = runCatching {
    val auth = JSONObject()
        .put(
            "CredentialsProvider",
            JSONObject().put(
                "CognitoIdentity",
                JSONObject().put(
                    "Default",
                    JSONObject().put("PoolId", config.cognitoIdentityPoolId).put("Region", config.cognitoRegion),
                ),
            ),
        )
        .put(
            "CognitoUserPool",
            JSONObject().put(
                "Default",
                JSONObject()
                    .put("PoolId", config.userPoolsId)
                    .put("AppClientId", config.userPoolsWebClientId)
                    .put("Region", config.cognitoRegion),
            ),
        )
    val json = JSONObject().put(
        "auth",
        JSONObject().put("plugins", JSONObject().put("awsCognitoAuthPlugin", auth)),
    )
    Amplify.addPlugin(AWSCognitoAuthPlugin())
    Amplify.configure(AmplifyConfiguration.fromJson(json), context)
}.onFailure { VerifeyeLog.w("amplify configure failed", it) }
