package ai.solroria.verifeye.domain.analytics

import ai.solroria.verifeye.domain.model.KinesisCredentials

/**
 * Per-flow analytics contract. The session id is passed on every [track].
 */
interface Analytics {
    /** Configures the implementation with Kinesis credentials for the account. */
    fun configure(credentials: KinesisCredentials, accountHash: String, correlationId: String)

    /** Tracks [event]; sessionId is per-call. */
    fun track(
        event: String,
        sessionId: String?,
        payload: Map<String, Any?> = emptyMap(),
    )
}
