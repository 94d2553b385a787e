/*
 * Carries a Kinesis stream name, temporary credentials and region details, as decoded by
 * kotlinx.serialization.
 */
package ai.solroria.verifeye.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is absent; expiration and serverTime stay
 * unparsed strings.
 */
@Serializable
data class KinesisConfigDto(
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
