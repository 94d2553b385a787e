/*
 * Holds a fixed environment and base URL behind VerifeyeConfig. The private constructor leaves the
 * companion factories as the only way to build one: they either map a region to a production URL
 * or take a URL from the caller.
 */
package ai.solroria.verifeye.domain.config

import ai.solroria.verifeye.Region

/**
 * Default [VerifeyeConfig] implementation, created through
 * [production] or [custom].
 */
class DefaultConfig private constructor(
    override val environment: Environment,
    private val baseUrl: String,
) : VerifeyeConfig {

    override fun apiBaseUrl(): String = baseUrl

    companion object {
        fun production(region: Region): DefaultConfig = DefaultConfig(
            environment = Environment.Production,
            baseUrl = productionBaseUrl(region),
        )

        fun custom(baseUrl: String, environment: Environment = Environment.Development): DefaultConfig =
            DefaultConfig(
                environment = environment,
                baseUrl = baseUrl.trimEnd('/'),
            )

        private fun productionBaseUrl(region: Region): String = when (region) {
            Region.EU -> "https://api-eu.example"
            Region.US -> "https://api-us.example"
        }
    }
}
