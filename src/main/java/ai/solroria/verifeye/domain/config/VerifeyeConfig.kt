/*
 * The contract a config offers: its environment and its API base URL.
 */
package ai.solroria.verifeye.domain.config

interface VerifeyeConfig {
    val environment: Environment
    fun apiBaseUrl(): String
}
