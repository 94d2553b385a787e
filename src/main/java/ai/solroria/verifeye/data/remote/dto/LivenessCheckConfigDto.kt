/*
 * Holds the AWS region and Cognito pool settings that the liveness check needs, decoded from JSON
 * with kotlinx.serialization.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All five fields lack defaults, so JSON missing any of these snake_case keys fails to decode.
 */
@Serializable
data class LivenessCheckConfigDto(
    @SerialName("aws_project_region")
    val awsProjectRegion: String,
    @SerialName("aws_cognito_identity_pool_id")
    val cognitoIdentityPoolId: String,
    @SerialName("aws_cognito_region")
    val cognitoRegion: String,
    @SerialName("aws_user_pools_id")
    val userPoolsId: String,
    @SerialName("aws_user_pools_web_client_id")
    val userPoolsWebClientId: String
)
