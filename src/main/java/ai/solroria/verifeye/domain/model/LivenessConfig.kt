/*
 * An immutable set of region and identity-pool identifiers, all plain strings compared by value.
 */
package ai.solroria.verifeye.domain.model

data class LivenessConfig(
    val awsRegion: String,
    val cognitoIdentityPoolId: String,
    val cognitoRegion: String,
    val userPoolsId: String,
    val userPoolsWebClientId: String
)
