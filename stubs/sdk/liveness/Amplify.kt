/*
 * Stand-in for the Amplify core (com.amplifyframework:core, beside the face-liveness component that
 * no registry here serves): only what LivenessScreen calls. configure keeps the configuration that
 * the stand-in FaceLivenessDetector reads; nothing reaches a network.
 */
package com.amplifyframework.core

import android.content.Context
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import org.json.JSONObject

class AmplifyConfiguration private constructor(val json: JSONObject) {
    companion object {
        @JvmStatic fun fromJson(json: JSONObject): AmplifyConfiguration = AmplifyConfiguration(json)
    }
}

object Amplify {
    private var authPlugin: AWSCognitoAuthPlugin? = null

    @Volatile var configuration: AmplifyConfiguration? = null
        private set

    @Synchronized
    fun addPlugin(plugin: AWSCognitoAuthPlugin) {
        authPlugin = plugin
    }

    /** The identity pool the auth plugin was configured with, or null without one. */
    val identityPoolId: String?
        get() = configuration?.json?.optJSONObject("auth")?.optJSONObject("plugins")
            ?.optJSONObject("awsCognitoAuthPlugin")?.optJSONObject("CredentialsProvider")
            ?.optJSONObject("CognitoIdentity")?.optJSONObject("Default")?.optString("PoolId")
            ?.takeIf { it.isNotBlank() }

    @Synchronized
    fun configure(configuration: AmplifyConfiguration, context: Context) {
        checkNotNull(authPlugin) { "No auth plugin added" }
        this.configuration = configuration
    }
}
