/*
 * Deployment kind. production sets Production, and custom defaults to Development.
 */
package ai.solroria.verifeye.domain.config

enum class Environment {
    /** Hosted service — region-specific URLs. */
    Production,

    Development,

    Local,
}
