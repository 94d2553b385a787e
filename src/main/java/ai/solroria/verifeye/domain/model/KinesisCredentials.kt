/*
 * An immutable holder for a stream name, temporary access keys with a session token, region names
 * and time values. Expiration and serverTime stay unparsed strings.
 */
package ai.solroria.verifeye.domain.model

data class KinesisCredentials(
    val streamName: String,
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val region: String,
    val expiration: String,
    val logicalRegion: String,
    val domain: String,
    val serverTime: String
)
