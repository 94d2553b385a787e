/*
 * Supplies an Analytics that ignores configuration and every tracked event; StatsService falls
 * back to it when no analytics is given.
 */
package ai.solroria.verifeye.domain.analytics

import ai.solroria.verifeye.domain.model.KinesisCredentials

/** Default no-op implementation. */
object NoOpAnalytics : Analytics {
    override fun configure(
        credentials: KinesisCredentials,
        accountHash: String,
        correlationId: String,
    ) = Unit

    override fun track(event: String, sessionId: String?, payload: Map<String, Any?>) = Unit
}
